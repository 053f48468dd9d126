/*
 * Runs a foreground service that, for one reservation given in the start intent, finds drivers
 * whose GeoFire locations lie within 5 km of the reservation point and notifies each of them. Each
 * driver key the query reports triggers a one-shot read of that driver's record. If the record
 * exists, a push request is posted on a separate thread and the reservation id is recorded under
 * the driver's monthly entry. Once the query reports its initial results ready, its listeners are
 * removed and a background thread stops the service after 30 seconds. A Firebase error stops it at
 * once.
 */
package valronix.ojekargo;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ReservationService extends Service {

    GeoFire geoRef;
    /**
     * Kept across start commands so that a later start can detach the previous query's listeners
     * before this field is replaced.
     */
    GeoQuery geoQuery;

    String reservation_id;

    Double reservation_lat;
    Double reservation_lng;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId){
        // The legacy Firebase client needs an Android context set before any Firebase reference is
        // built below.
        Firebase.setAndroidContext(this.getApplicationContext());

        // Returning START_STICKY at the end lets the system restart the service with a null intent
        // after killing it. That restart lands here, and the service stops instead of reading
        // extras.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        this.reservation_id = extras.getString("reservation_id");
        // Coordinates arrive as strings, so a missing or non-numeric extra makes parseDouble throw
        // before any notification is shown.
        this.reservation_lat = Double.parseDouble(extras.getString("reservation_lat"));
        this.reservation_lng = Double.parseDouble(extras.getString("reservation_lng"));

        if (intent.getAction().equals("com.valronix.ojekargo.action.startforeground")) {
            Log.d("OA - Reservation", "Received Start Foreground Intent ");
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);

            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle("OJEK ARGO")
                    .setTicker("")
                    .setContentText("Sedang mencari driver")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setOngoing(true).build();

            // Becoming a foreground service with an ongoing notification lowers the chance that
            // the system kills the search while it runs.
            startForeground(100,
                    notification);

            // Without this, a second start intent would keep the earlier query's listeners firing
            // alongside the new query's.
            if (this.geoQuery != null) {
                this.geoQuery.removeAllListeners();
            }
            this.geoRef = new GeoFire(new Firebase("https://rides-db.example/driver_geolocations"));
            // GeoFire measures the radius in kilometres. Every driver key inside the circle,
            // whether already there or arriving later, fires onKeyEntered until the listeners are
            // removed.
            this.geoQuery = this.geoRef.queryAtLocation(new GeoLocation(this.reservation_lat, this.reservation_lng), 5);
            this.geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
                @Override
                public void onKeyEntered(final String key, GeoLocation location) {

                    Log.d("OA - Reservation", "Driver found: " + key);

                    final Firebase firebaseRef = new Firebase("https://rides-db.example/drivers/" + key);

                    firebaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // Only the snapshot's existence is checked, not the device_imei
                                // child; that child's value becomes the push target.
                                final String deviceToken = dataSnapshot.child("device_imei").getValue().toString();
                                Log.d("OA - Reservation", "Driver device_id is: " + deviceToken);

                                final Map<String,String> post_params = new HashMap<String, String>();
                                post_params.put("act", "send");
                                post_params.put("device_id", deviceToken);
                                post_params.put("activity", "ReservationDetailsActivity");
                                post_params.put("title", reservation_id);
                                post_params.put("message", "Ada reservasi dari customer");

                                // The request runs on its own thread so that its network I/O stays
                                // off the thread delivering Firebase callbacks.
                                Thread t = new Thread() {
                                    public void run() {
                                        Constants.post("https://www.rides-app.example/gcm_send_fb.php", post_params);
                                    }
                                };
                                t.start();

                                Calendar cal = Calendar.getInstance();
                                // Calendar.MONTH is zero-based, hence the +1. The parts are joined
                                // without padding, so month index 2 of year Y yields Y followed by
                                // "3".
                                String period = String.valueOf(cal.get(Calendar.YEAR)) + String.valueOf(cal.get(Calendar.MONTH)+1);

                                Firebase fbRef = new Firebase("https://rides-db.example/driver_rsv_records/" + dataSnapshot.getKey() + "/" + period);
                                // Each notified driver gets the reservation id as a child with
                                // value 0 under the driver's key and this period.
                                fbRef.child(reservation_id).setValue(0);

                            } else {
                                Log.d("OA - Reservation", "Driver device_id not found");
                            }
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                            stopForeground(true);
                            stopSelf();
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
                    Log.d("OA - Rsv Service", "All nearby drivers found. Exiting in 60 secs..");
                    // Detaching here means drivers who enter the circle after the initial results
                    // are never notified by this service.
                    geoQuery.removeAllListeners();

                    // The thread sleeps 30 seconds. Whether the sleep completes or is interrupted,
                    // the service then leaves foreground state, removing the notification, and
                    // stops itself.
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                sleep(30000);
                            }
                            catch (Exception e) {
                                stopForeground(true);
                                stopSelf();
                            }
                            stopForeground(true);
                            stopSelf();
                        }
                    };
                    t.start();

                }

                @Override
                public void onGeoQueryError(FirebaseError firebaseError) {
                    // Passing true removes the ongoing notification along with leaving foreground
                    // state.
                    stopForeground(true);
                    stopSelf();
                }
            });

        } else if (intent.getAction().equals("com.valronix.ojekargo.action.stopforeground")) {
            Log.d("OA - Reservation", "Received Stop Foreground Intent");

        }

        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
