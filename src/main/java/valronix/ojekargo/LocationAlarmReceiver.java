/*
 * Keeps a logged-in driver's position current each time an alarm broadcast arrives. onReceive
 * reads the stored driver id, looks up the driver record once, warns with a notification when
 * last_seen is more than a day old, and either clears local login state and the GeoFire entry or,
 * for an active driver, connects a GoogleApiClient. onConnected then takes the last known fix,
 * writes it to the driver record and adds the driver to, or removes them from, the GeoFire index
 * according to the active flag. Both steps share the context, driver_id and location fields, so
 * onConnected relies on onReceive having set them first.
 */
package valronix.ojekargo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationAlarmReceiver
        extends BroadcastReceiver
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set at the start of onReceive and used later by onConnected and showNotification.
     */
    Context context;
    /**
     * Built only when onReceive finds an active driver; onConnected disconnects it after one
     * location lookup.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Read inside the database callback, which may run after the client has already disconnected.
     */
    Location mLastLocation;

    /**
     * String forms of the fix; the database writes use mLastLocation's double values instead.
     */
    String latitude;
    String longitude;
    /**
     * Both ids come from shared preferences, defaulting to an empty string; driver_id names the
     * driver's database node and GeoFire key.
     */
    String device_id;
    String driver_id;

    /**
     * Returns as soon as the read is started; all database work finishes later in listener
     * callbacks.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;

        // Firebase needs the Android context before any Firebase reference below is created.
        Firebase.setAndroidContext(this.context);

        String shared_preference_name = this.context.getResources().getString(R.string.app_shared_preference);
        final SharedPreferences app_preferences = this.context.getSharedPreferences(shared_preference_name, Context.MODE_PRIVATE);
        driver_id = app_preferences.getString("driver_id", "");
        device_id = app_preferences.getString("device_id", "");

        // An empty driver_id means no driver is logged in, so nothing is read, written or shown.
        if(!driver_id.isEmpty()) {

            Log.d("OA - Location Alarm", "Alarm Location Update fired for driver " + driver_id);

            final Firebase ref = new Firebase("https://project-db.example/drivers/" + driver_id);
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                // Single-value read: the callback fires once with the current record and the
                // listener is then dropped.
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Stays false unless the record's active value is "true", and that alone
                    // decides whether the GeoFire entry is removed below.
                    Boolean driverIsActive = false;
                    /*** Detect long time inactive driver ***/
                    if (snapshot.child("last_seen").getValue() != null) {
                        Long last_seen = Long.parseLong(snapshot.child("last_seen").getValue().toString());
                        // 86,400,000 ms is one day: with last_seen 1,000,000 the warning shows
                        // only once the clock passes 87,400,000, and a missing last_seen skips the
                        // check.
                        Long last_seen_after_one_day = last_seen+86400000;
                        Long current_time = System.currentTimeMillis();
                        if (current_time > last_seen_after_one_day) {
                            // A null pending intent makes the tap open NgojekActivity; the warning
                            // does not stop the rest of this callback.
                            showNotification("Terdeteksi tidak aktif", "Silahkan logout bila sedang tidak aktif", null, RingtoneManager.TYPE_NOTIFICATION);
                        }
                    }

                    /*** Detect driver is still active or removed from db ***/
                    if(snapshot.exists() && snapshot.child("active").exists()) {
                        // Compares the value's string form, so a boolean true and the string
                        // "true" both count as active.
                        if (snapshot.child("active").getValue().toString().equals("true")) {
                            // Only this branch starts a location update; the fix arrives later in
                            // onConnected, which reads the record again.
                            buildGoogleApiClient(context);
                            driverIsActive = true;
                        } else {
                            Log.d("OA - Location Alarm", "Driver is not active!");
                        }
                    } else {
                        // A missing record, or one without active, is treated as deleted: the
                        // stored login is dropped so later alarms stop at the empty-id check.
                        Log.d("OA - Location Alarm", "Driver is not exist anymore!");
                        //Remove driver preference for looping query
                        String shared_preference_name = context.getResources().getString(R.string.app_shared_preference);
                        SharedPreferences.Editor editor = context.getSharedPreferences(shared_preference_name, Context.MODE_PRIVATE).edit();
                        editor.remove("driver_id");
                        editor.remove("driver_full_name");
                        editor.commit();
                    }
                    /*** End of detection ***/

                    /*** remove from queries if driver not exist or driver not active ***/
                    if (!driverIsActive && !driver_id.isEmpty()) {
                        // driver_id still holds the value read at the start even after the
                        // preference was removed, so inactive and deleted drivers both reach this
                        // removal.
                        Firebase queryRef = new Firebase("https://project-db.example/driver_geolocations");
                        GeoFire geoFire = new GeoFire(queryRef);
                        geoFire.removeLocation(driver_id); //remove driver geolocation from database
                        Log.d("OA - Location Alarm", "Driver removed from search because it doesn't exist anymore!");

                    }
                    /*** end of removing process ***/
                }
                // A cancelled read is ignored; no notification, preference or GeoFire change
                // happens on that alarm.
                @Override
                public void onCancelled(FirebaseError firebaseError) {
                }
            });
        }
    }

    /**
     * connect is asynchronous; the client later calls onConnected or onConnectionFailed on this
     * receiver.
     */
    protected synchronized void buildGoogleApiClient(Context con) {
        mGoogleApiClient = new GoogleApiClient.Builder(con)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        Log.d("OA - Location Alarm", "Alarm Location Update building GAC");
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Cleared first so a fix from an earlier connection is not written when permission is
        // missing or the lookup throws.
        mLastLocation = null;

        // Without the fine-location grant no lookup is made, mLastLocation stays null and nothing
        // is written this cycle.
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            try {
                // getLastLocation returns null when no fix is cached, which also skips the update;
                // any exception it throws is swallowed with the same result.
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } catch (Exception e) {
            }
        }

        // Both a fix and an id are needed, since the id names the record and GeoFire key being
        // written.
        if (mLastLocation != null && !driver_id.isEmpty()) {
            latitude = String.valueOf(mLastLocation.getLatitude());
            longitude = String.valueOf(mLastLocation.getLongitude());
            Log.d("OA - Location Alarm", "Alarm Location Update connected to GAC and got the last location");
            /*****Start Update driver location to database*******/
            final Firebase ref = new Firebase("https://project-db.example/drivers/" + driver_id);
            // A second single-value read decides, from the record's state at this moment, whether
            // to store the fix or log the driver out.
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // A record needs full_name to be updated; otherwise the else branch clears the
                    // stored login and removes the GeoFire entry.
                    if(snapshot.exists() && snapshot.child("full_name").exists()) {
                        Firebase updDriver = new Firebase("https://project-db.example/drivers/" + driver_id);
                        updDriver.child("last_lat").setValue(mLastLocation.getLatitude());
                        updDriver.child("last_lng").setValue(mLastLocation.getLongitude());
                        // ServerValue.TIMESTAMP is filled in from the database server's clock, so
                        // the update time does not depend on the device clock.
                        updDriver.child("last_location_update").setValue(ServerValue.TIMESTAMP);
                        Log.d("OA - Location Alarm", "Driver last location updated!");

                        // An active driver's GeoFire entry is set to this fix so location queries
                        // can find them; any other value removes the entry.
                        if(snapshot.child("active").getValue().toString().equals("true")) {
                            Firebase queryRef = new Firebase("https://project-db.example/driver_geolocations");
                            GeoFire geoFire = new GeoFire(queryRef);
                            geoFire.setLocation(driver_id, new GeoLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
                        } else {
                            Firebase queryRef = new Firebase("https://project-db.example/driver_geolocations");
                            GeoFire geoFire = new GeoFire(queryRef);
                            geoFire.removeLocation(driver_id);
                            Log.d("OA - Location Alarm", "Driver removed from search!");
                        }
                    } else {
                        //Remove driver preference and geofire for looping query
                        String shared_preference_name = context.getResources().getString(R.string.app_shared_preference);
                        SharedPreferences.Editor editor = context.getSharedPreferences(shared_preference_name, Context.MODE_PRIVATE).edit();
                        editor.remove("driver_id");
                        editor.remove("driver_full_name");
                        editor.commit();

                        Firebase queryRef = new Firebase("https://project-db.example/driver_geolocations");
                        GeoFire geoFire = new GeoFire(queryRef);
                        geoFire.removeLocation(driver_id);
                        Log.d("OA - Location Alarm", "Driver removed from search!");
                    }
                }
                // A failed read leaves the record and the GeoFire entry untouched.
                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
            /*****End Update driver location to database****/
            Log.d("OA - Location Alarm", "Alarm Location Update finished updating driver's location to database");
        }
        // Runs whether or not a location was found, before any listener's onDataChange fires; the
        // write uses the fields already captured, not this client.
        mGoogleApiClient.disconnect();
    }

    /**
     * Left empty: a suspended connection writes nothing for this alarm.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Left empty: if the connection fails, onConnected never runs and no location is written for
     * this alarm.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Shows a notification that opens NgojekActivity when no pending_intent is given; type selects
     * the default ringtone sound.
     */
    private void showNotification(String title, String message, PendingIntent pending_intent, Integer type) {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (pending_intent == null) {
            Intent home_page = new Intent(context, NgojekActivity.class);
            // The current time truncated to int is the request code, so each call gets its own
            // PendingIntent instead of matching an earlier one.
            pending_intent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), home_page, 0);
        }

        /*** Try to turn on ringer and max volume if silent mode is enable ***/
        try {
            // Silent and vibrate are both switched to normal ringing, and in each of the three
            // listed modes the music and notification streams are raised to their maximum with no
            // UI flag; the ringer is not restored afterwards, and any exception here is swallowed
            // before the notification is built.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    Log.d("OA - GCM Listener", "Silent mode");
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),0);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    Log.d("OA - GCM Listener", "Vibrate mode");
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    Log.d("OA - GCM Listener", "Normal mode");
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),0);
                    break;
            }
        } catch(Exception e) {
        }
        /*** End of silent mode checking ***/

        try {
            // type is passed straight to RingtoneManager, for example TYPE_NOTIFICATION for the
            // inactivity warning.
            Uri sound_uri = RingtoneManager.getDefaultUri(type);

            // Devices at API 16 (JELLY_BEAN) or newer use the framework builder; older ones use
            // the support-library builder with notification id 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Lights blink red 3000 ms on and 3000 ms off; the vibrate pattern waits 1000 ms,
                // then alternates 1000 ms on and 1000 ms off.
                Notification n = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(message))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pending_intent)
                        .setSound(sound_uri)
                        .setLights(Color.RED, 3000, 3000)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setAutoCancel(true).build();

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 0 makes each new notification from this path replace the previous
                // one rather than stack.
                notificationManager.notify(0, n);
            } else {
                // Sets an ID for the notification, so it can be updated
                int notifyID = 1;

                // This older path sets no auto-cancel, so the notification stays after a tap.
                NotificationCompat.Builder mNotifyBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(title)
                                .setContentIntent(pending_intent)
                                .setSound(sound_uri)
                                .setLights(Color.RED, 3000, 3000)
                                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                .setContentText(message)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(message));
                // Gets an instance of the NotificationManager service
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                mNotificationManager.notify(notifyID, mNotifyBuilder.build());
            }
        } catch(Exception e) {
            // Any failure building or posting the notification is only logged; the caller carries
            // on.
            Log.e("OA - GCM Listener", "Failed to send notif:" + e.toString());
        }
    }
}
