/*
 * Drives the chat screen under Robolectric against seeded database paths and checks both what it
 * shows and what it writes back. chat seeds driver D1 and returns a controller that has not been
 * created yet, so a test can still change the data before setup. The tests then run queued work
 * with idle before asserting. The cases cover reading a day's conversation as the driver, sending
 * from each side with the matching notification record, refusing bad extras, and detaching the
 * messages listener when the screen is destroyed.
 */
package valronix.ojekargo;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.firebase.client.Firebase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagingActivityTest extends AppTest {

    /**
     * The conversation lives under messages/<customerId>_D1. The seeded full_name is lower case so
     * the tests can see it title-cased on screen.
     */
    private ActivityController<MessagingActivity> chat(String customerId, String user) {
        db("drivers/D1").setValue(map("device_imei", "DEV1", "full_name", "budi santoso", "avatar", "none"));
        return Robolectric.buildActivity(MessagingActivity.class, new Intent(app, MessagingActivity.class)
                .putExtra("driver_id", "D1").putExtra("customer_id", customerId).putExtra("user", user));
    }

    /**
     * Returns the drawable resource the row's status badge was inflated from, so a row can be
     * compared against R.drawable.chat_read or chat_sent.
     */
    private static int status(View row) {
        return shadowOf(row.findViewById(R.id.chat_status).getBackground()).getCreatedFromResId();
    }

    /**
     * Of three messages, m0 is stamped one minute before this morning's 00:00 and must be left
     * out, so the list holds two rows. A customer message seen by the driver turns read, while the
     * driver's own message stays sent.
     */
    @Test
    public void driverSeesTodaysMessagesAndMarksTheCustomersAsRead() {
        Calendar today = Calendar.getInstance();
        // Builds 21:05:00 on today's date in Asia/Jakarta. clear() zeroes the seconds and
        // milliseconds, so the row's time reads exactly 21:05:00.
        Calendar at2105 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta"));
        at2105.clear();
        at2105.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 21, 5, 0);
        long t = at2105.getTimeInMillis();
        // Only hour and minute are reset, so today keeps the current seconds. Subtracting 60000
        // still lands in the previous day.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        db("messages/C1_D1/m0").setValue(map("user", "Customer", "message", "Kemarin", "timestamp", today.getTimeInMillis() - 60000));
        db("messages/C1_D1/m1").setValue(map("user", "Customer", "message", "Halo pak", "timestamp", t, "status", "sent", "customer_name", "Ibu Ani"));
        db("messages/C1_D1/m2").setValue(map("user", "Driver", "message", "Siap", "timestamp", t + 1000, "status", "sent"));

        ActivityController<MessagingActivity> controller = chat("C1", "Driver").setup();
        MessagingActivity activity = controller.get();
        idle();

        assertEquals("Budi Santoso", text(activity, R.id.driver_name));
        assertEquals(2, ((ListView) activity.findViewById(R.id.chat_list)).getAdapter().getCount());
        View first = row(activity, R.id.chat_list, 0);
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        day.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        assertEquals(day.format(t) + " 21:05:00", text(first, R.id.chat_date));
        // The name label and the message text together read as customer_name followed by the body.
        assertEquals("Ibu Ani Halo pak", text(first, R.id.chat_info) + " " + text(first, R.id.chat_value));
        assertEquals("read", read("messages/C1_D1/m1/status"));
        assertEquals("sent", read("messages/C1_D1/m2/status"));
        assertEquals(R.drawable.chat_read, status(row(activity, R.id.chat_list, 0)));
        assertEquals(R.drawable.chat_sent, status(row(activity, R.id.chat_list, 1)));
        // The screen records chat_window as active while resumed and inactive once paused. The
        // push handler posts no chat notification while it is active.
        assertEquals("active", prefs().getString("chat_window", null));

        controller.pause();
        assertEquals("inactive", prefs().getString("chat_window", null));
        controller.stop().destroy();
        // No listener may remain on the conversation path after destroy.
        assertEquals(0, Firebase.listeners("messages/C1_D1"));
    }

    /**
     * On opening, the customer side turns the driver's OTW message read. A send clears the field,
     * pushes a message whose customer_name is built from title and nickname ("Ibu" + "Ani"), and
     * files an unread driver notification titled with the customer id. The driver's reply carries
     * the driver's title-cased name and notifies the customer, titled D1.
     */
    @Test
    public void eachSenderStoresTheMessageAndNotifiesTheOtherSide() {
        db("customers/" + IMEI).setValue(map("nickname", "Ani", "title", "Ibu"));
        String first = db("messages/" + IMEI + "_D1").push().getKey();
        db("messages/" + IMEI + "_D1/" + first).setValue(map("user", "Driver", "message", "OTW",
                "timestamp", System.currentTimeMillis(), "status", "sent"));

        MessagingActivity customer = chat(IMEI, "Customer").setup().get();
        idle();
        assertEquals("read", read("messages/" + IMEI + "_D1/" + first + "/status"));
        EditText field = (EditText) customer.findViewById(R.id.chat_text);
        field.setText("Di mana?");
        customer.findViewById(R.id.buttonSend).performClick();
        idle();

        assertEquals("", field.getText().toString());
        Map<String, Object> sent = last("messages/" + IMEI + "_D1");
        // The timestamp is checked for type only and then copied into the expected map, because
        // its value depends on the clock.
        assertTrue(sent.get("timestamp") instanceof Long);
        assertEquals(map("user", "Customer", "message", "Di mana?", "status", "sent", "customer_name", "Ibu Ani",
                "timestamp", sent.get("timestamp")), sent);
        assertEquals(map("activity", "MessagingActivity", "title", IMEI, "message", "Ada pesan dari customer", "status", "unread"),
                last("driver_notifications/D1"));

        // loggedIn("D1") makes this device the conversation's driver before the second screen
        // opens.
        loggedIn("D1");
        MessagingActivity driver = chat(IMEI, "Driver").setup().get();
        idle();
        ((EditText) driver.findViewById(R.id.chat_text)).setText("Di depan");
        driver.findViewById(R.id.buttonSend).performClick();
        idle();

        assertEquals("Budi Santoso", last("messages/" + IMEI + "_D1").get("customer_name"));
        assertEquals(map("activity", "MessagingActivity", "title", "D1", "message", "Ada pesan dari driver", "status", "unread"),
                last("customer_notifications/" + IMEI));
    }

    /**
     * Walks the children of path and returns the one seen last; the tests rely on that being the
     * newest pushed child. An empty node gives null, and a missing one throws.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> last(String path) {
        Map<String, Object> last = null;
        for (Object child : ((Map<String, Object>) read(path)).values()) {
            last = (Map<String, Object>) child;
        }
        return last;
    }

    /**
     * One case lacks the user extra and the other has an empty customer id. Either one shows the
     * network toast and finishes right after create.
     */
    @Test
    public void missingOrEmptyExtrasCloseTheChat() {
        for (String[] extras : new String[][]{{"C1", null}, {"", "Driver"}}) {
            // Reset so that toast() reports this round's toast and not the previous round's.
            ShadowToast.reset();
            MessagingActivity activity = chat(extras[0], extras[1]).create().get();
            assertEquals("Jaringan bermasalah, silahkan coba beberapa saat lagi", toast());
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * full_name is removed after chat seeded it but before setup. The screen must still attach
     * exactly one listener to the conversation.
     */
    @Test
    public void aDriverWithoutNameStillOpensTheChat() {
        ActivityController<MessagingActivity> controller = chat("C1", "Customer");
        db("drivers/D1/full_name").removeValue();
        controller.setup();
        idle();
        assertEquals(1, Firebase.listeners("messages/C1_D1"));
    }
}
