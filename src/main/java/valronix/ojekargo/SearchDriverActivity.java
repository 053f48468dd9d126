/*
 * Shows a waiting screen while it searches for active drivers within 5 km of a reservation, and
 * lists each driver it notifies. A GeoFire query reports driver keys, and each key triggers a
 * one-shot read of that driver's record. A driver with a device_imei and an active flag of "true"
 * is counted in driver_found, sent a push request on its own thread and added as a row to rsvList.
 * When the query's initial results are ready, FinalizeSearch waits 15 seconds. It then either
 * opens ReservationDetailsActivity with the reservation id, or deletes the reservation and offers
 * a return to NgojekActivity.
 */
package valronix.ojekargo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;

import java.util.HashMap;
import java.util.Map;

public class SearchDriverActivity extends AppCompatActivity {

    ProgressBar progressBar;
    LinearLayout rsvList;

    GeoFire geoRef;
    GeoQuery geoQuery;

    String reservation_id;

    Double reservation_lat;
    Double reservation_lng;

    /**
     * Starts true and is cleared only in FinalizeSearch.onPostExecute, so back presses are refused
     * for the whole search.
     */
    Boolean disableBackButton = true;

    /**
     * Counts drivers that passed the active check; FinalizeSearch branches on whether this is
     * above zero.
     */
    int driver_found = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_driver);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //deny landscape orientation

        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");

        TextView titleDesc = (TextView) findViewById(R.id.titleDesc);
        titleDesc.setTypeface(tf);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        this.reservation_id = extras.getString("reservation_id");
        // Coordinates arrive as strings, so a missing or malformed extra makes parseDouble throw
        // out of onCreate.
        this.reservation_lat = Double.parseDouble(extras.getString("reservation_lat"));
        this.reservation_lng = Double.parseDouble(extras.getString("reservation_lng"));

        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.rsvList = (LinearLayout) findViewById(R.id.rsv_driver_list);

        // This must run before the Firebase references below are built, because the legacy client
        // requires an Android context.
        Firebase.setAndroidContext(this);

        this.geoRef = new GeoFire(new Firebase("https://rides-db.example/driver_geolocations"));
        // GeoFire measures the radius of 5 in kilometres. onKeyEntered fires for every driver key
        // inside the circle until the listeners are removed.
        this.geoQuery = this.geoRef.queryAtLocation(new GeoLocation(this.reservation_lat, this.reservation_lng), 5);
        this.geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(final String key, GeoLocation location) {

                Log.d("OA - SearchDriver", "Driver found: " + key);

                final Firebase firebaseRef = new Firebase("https://rides-db.example/drivers/" + key);

                firebaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Both children must exist before their values are read. The active flag
                        // is compared as text, so a boolean true and the string "true" both pass.
                        if ((dataSnapshot.child("device_imei").exists()) && (dataSnapshot.child("active").exists())) {
                            if (dataSnapshot.child("active").getValue().toString().equals("true")) {
                                // Incremented before the row is built, so a driver is counted even
                                // if the distance parse below fails.
                                driver_found++;

                                final String deviceToken = dataSnapshot.child("device_imei").getValue().toString();
                                Log.d("OA - SearchDriver", "Driver device_id is: " + deviceToken);

                                final Map<String,String> post_params = new HashMap<String, String>();
                                post_params.put("act", "send");
                                post_params.put("device_id", deviceToken);
                                post_params.put("activity", "ReservationDetailsActivity");
                                post_params.put("title", reservation_id);
                                post_params.put("message", "Ada reservasi dari customer");

                                // The push request runs on its own thread so that its network I/O
                                // stays off the thread that builds the list rows.
                                Thread t = new Thread() {
                                    public void run() {
                                        Constants.post("https://www.rides-app.example/gcm_send_fb.php", post_params);
                                    }
                                };
                                t.start();

                                //build a list row for this driver
                                View view = getLayoutInflater().inflate(R.layout.list_driver, null);

                                TextView id = (TextView) view.findViewById(R.id.list_driver_id);
                                TextView deviceID = (TextView) view.findViewById(R.id.list_driver_device_id);
                                TextView fullname = (TextView) view.findViewById(R.id.list_driver_name);
                                TextView distance = (TextView)view.findViewById(R.id.list_driver_distance);
                                ImageView avatar = (ImageView)view.findViewById(R.id.driverAvatar);

                                // The avatar is loaded into the row's ImageView through
                                // Constants.DisplayBitmapFromURL, and only when the record has an
                                // avatar value.
                                if (dataSnapshot.child("avatar").exists()) {
                                    new Constants.DisplayBitmapFromURL(avatar).execute(dataSnapshot.child("avatar").getValue().toString());
                                }

                                //add data to the textview
                                id.setText(dataSnapshot.getKey());
                                if (dataSnapshot.child("full_name").exists()) {
                                    fullname.setText(dataSnapshot.child("full_name").getValue().toString());
                                }
                                deviceID.setText(dataSnapshot.child("device_imei").getValue().toString());

                                // Any exception here leaves the distance line blank, but the row
                                // is still added below. One example is a missing last_lat, whose
                                // null value cannot be turned into text.
                                try {
                                    Double driver_lat = Double.parseDouble(dataSnapshot.child("last_lat").getValue().toString());
                                    Double driver_lng = Double.parseDouble(dataSnapshot.child("last_lng").getValue().toString());

                                    Double diff = GPSCalculation.get_distance(reservation_lat, reservation_lng, driver_lat, driver_lng);

                                    // Above 1000 the estimate is three minutes per thousand plus
                                    // two. A diff of 2500 gives 2.5 * 3 + 2 = 9.5, which is
                                    // rounded to zero places by Constants.round and cast to int. A
                                    // diff of 1000 or less always shows five minutes.
                                    if (diff > 1000) {
                                        Double diff_in_km = diff / 1000;
                                        Double timeCount = (diff_in_km * 3) + 2;
                                        distance.setText("Bisa menjemput dalam waktu " + String.valueOf((int)Constants.round(timeCount, 0)) + " menit");
                                    } else {
                                        distance.setText("Bisa menjemput dalam waktu 5 menit");
                                    }


                                } catch (Exception e) {
                                    //do nothing
                                }

                                Log.d("OA - SearchDriver", "Adding item to list");
                                rsvList.addView(view);

                            }
                        } else {
                            Log.d("OA - SearchDriver", "Driver device_id not found");
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });


            }

            @Override
            public void onKeyExited(String key) {

            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {

            }

            @Override
            public void onGeoQueryReady() {
                Log.d("OA - SearchDriver", "Geoquery finished with " + String.valueOf(driver_found) + " driver/s");
                // Only the geo listeners are detached. Single-value reads already started for
                // earlier keys can still finish, adding rows and raising driver_found during
                // FinalizeSearch's wait.
                geoQuery.removeAllListeners();

                new FinalizeSearch().execute();

            }

            @Override
            public void onGeoQueryError(FirebaseError firebaseError) {
                //restart activity
                geoQuery.removeAllListeners();
                // Finishing and relaunching with the same intent reruns the whole search in a new
                // instance, with driver_found back at zero.
                finish();
                startActivity(getIntent());
            }
        });

    }

    @Override
    public void onBackPressed() {

        if (!this.disableBackButton) {
            super.onBackPressed();
        } else {
            Toast.makeText(getApplicationContext(), "Mohon tunggu hingga proses selesai", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Waits in the background, then decides in onPostExecute, on the UI thread, whether the search
     * found anyone.
     */
    private class FinalizeSearch extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String... params) {

            try {
                // An interruption is swallowed, so the decision can come sooner than 15 seconds.
                Thread.sleep(15000);
            } catch (Exception e) {
                //do nothing
            }

            return null;

        }

        protected void onPostExecute(String result) {

            progressBar.setVisibility(View.GONE);

            disableBackButton = false;

            // driver_found is read only here, after the wait, so any driver counted by then sends
            // the user to the details screen.
            if (driver_found > 0) {

                Bundle rsvID = new Bundle();
                rsvID.putString("rsv_id", reservation_id);

                //goto next page
                Intent rsvDetails = new Intent(SearchDriverActivity.this, ReservationDetailsActivity.class);
                rsvDetails.putExtras(rsvID);
                startActivity(rsvDetails);

                finish();

            } else {

                // With no active driver found, the reservation node is deleted before the dialog
                // appears, whether or not the user taps OK.
                Firebase rsvRef = new Firebase("https://rides-db.example/reservations/" + reservation_id);
                rsvRef.removeValue();

                AlertDialog alertDialog = new AlertDialog.Builder(SearchDriverActivity.this).create();
                alertDialog.setTitle("Panggil Driver");
                alertDialog.setMessage("Mohon maaf. Kami tidak menemukan pengemudi di lokasi reservasi anda");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            // OK opens NgojekActivity and closes this screen; back presses are
                            // already allowed by this point.
                            public void onClick(DialogInterface dialog, int which) {

                                Intent front = new Intent(SearchDriverActivity.this, NgojekActivity.class);
                                startActivity(front);

                                finish();
                            }
                        });
                alertDialog.show();
            }

        }
    }

}
