/*
 * Shows the driver's running trip and closes when it ends. onCreate reads the driver id and keeps
 * a listener on the driver's request node. Each change of that node shows the status and then
 * either detaches everything and finishes, or points a second listener at the transaction details
 * for the request's current tracking id. Both references and listeners are kept in fields so
 * removeListeners can detach them. listenToDetails reads the tracking_id field, so the field must
 * be set before the call.
 */
package valronix.ojekargo;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The driver's trip under way: follows the driver's request and the trip's transaction details,
 * and closes once the request is no longer "started".
 */
public class ArgoStartedActivity extends AppCompatActivity {

    TextView trackingID, requestStatus, totalFare, totalDistance;
    /**
     * tracking_id is null until the first request snapshot that has one. The equals test in the
     * request listener then sees a new id and attaches the details listener.
     */
    String driver_id, tracking_id;

    Firebase refRequest;
    ValueEventListener refRequestListener;
    /**
     * Null until listenToDetails first runs, which is why both places that detach it check for
     * null first.
     */
    Firebase refDetails;
    ValueEventListener refDetailsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_argo_started);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        ((TextView) findViewById(R.id.titleMain)).setTypeface(font);
        ((TextView) findViewById(R.id.titleTrackingID)).setTypeface(font);
        ((TextView) findViewById(R.id.titleStatus)).setTypeface(font);
        ((TextView) findViewById(R.id.titleTotalFare)).setTypeface(font);
        ((TextView) findViewById(R.id.titleDistanceInKM)).setTypeface(font);

        trackingID = (TextView) findViewById(R.id.textTrackingID);
        requestStatus = (TextView) findViewById(R.id.textStatus);
        totalFare = (TextView) findViewById(R.id.textTotalFare);
        totalDistance = (TextView) findViewById(R.id.textTotalDistance);

        // Init Firebase
        Firebase.setAndroidContext(this);

        // Get driver id from shared preferences
        SharedPreferences myPrefs = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
        driver_id = myPrefs.getString("driver_id", "");

        // Follow the request; a missing node or any status but "started" ends the screen
        refRequest = new Firebase("https://ride-app.example/drivers/" + driver_id + "/request");
        refRequestListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing status child, or a deleted request node, leaves this empty and so ends
                // the screen below.
                String status = "";
                if (snapshot.child("status").exists()) {
                    status = snapshot.child("status").getValue().toString();
                }
                requestStatus.setText(status);

                // Any status but "started", for example "finished", detaches both listeners and
                // closes. The return skips the tracking id step.
                if (!status.equals("started")) {
                    removeListeners();
                    finish();
                    return;
                }

                // Follow the transaction details of the current tracking id
                if (snapshot.child("tracking_id").exists()) {
                    String new_tracking_id = snapshot.child("tracking_id").getValue().toString();
                    // When the id is unchanged, the existing details listener stays. When it
                    // changes, the old listener is removed first, so only one trip's details
                    // update the views.
                    if (!new_tracking_id.equals(tracking_id)) {
                        if (refDetails != null) {
                            refDetails.removeEventListener(refDetailsListener);
                        }
                        tracking_id = new_tracking_id;
                        trackingID.setText(tracking_id);
                        // Called after the field is set, because listenToDetails builds its path
                        // from tracking_id.
                        listenToDetails();
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        refRequest.addValueEventListener(refRequestListener);
    }

    private void listenToDetails() {
        refDetails = new Firebase("https://ride-app.example/driver_transactions/" + driver_id + "/" + tracking_id + "/details");
        refDetailsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.child("total_fare").exists()) {
                    // total_fare must parse as a whole number: 15000 is shown as "Rp 15.000",
                    // because the Italian number format groups digits with dots.
                    long total_fare = Long.parseLong(snapshot.child("total_fare").getValue().toString());
                    totalFare.setText("Rp " + NumberFormat.getNumberInstance(Locale.ITALY).format(total_fare));
                }
                if (snapshot.child("distance_in_km").exists()) {
                    // The distance is shown as stored, without formatting.
                    totalDistance.setText(snapshot.child("distance_in_km").getValue().toString());
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        refDetails.addValueEventListener(refDetailsListener);
    }

    private void removeListeners() {
        // refRequest is always set in onCreate before any snapshot can arrive, so only refDetails
        // needs the null check.
        refRequest.removeEventListener(refRequestListener);
        if (refDetails != null) {
            refDetails.removeEventListener(refDetailsListener);
        }
    }
}
