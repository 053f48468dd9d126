/*
 * Turns each incoming GCM message into a system notification, and for some message kinds also
 * changes local or remote data. onMessageReceived reads the "activity", "title" and "message"
 * strings from the bundle and holds a wake lock while it works. It branches on the activity value
 * to choose the screen to open and the sound, plus any side effect, such as clearing stored driver
 * data or deleting the driver's GeoFire location. Each branch that notifies goes through
 * showNotification, which falls back to opening NgojekActivity when it is given no PendingIntent.
 * Several branches depend on the "driver_id" stored in the app's private SharedPreferences.
 */
package valronix.ojekargo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.firebase.geofire.GeoFire;
import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    AudioManager audioManager ;

    /**
     * Filled on every message from the AudioManager with the current music and notification stream
     * volumes and the ringer mode.
     */
    int curr_music_volume , curr_notif_volume , curr_ringer_mode ;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String activity = data.getString("activity");
        final String title = data.getString("title");
        final String message = data.getString("message");

        Log.d("Ojek ARGO GCM" , "GCM Received From: " + from);
        Log.d("Ojek ARGO GCM" , "GCM Received Activity: " + activity);
        Log.d("Ojek ARGO GCM" , "GCM Received Title: " + title);
        Log.d("Ojek ARGO GCM" , "GCM Received Message: " + message);

        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        curr_music_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        curr_notif_volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        curr_ringer_mode = audioManager.getRingerMode();

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The device id serves as the customer id below: it keys the Firebase customers node in
        // the CallDriverActivity branch and is sent as "customer_id" in the messaging intent.
        final String device_id = telephonyManager.getDeviceId();

        // The lock is taken before the payload is checked, so both the early return and the
        // method's last line release it. showNotification catches its own exceptions, so a failed
        // notification does not skip the final release.
        WakeLocker.acquire(getApplicationContext());

        // A message that lacks any of the three keys, or has an empty title or message, is dropped
        // without a notification. Checking activity for null here is what makes the equals calls
        // below safe to reach.
        if ((activity == null) || (title == null) || (message == null) || (title.isEmpty()) || (message.isEmpty()))
        {
            WakeLocker.release();
            return;
        }

        // Branches match by exact, case-sensitive string, and an unrecognised activity falls
        // through to the final else, which still shows a plain notification.
        if (activity.equals("DriverProfileActivity"))
        {
            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
            String driver_id = prefs.getString("driver_id", "");
            // Without a stored driver id the notification still appears, but it opens
            // NgojekActivity, because showNotification replaces the null intent.
            if (!driver_id.isEmpty())
            {
                Intent intent = new Intent(getApplicationContext(), DriverProfileActivity.class);
                // Each PendingIntent gets the current time, truncated to int, as its request code.
                // With flags 0, an equal intent and request code would return the earlier
                // PendingIntent with its old extras, so distinct codes keep each notification's
                // extras separate.
                showNotification(title, message, PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), intent, 0), RingtoneManager.TYPE_NOTIFICATION);
            }
            else
            {
                showNotification(title, message, null, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        else if (activity.equals("DisplayRequestActivity"))
        {
            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
            String driver_id = prefs.getString("driver_id", "");
            if (!driver_id.isEmpty())
            {
                Intent intent = new Intent(getApplicationContext(), DisplayRequestActivity.class);
                // A new ride request uses the ringtone sound rather than the notification sound.
                // Unlike the profile branch, it is ignored entirely when no driver id is stored.
                showNotification(title, message, PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), intent, 0), RingtoneManager.TYPE_RINGTONE);

                // Also open the request screen directly
                Intent intent2 = new Intent(getApplicationContext(), DisplayRequestActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a
                // service context rather than from an activity.
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent2);
            }
        }
        else if (activity.equals("ArgoStartedActivity"))
        {
            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
            String driver_id = prefs.getString("driver_id", "");
            if (!driver_id.isEmpty())
            {
                Intent intent = new Intent(getApplicationContext(), ArgoStartedActivity.class);
                showNotification(title, message, PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), intent, 0), RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        else if (activity.equals("MessagingActivity"))
        {
            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
            String chat_window = prefs.getString("chat_window", "");
            String driver_id = prefs.getString("driver_id", "");
            // Only notify when the chat screen is not open
            if (chat_window == null || !chat_window.equals("active"))
            {
                // The word "driver" in the message text decides the direction. If it is present,
                // the recipient is the customer, title carries the driver id and the device id
                // fills "customer_id". Otherwise the recipient is the driver, title carries the
                // customer id and the driver id comes from preferences. Both cases replace the
                // sender's title with the fixed text "Ada pesan masuk".
                if (message.contains("driver"))
                {
                    Intent intent = new Intent(getApplicationContext(), MessagingActivity.class);
                    intent.putExtra("driver_id", title);
                    intent.putExtra("customer_id", device_id);
                    intent.putExtra("user", "Customer");
                    showNotification("Ada pesan masuk", message, PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), intent, 0), RingtoneManager.TYPE_NOTIFICATION);
                }
                else
                {
                    Intent intent = new Intent(getApplicationContext(), MessagingActivity.class);
                    intent.putExtra("driver_id", driver_id);
                    intent.putExtra("customer_id", title);
                    intent.putExtra("user", "Driver");
                    showNotification("Ada pesan masuk", message, PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), intent, 0), RingtoneManager.TYPE_NOTIFICATION);
                }
            }
        }
        else if (activity.equals("InfoDriverActivity"))
        {
            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
            String driver_id = prefs.getString("driver_id", "");
            if (!driver_id.isEmpty())
            {
                Intent intent = new Intent(getApplicationContext(), InfoDriverActivity.class);
                showNotification(title, message, PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), intent, 0), RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        else if (activity.equals("CallDriverActivity"))
        {
            // The customer record is read asynchronously, so the notification is built inside the
            // callback after this method has moved on. If the record does not exist or the read is
            // cancelled, this message produces no notification.
            Firebase ref = new Firebase("https://sample-db.example/customers/" + device_id);
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (!snapshot.exists()) {
                        return;
                    }
                    // A missing "current_request" child counts as an empty id, which falls back to
                    // opening NgojekActivity.
                    String driver_id = snapshot.child("current_request").exists() ? snapshot.child("current_request").getValue().toString() : "";
                    if (!driver_id.isEmpty()) {
                        Intent intent = new Intent(getApplicationContext(), CallDriverActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("driver_id", driver_id);
                        intent.putExtras(bundle);
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, 0);
                        showNotification(title, message, pendingIntent, RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), NgojekActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, 0);
                        showNotification(title, message, pendingIntent, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                }
            });
        }
        else if (activity.equals("HistoryActivity"))
        {
            Intent intent = new Intent(getApplicationContext(), HistoryActivity.class);
            showNotification(title, message, PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, 0), RingtoneManager.TYPE_NOTIFICATION);
        }
        else if (activity.equals("ReservationDetailsActivity"))
        {
            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The "rsv_new_driver" flag is saved with commit, which writes synchronously, before
            // any notification is shown. Title is treated as the reservation id and passed on as
            // "rsv_id".
            editor.putString("rsv_new_driver", "true");
            editor.commit();

            Intent intent = new Intent(getApplicationContext(), ReservationDetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("rsv_id", title);
            intent.putExtras(bundle);
            final PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), intent, 0);
            // Only this exact message text counts as a new reservation: it rings with the ringtone
            // sound and also opens the details screen at once. Any other reservation message only
            // notifies.
            if (message.equals("Ada reservasi dari customer"))
            {
                showNotification("Reservasi", message, pIntent, RingtoneManager.TYPE_RINGTONE);

                // Also open the reservation screen directly
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else
            {
                showNotification("Reservasi", message, pIntent, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        else if (activity.equals("DisplayReservationActivity"))
        {
            Intent intent = new Intent(getApplicationContext(), DisplayReservationActivity.class);
            showNotification(title, message, PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, 0), RingtoneManager.TYPE_NOTIFICATION);
        }
        else if (activity.equals("delete"))
        {
            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
            // The id is read before the keys are removed, so the driver's GeoFire location can
            // still be deleted after the local driver data is cleared.
            String driver_id = prefs.getString("driver_id", "");
            //change the shared pref
            SharedPreferences.Editor editor = prefs.edit();
            // Once driver_id is removed, later DriverProfileActivity, DisplayRequestActivity,
            // ArgoStartedActivity and InfoDriverActivity messages are handled as if no driver were
            // stored.
            editor.remove("driver_id");
            editor.remove("driver_full_name");
            editor.remove("driver_busy");
            editor.commit();
            if (!driver_id.isEmpty())
            {
                GeoFire geofire = new GeoFire(new Firebase("https://sample-db.example/driver_geolocations"));
                geofire.removeLocation(driver_id);
            }
            showNotification(title, message, null, RingtoneManager.TYPE_NOTIFICATION);
        }
        else if (activity.equals("suspend"))
        {
            // Suspension removes the driver's GeoFire location but, unlike "delete", leaves the
            // stored driver preferences in place.
            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
            String driver_id = prefs.getString("driver_id", "");
            if (!driver_id.isEmpty())
            {
                GeoFire geofire = new GeoFire(new Firebase("https://sample-db.example/driver_geolocations"));
                geofire.removeLocation(driver_id);
            }
            showNotification(title, message, null, RingtoneManager.TYPE_NOTIFICATION);
        }
        else if (activity.equals("unsuspend"))
        {
            // No state changes here, so "unsuspend" ends up handled the same as an unrecognised
            // activity.
            showNotification(title, message, null, RingtoneManager.TYPE_NOTIFICATION);
        }
        else
        {
            showNotification(title, message, null, RingtoneManager.TYPE_NOTIFICATION);
        }

        WakeLocker.release();
    }

    /**
     * A null intent is replaced with one that opens NgojekActivity. sound_type is a RingtoneManager
     * TYPE_* constant and is passed to getDefaultUri.
     */
    private void showNotification(String title, String message, PendingIntent intent, Integer sound_type){
            if (intent == null) {
                Intent intent2 = new Intent(this, NgojekActivity.class);
                int id = (int)System.currentTimeMillis();
                intent = PendingIntent.getActivity(this, id, intent2, 0);
            }
            try {
                Uri soundUri = RingtoneManager.getDefaultUri(sound_type);
                // Below Jelly Bean the support-library builder is used and posts under id 1. From
                // Jelly Bean on, the framework builder adds the content intent, sound and
                // auto-cancel and posts under id 0. Because each path reuses one fixed id, a new
                // notification replaces the earlier one from the same path instead of stacking.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                    // The vibration array alternates off and on durations in milliseconds,
                    // starting with a delay: wait 1s, vibrate 1s, pause 1s, vibrate 1s, pause 1s.
                    // The LED blinks red for 3s on and 3s off.
                    Notification notification = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setLights(Color.RED, 3000, 3000)
                            .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).build();
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(1, notification);
                } else{
                    Notification notification = new Notification.Builder(this)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setStyle(new Notification.BigTextStyle().bigText(message))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentIntent(intent)
                            .setSound(soundUri)
                            .setLights(Color.RED, 3000, 3000)
                            .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                            .setAutoCancel(true).build();
                    NotificationManager notificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(0, notification);

                }
            } catch (Exception e) {
                // Any failure, including one from the sound lookup, is logged and swallowed, so
                // the caller carries on.
                Log.e("OA - GCM Listener", "Failed to send notif:" + e.toString());
            }
    }
}
