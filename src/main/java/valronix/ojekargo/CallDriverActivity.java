/*
 * Shows the driver who took the customer's call. onCreate takes driver_id from the intent and
 * closes at once when it is missing. Otherwise it reads the driver's record once to fill the name
 * and the avatar. The three button handlers each open another screen with the same driver_id; the
 * chat also passes the device id as the customer id.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

/**
 * The customer's view of the driver who took the call: name, avatar, and links to the driver's
 * position, the order and the chat.
 */
public class CallDriverActivity extends AppCompatActivity {

    /**
     * Non-empty once onCreate passes its guard, and passed unchanged to each screen the handlers
     * open.
     */
    String driver_id;

    TextView driverName;
    ImageView driverAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_driver);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Firebase.setAndroidContext(this);

        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        ((TextView) findViewById(R.id.titleDesc)).setTypeface(tf);
        ((Button) findViewById(R.id.buttonDriverLocation)).setTypeface(tf);
        ((Button) findViewById(R.id.buttonOrderInfo)).setTypeface(tf);
        ((Button) findViewById(R.id.buttonChat)).setTypeface(tf);

        driverName = (TextView) findViewById(R.id.textDriverName);
        driverAvatar = (ImageView) findViewById(R.id.imageDriverAvatar);

        driver_id = getIntent().getStringExtra("driver_id");
        // A null or empty id closes the screen; the return stops a read of a malformed driver
        // path.
        if (driver_id == null || driver_id.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Driver tidak ditemukan", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Firebase refDriver = new Firebase("https://ride-app.example/drivers/" + driver_id);
        refDriver.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.child("full_name").exists()) {
                    // capitalizeWords gives each word one capital letter, so "ojek DRIVER" shows
                    // as "Ojek Driver".
                    driverName.setText(ArgoUtils.capitalizeWords(snapshot.child("full_name").getValue().toString()));
                }
                if (snapshot.child("avatar").exists()) {
                    // The image is fetched in the background and set only if a drawable was
                    // decoded. On failure the layout's default image stays.
                    new Constants.DisplayBitmapFromURL(driverAvatar).execute(snapshot.child("avatar").getValue().toString());
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    public void show_driver_location(View view) {
        Intent intent = new Intent(this, PingDriverLocationActivity.class);
        intent.putExtra("driver_id", driver_id);
        startActivity(intent);
    }

    public void show_order_info(View view) {
        Intent intent = new Intent(this, OrderInfoActivity.class);
        intent.putExtra("driver_id", driver_id);
        startActivity(intent);
    }

    public void chat_driver(View view) {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The device id serves as the customer id, the same key HistoryActivity reads under
        // customer_history.
        String customer_id = tManager.getDeviceId();

        Intent intent = new Intent(this, MessagingActivity.class);
        intent.putExtra("driver_id", driver_id);
        intent.putExtra("customer_id", customer_id);
        // Tells MessagingActivity that this side of the chat is the customer.
        intent.putExtra("user", "Customer");
        startActivity(intent);
    }
}
