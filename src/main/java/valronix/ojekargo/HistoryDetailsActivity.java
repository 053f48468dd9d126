/*
 * Shows a single trip. Three intent extras build the path: the owner prefix, the owner's id and
 * the trip id. The node is read once; if it is missing the screen shows a toast and closes.
 * Otherwise the tracking id, the date derived from it, the fare, the distance and the driver's
 * name fill the views.
 */
package valronix.ojekargo;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows one trip, read once from <owner>_history/<owner_id>/<trx_id>.
 */
public class HistoryDetailsActivity extends AppCompatActivity {

    /**
     * owner "customer" with owner_id D and trx_id T reads customer_history/D/T.
     */
    String owner, owner_id, trx_id;

    TextView trackingID, trxDate, totalFare, totalDistance, driverName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_details);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Firebase.setAndroidContext(this);

        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        ((TextView) findViewById(R.id.titleDesc)).setTypeface(tf);

        trackingID = (TextView) findViewById(R.id.textTrackingID);
        trxDate = (TextView) findViewById(R.id.textTrxDate);
        totalFare = (TextView) findViewById(R.id.textTotalFare);
        totalDistance = (TextView) findViewById(R.id.textTotalDistance);
        driverName = (TextView) findViewById(R.id.textDriverName);

        owner = getIntent().getStringExtra("owner");
        owner_id = getIntent().getStringExtra("owner_id");
        trx_id = getIntent().getStringExtra("trx_id");

        Firebase refTrx = new Firebase("https://ride-app.example/" + owner + "_history/" + owner_id + "/" + trx_id);
        refTrx.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Closing here keeps the parsing below from running on a node that does not exist.
                if (!snapshot.exists()) {
                    Toast.makeText(getApplicationContext(), "Transaksi tidak ditemukan", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                trackingID.setText(trx_id);

                // Tracking ids are the trip start in ms less this offset (see DisplayRequestActivity)
                SimpleDateFormat format_date = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                format_date.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
                // trx_id must be numeric. Example: "5000" is shown as the offset plus 5000 ms in
                // Jakarta time.
                trxDate.setText(format_date.format(new Date(Long.parseLong(trx_id) + 1420045200000L)));

                // total_fare must be a whole number: 15000 shows as "Rp 15.000" with Italian
                // grouping.
                long total_fare = Long.parseLong(snapshot.child("total_fare").getValue().toString());
                totalFare.setText("Rp " + NumberFormat.getNumberInstance(Locale.ITALY).format(total_fare));

                totalDistance.setText(snapshot.child("distance_in_km").getValue().toString());

                // The stored name is shown with each word capitalised, for example "ojek driver"
                // as "Ojek Driver".
                driverName.setText(ArgoUtils.capitalizeWords(snapshot.child("driver_name").getValue().toString()));
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }
}
