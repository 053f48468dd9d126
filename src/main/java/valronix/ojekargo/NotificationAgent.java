/*
 * Writes a notification record for a driver or a customer into Firebase, under
 * driver_notifications or customer_notifications and keyed by the recipient id. Each record holds
 * the activity, title and message, the same key names that onMessageReceived reads, plus a status
 * of "unread".
 */
package valronix.ojekargo;

import android.content.Context;

import com.firebase.client.Firebase;

import java.util.HashMap;
import java.util.Map;

public class NotificationAgent {

    public static void notify_driver(final Context context, final String activity, final String driver_id, final String title, final String message)
    {
        // The Android context is set on every call before a Firebase reference is created. push()
        // then adds the record under a newly generated child key, so repeated notifications for
        // one id pile up rather than overwrite each other.
        Firebase.setAndroidContext(context);
        Firebase ref = new Firebase("https://sample-db.example/driver_notifications/" + driver_id);
        Map<String, String> notification = new HashMap<String, String>();
        notification.put("activity", activity);
        notification.put("title", title);
        notification.put("status", "unread");
        notification.put("message", message);
        ref.push().setValue(notification);
    }

    public static void notify_customer(final Context context, final String activity, final String customer_id, final String title, final String message)
    {
        Firebase.setAndroidContext(context);
        Firebase ref = new Firebase("https://sample-db.example/customer_notifications/" + customer_id);
        Map<String, String> notification = new HashMap<String, String>();
        notification.put("activity", activity);
        notification.put("status", "unread");
        notification.put("title", title);
        notification.put("message", message);
        ref.push().setValue(notification);
    }
}
