/*
 * Checks the screen for a request the driver has accepted but not yet started. Before each test,
 * driver 123 is logged in, an initialized request from customer c1 is seeded and the activity is
 * opened. Each test then changes the request in the database or presses a button, and checks what
 * was started or written. Status started must launch the tracker service and the trip screen.
 * Canceled must return home and detach the listener. A report must record the customer and reject
 * the request.
 */
package valronix.ojekargo;

import android.content.Intent;

import com.firebase.client.Firebase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArgoInitializedActivityTest extends AppTest {

    private ArgoInitializedActivity activity;

    @Before
    public void acceptedRequest() {
        loggedIn("123");
        db("drivers/123/request").setValue(map("status", "initialized", "customer_id", "c1"));
        db("customers/c1").setValue(map("nickname", "Andi", "current_request", "123"));
        activity = Robolectric.buildActivity(ArgoInitializedActivity.class).setup().get();
        // idle() delivers the first read of the request, so the screen knows the customer before
        // any button is pressed.
        idle();
    }

    @Test
    public void chatThenStartedRequestStartsTheTrackerAndTheTrip() {
        activity.findViewById(R.id.button_chat).performClick();
        Intent chat = nextStarted();
        assertEquals(MessagingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("123", chat.getStringExtra("driver_id"));
        assertEquals("c1", chat.getStringExtra("customer_id"));
        // The chat is opened for this driver and customer, with Driver as the user role.
        assertEquals("Driver", chat.getStringExtra("user"));

        // updateChildren keeps customer_id while adding status started and a tracking id; that
        // status change is what triggers the tracker and the trip screen.
        db("drivers/123/request").updateChildren(map("status", "started", "tracking_id", "T1"));
        idle();

        Intent tracker = shadowOf(app).getNextStartedService();
        assertEquals(ArgoTrackerService.class.getName(), tracker.getComponent().getClassName());
        assertEquals("123", tracker.getStringExtra("driver_id"));
        // The tracker is started with the foreground action, not a plain start.
        assertEquals("com.valronix.ojekargo.action.startforeground", tracker.getAction());
        assertEquals(ArgoStartedActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void canceledRequestGoesHome() {
        db("drivers/123/request/status").setValue("canceled");
        idle();

        assertEquals(NgojekActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void canceledRequestIsLetGoAndChatBeforeTheRequestLoadsAsksToRetry() {
        db("drivers/123/request/status").setValue("canceled");
        idle();
        // After a cancel, no listener may remain on the request path.
        assertEquals(0, Firebase.listeners("drivers/123/request"));

        // the request never arrives
        Firebase.deny("drivers/123/request");
        // This second activity opens after the deny, so its chat button is pressed before any
        // request data exists and must ask to retry.
        Robolectric.buildActivity(ArgoInitializedActivity.class).setup().get().findViewById(R.id.button_chat).performClick();
        assertEquals("Coba lagi beberapa saat", toast());
    }

    @Test
    public void reportRecordsTheCustomerAndRejectsTheRequest() {
        activity.findViewById(R.id.buttonReport).performClick();
        idle();

        Map<?, ?> reports = (Map<?, ?>) read("customer_reports/c1");
        // The report's key is generated, so the test takes the first and only value under
        // customer_reports/c1.
        assertEquals("123", ((Map<?, ?>) reports.values().iterator().next()).get("driver_id"));
        assertEquals("rejected", read("drivers/123/request/status"));
        // Rejecting also clears the customer's current_request to an empty string.
        assertEquals("", read("customers/c1/current_request"));
        assertTrue(activity.isFinishing());
    }
}
