/*
 * Lists the customer's past trips. The device id serves as the customer id, and customer_history
 * under it is read once. Each child is one trip, keyed by its tracking id, and every child adds
 * one entry to each of seven parallel lists. The lists then go to ListHistoryAdapter. A row click
 * opens HistoryDetailsActivity with owner "customer", the device id and that row's tracking id.
 */
package valronix.ojekargo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lists the customer's trips from customer_history/<device id>, read once.
 */
public class HistoryActivity extends AppCompatActivity {

    String customer_id;

    /**
     * Parallel lists: entry i of each list belongs to the same trip, and a clicked row's position
     * indexes trx_id. Any new list must also get exactly one entry per child.
     */
    ArrayList<String> trx_id = new ArrayList<String>();
    ArrayList<String> trx_date = new ArrayList<String>();
    ArrayList<String> trx_argo = new ArrayList<String>();
    ArrayList<String> trx_distance = new ArrayList<String>();
    ArrayList<String> trx_driver_id = new ArrayList<String>();
    ArrayList<String> trx_driver_name = new ArrayList<String>();
    ArrayList<String> trx_call_type = new ArrayList<String>();

    ListView historyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Firebase.setAndroidContext(this);

        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        ((TextView) findViewById(R.id.titleDesc)).setTypeface(tf);

        historyList = (ListView) findViewById(R.id.history_list);

        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        customer_id = tManager.getDeviceId();

        // Tracking ids are the trip start in ms less this offset (see DisplayRequestActivity)
        final SimpleDateFormat format_date = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // Fixed to Asia/Jakarta, so the shown time does not depend on the phone's time zone.
        format_date.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));

        Firebase refHistory = new Firebase("https://ride-app.example/customer_history/" + customer_id);
        refHistory.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot data : snapshot.getChildren()) {
                    String key = data.getKey();
                    trx_id.add(key);
                    // The key must be numeric. Example: key "5000" becomes the offset plus 5000
                    // ms, formatted as dd/MM/yyyy HH:mm.
                    trx_date.add(format_date.format(new Date(Long.parseLong(key) + 1420045200000L)));

                    // total_fare must be a whole number; 25000 becomes "Rp 25.000", since the
                    // Italian format groups digits with dots.
                    long total_fare = Long.parseLong(data.child("total_fare").getValue().toString());
                    trx_argo.add("Rp " + NumberFormat.getNumberInstance(Locale.ITALY).format(total_fare));

                    // distance_in_km, driver_id and driver_name are read without an exists check,
                    // so every trip is expected to have them.
                    trx_distance.add(data.child("distance_in_km").getValue().toString());
                    trx_driver_id.add(data.child("driver_id").getValue().toString());
                    trx_driver_name.add(data.child("driver_name").getValue().toString());

                    // call_type is optional; an empty string keeps this list the same length as
                    // the others.
                    if (data.child("call_type").exists()) {
                        trx_call_type.add(data.child("call_type").getValue().toString());
                    } else {
                        trx_call_type.add("");
                    }
                }

                // The adapter is built once, after every child has been added.
                ListHistoryAdapter adapter = new ListHistoryAdapter(HistoryActivity.this, trx_id, trx_date, trx_argo, trx_distance, trx_driver_id, trx_driver_name, trx_call_type);
                historyList.setAdapter(adapter);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        // Set before the data arrives; rows only exist once the adapter is set, so position always
        // indexes a filled trx_id.
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HistoryActivity.this, HistoryDetailsActivity.class);
                // The owner becomes the path prefix, so HistoryDetailsActivity reads
                // customer_history.
                intent.putExtra("owner", "customer");
                intent.putExtra("owner_id", customer_id);
                intent.putExtra("trx_id", trx_id.get(position));
                startActivity(intent);
            }
        });
    }
}
