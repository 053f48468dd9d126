/*
 * Lets a driver start a metered trip for a customer who walks up without the app. onCreate reads
 * the driver's id and name from shared preferences and asks the config node once for
 * minimum_order. start_argo then refuses to run without a driver id and takes the pickup point
 * from the phone's cached GPS fix. It derives a tracking id, writes the transaction records, the
 * public tracking entry and the request node, starts ArgoTrackerService and closes the screen.
 * minimum_order is filled asynchronously, so start_argo may run before it has a value.
 */
package valronix.ojekargo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts a trip for a customer met in the street, who has no app: writes the trip's records as
 * DisplayRequestActivity's "mulai sewa" does, and a "manual" request that is already "started" to
 * the driver's request node, then starts ArgoTrackerService. NgojekActivity then opens
 * ArgoStartedActivity.
 */
public class ArgoOndemandActivity extends AppCompatActivity {

    /**
     * Their text goes into the request exactly as typed; empty fields are written as empty
     * strings.
     */
    EditText customerAddress, customerInfo;
    String driver_id, driver_name;
    /**
     * Stays null until the config read returns a minimum_order child, and start_argo then writes a
     * fare of "0".
     */
    Integer minimum_order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_argo_ondemand);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        ((TextView) findViewById(R.id.titleMain)).setTypeface(font);
        ((TextView) findViewById(R.id.titleAddress)).setTypeface(font);
        ((TextView) findViewById(R.id.titleInfo)).setTypeface(font);
        ((Button) findViewById(R.id.buttonStartArgo)).setTypeface(font);

        customerAddress = (EditText) findViewById(R.id.editCustomerAddress);
        customerInfo = (EditText) findViewById(R.id.editCustomerInfo);

        // Init Firebase
        Firebase.setAndroidContext(this);

        // Get driver id from shared preferences
        SharedPreferences myPrefs = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
        // The empty default is what start_argo tests to refuse a trip when no driver is logged in.
        driver_id = myPrefs.getString("driver_id", "");
        driver_name = myPrefs.getString("driver_full_name", "");

        Firebase configRef = new Firebase("https://ride-app.example/config");
        // Read once, not followed: a later change in config is not seen by this screen, and a
        // cancelled read leaves minimum_order null.
        configRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.child("minimum_order").exists()) {
                    // The value goes through toString and parseInt, so a stored number 10000 or
                    // the text "10000" both give 10000; the stored value must be a whole number.
                    minimum_order = Integer.parseInt(snapshot.child("minimum_order").getValue().toString());
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Writes the trip records and the public tracking entry first and the "started" request last,
     * then starts the tracker service and finishes. Each setValue is a separate write.
     */
    public void start_argo(View view) {
        if (driver_id.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Data driver tidak ditemukan, silahkan login terlebih dahulu", Toast.LENGTH_LONG).show();
            return;
        }

        // The pickup point is the phone's last known GPS position, or empty when there is none
        String customer_lat = "";
        String customer_lng = "";
        // getLastKnownLocation needs the fine location permission; without it the coordinates stay
        // empty strings and the trip is still started.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider's cached fix is used, and no new fix is requested; null means
            // none is cached.
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation != null) {
                customer_lat = String.valueOf(lastLocation.getLatitude());
                customer_lng = String.valueOf(lastLocation.getLongitude());
            }
        }

        // Same tracking id scheme as DisplayRequestActivity's "mulai sewa"
        String tracking_id = String.valueOf(System.currentTimeMillis() - 1420045200000L);

        // The trip's records, as "mulai sewa" writes them for a called trip; the street customer has no id
        Firebase trxRef = new Firebase("https://ride-app.example/driver_transactions/" + driver_id + "/" + tracking_id);
        // Start and finish both hold the pickup point, so the trip begins with no distance
        // travelled. The finish time comes from the server clock.
        trxRef.child("start/lat").setValue(customer_lat);
        trxRef.child("start/lng").setValue(customer_lng);
        trxRef.child("finish/lat").setValue(customer_lat);
        trxRef.child("finish/lng").setValue(customer_lng);
        trxRef.child("finish/time_stamp").setValue(ServerValue.TIMESTAMP);
        Firebase detailsRef = trxRef.child("details");
        // The details start at zero, written as strings. ArgoStartedActivity parses total_fare
        // with Long.parseLong, so the fare must stay a whole-number string.
        detailsRef.child("duration").setValue("0");
        detailsRef.child("distance_in_km").setValue("0");
        detailsRef.child("distance_in_meter").setValue("0");
        detailsRef.child("driver_id").setValue(driver_id);
        detailsRef.child("driver_name").setValue(driver_name);
        detailsRef.child("customer_id").setValue("");
        // The fare starts at the configured minimum order, or "0" when the config has not arrived.
        detailsRef.child("total_fare").setValue(minimum_order != null ? String.valueOf(minimum_order) : "0");
        Firebase publicRef = new Firebase("https://ride-app.example/public_tracking/" + tracking_id);
        publicRef.child("driver_id").setValue(driver_id);
        publicRef.child("customer_id").setValue("");

        Map<String, Object> request = new HashMap<String, Object>();
        request.put("call_type", "people");
        request.put("customer_id", "");
        request.put("customer_type", "manual");
        // "started" is the status that ArgoStartedActivity keeps open on and that
        // ArgoTrackerService reports as active.
        request.put("status", "started");
        // Device time, unlike the server timestamp written under finish.
        request.put("request_time", System.currentTimeMillis());
        request.put("customer_address", customerAddress.getText().toString());
        request.put("customer_info", customerInfo.getText().toString());
        request.put("customer_lat", customer_lat);
        request.put("customer_lng", customer_lng);
        request.put("tracking_id", tracking_id);

        Firebase refRequest = new Firebase("https://ride-app.example/drivers/" + driver_id + "/request");
        // setValue replaces the whole request node, so any earlier request for this driver is
        // overwritten.
        refRequest.setValue(request);

        // Start tracker service, as ArgoInitializedActivity does for a called trip
        Intent trackerService = new Intent(this, ArgoTrackerService.class);
        Bundle bundle = new Bundle();
        bundle.putString("driver_id", driver_id);
        trackerService.putExtras(bundle);
        // The service receives this action together with the driver id in its extras.
        trackerService.setAction("com.valronix.ojekargo.action.startforeground");
        startService(trackerService);

        finish();
    }
}
