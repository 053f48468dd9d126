/*
 * Runs as a started service that keeps the driver's last position in the Firebase database while
 * that driver's request stays active. onStartCommand takes the driver id from the intent and
 * attaches a listener on the request node that stops the service once the status leaves
 * getActiveStatus(). On the start action it also goes foreground and builds a Play services
 * location client. Once the client connects, onConnected requests fused location updates, and
 * onLocationChanged throttles writes of last_lat and last_lng. getActiveStatus and
 * getNotificationText are protected, so a subclass can track another phase with other text.
 */
package valronix.ojekargo;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Melacak lokasi kurir selama proses penjemputan,
 * berhenti sendiri saat request tidak lagi berstatus "accepted".
 */
public class PickupProgressTracker extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Accuracy in metres of the latest fix; it is overwritten on every update before it is tested.
     */
    Float current_accuracy = 1000f;
    Firebase refRequest;
    String driver_id;

    LocationRequest locationRequest;
    GoogleApiClient mGoogleApiClient;

    Double driver_lat;
    Double driver_lng;

    /**
     * Epoch milliseconds of the last throttled write. It is reset on each start, so the first
     * write comes at least ten seconds after the service starts.
     */
    Long map_last_request_time;
    /**
     * Kept so that this exact listener can be removed on a restart, on an inactive status and in
     * onDestroy.
     */
    ValueEventListener refRequestListener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only through start intents and their actions.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("OA - Pickup", "Pickup service started");
        Firebase.setAndroidContext(this.getApplicationContext());

        map_last_request_time = System.currentTimeMillis();

        // A null intent (a sticky restart) or a missing or empty driver id stops the service before
        // any listener or notification is created.
        driver_id = intent == null ? null : intent.getExtras().getString("driver_id");
        if (driver_id == null || driver_id.isEmpty()) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        Log.d("OA - Pickup", "Listening to driver " + driver_id + " request");
        if (refRequest != null) {
            refRequest.removeEventListener(refRequestListener);
        }
        refRequest = new Firebase("https://your-firebase-app.firebaseio.com/drivers/" + driver_id + "/request");
        // Replaces the listener of an earlier start and stays attached until onDestroy, so any status
        // change is seen while the service runs.
        refRequestListener = refRequest.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A deleted request node does not stop the service; only an existing node whose
                // status is absent or differs from getActiveStatus() does.
                if (dataSnapshot.exists()) {
                    boolean is_active = false;

                    Log.d("OA - Pickup", "Request changed");
                    if (dataSnapshot.child("status").exists()) {
                        // For example, a status of "accepted" keeps tracking, while "completed" or
                        // any other value stops the service.
                        String status = dataSnapshot.child("status").getValue().toString();
                        Log.d("OA - Pickup", "Request changed to " + status);
                        if (status.equals(getActiveStatus())) {
                            is_active = true;
                        }
                    }

                    Log.d("OA - Pickup", "Request active is " + String.valueOf(is_active));
                    if (!is_active) {
                        // The listener removes itself before stopSelf so that no further status
                        // callbacks arrive while the service shuts down.
                        refRequest.removeEventListener(refRequestListener);
                        Log.d("OA - Pickup", "Stopping service... ");
                        stopForeground(true);
                        stopSelf();
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });


        // An action other than these two keeps the service running sticky, with no notification
        // and no location client built.
        if (intent.getAction().equals("com.valronix.ojekargo.action.startforeground")) {

            Intent notificationIntent = new Intent(this, DisplayRequestActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Tapping the notification opens DisplayRequestActivity in a fresh task, clearing any
            // task already holding it.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);

            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle("OJEK ARGO")
                    .setTicker("")
                    .setContentText(getNotificationText())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(
                            Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).build();
            startForeground(100,
                    notification);

            // Location updates only begin when Play services is available; otherwise the service
            // keeps running without writing a position. A later start keeps the client it built.
            if (checkPlayServices() && mGoogleApiClient == null) {
                buildGoogleApiClient();
            }

        } else if (intent.getAction().equals(
                "com.valronix.ojekargo.action.stopforeground")) {

            // Any exception, for example from a client that was never built because Play services
            // was unavailable, is ignored so the stop still happens.
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mGoogleApiClient, this);
            } catch (Exception e) {

            }

            stopForeground(true);
            stopSelf();
        }
        // If the system kills the running service it may restart it with a null intent, which the
        // check at the top turns into a stop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (refRequest != null) {
            refRequest.removeEventListener(refRequestListener);
        }
        // The same guard as for the stop action: failures from a missing or unconnected client are
        // ignored so super.onDestroy still runs.
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * The request status during which this service keeps tracking.
     */
    protected String getActiveStatus() {
        return "accepted";
    }

    /**
     * The text of the foreground notification.
     */
    protected String getNotificationText() {
        return "Sedang menjemput customer";
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates are requested only here, because requestLocationUpdates needs a connected
        // client.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix refreshes the in-memory position, but the database is written only when the
        // throttle below allows it.
        current_accuracy = location.getAccuracy();
        this.driver_lat = location.getLatitude();
        this.driver_lng = location.getLongitude();

        // Write location to driver location
        Log.d("OA - Pickup", "Updating driver's last location at " + driver_lat + "," + driver_lng);
        Long current_time = System.currentTimeMillis();
        // A fix accurate to 100 m or better is written once more than 10 s have passed, and resets
        // the timer. For example, after a write at t=0 a 40 m fix at 12 s is written. A less
        // accurate fix is written only after 30 s and leaves the timer as it is, so 150 m fixes at
        // 31 s and 36 s are both written.
        if ((current_time - map_last_request_time) > 10000 && current_accuracy <= 100) {
            map_last_request_time = current_time;
            // Coordinates are stored as strings, which PingDriverLocationActivity parses back with
            // Double.parseDouble.
            Firebase refDriver = new Firebase("https://your-firebase-app.firebaseio.com/drivers/" + driver_id);
            refDriver.child("last_lat").setValue(String.valueOf(location.getLatitude()));
            refDriver.child("last_lng").setValue(String.valueOf(location.getLongitude()));
        } else if ((current_time - map_last_request_time) > 30000) {
            Firebase refDriver = new Firebase("https://your-firebase-app.firebaseio.com/drivers/" + driver_id);
            refDriver.child("last_lat").setValue(String.valueOf(location.getLatitude()));
            refDriver.child("last_lng").setValue(String.valueOf(location.getLongitude()));
        }
    }


    private boolean checkPlayServices() {
        // Any result other than SUCCESS shows a toast and returns false, and no location client is
        // built.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Toast.makeText(getApplicationContext(), "GPS tidak tersedia, aplikasi tidak dapat dijalankan.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    /**
     * connect() returns at once; the outcome arrives later through onConnected or
     * onConnectionFailed.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    protected void startLocationUpdates() {
        Log.d("OA - Argo Tracker", "Location update listener started");

        locationRequest = new LocationRequest();
        // Asks for high-accuracy fixes no more often than every 5 s, delivered only after the
        // device has moved at least 10 m.
        locationRequest.setInterval(5 * 1000);
        locationRequest.setSmallestDisplacement(10);
        locationRequest.setFastestInterval(5 * 1000); // every 5 second
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient,
                locationRequest,
                this
        );
    }

}
