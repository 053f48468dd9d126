/*
 * Checks starting a trip for a passenger who did not use the app. The first test logs in a driver
 * with a GPS fix and a minimum order, and opens the on-demand screen from home. After filling in
 * the address and info it presses start. It checks the request, transaction, public tracking entry
 * and tracker service that this writes, then returns home and follows the trip screen. The second
 * test checks that with no stored driver nothing is written and the screen stays open.
 */
package valronix.ojekargo;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArgoOndemandActivityTest extends AppTest {

    /**
     * Fills the two text fields that the start button reads.
     */
    private static void fillIn(ArgoOndemandActivity activity) {
        ((EditText) activity.findViewById(R.id.editCustomerAddress)).setText("Pasar Minggu");
        ((EditText) activity.findViewById(R.id.editCustomerInfo)).setText("Ke Kemang");
    }

    @Test
    public void onDemandTripFromHomeStartsTheTrip() {
        loggedIn("123");
        position(-6.25, 106.84, 10);
        // The minimum order becomes the trip's starting fare, checked below as total_fare 8000.
        db("config/minimum_order").setValue(8000);
        ActivityController<NgojekActivity> home = Robolectric.buildActivity(NgojekActivity.class).setup();
        idle();
        home.get().findViewById(R.id.btnArgoOnDemand).performClick();
        Intent open = nextStarted();
        // Home is paused while the on-demand screen runs and resumed later, as it would be when
        // the user returns to it.
        home.pause();

        ArgoOndemandActivity activity = Robolectric.buildActivity(ArgoOndemandActivity.class, open).setup().get();
        fillIn(activity);
        activity.findViewById(R.id.buttonStartArgo).performClick();
        idle();

        assertTrue(activity.isFinishing());
        Map<?, ?> request = (Map<?, ?>) read("drivers/123/request");
        assertEquals("people", request.get("call_type"));
        // A manual trip has no customer, so customer_id is empty and customer_type is manual.
        assertEquals("", request.get("customer_id"));
        assertEquals("manual", request.get("customer_type"));
        assertEquals("started", request.get("status"));
        assertEquals("Pasar Minggu", request.get("customer_address"));
        assertEquals("Ke Kemang", request.get("customer_info"));
        // Coordinates come from the last GPS fix and are stored as strings.
        assertEquals("-6.25", request.get("customer_lat"));
        assertEquals("106.84", request.get("customer_lng"));
        assertTrue(request.get("request_time") instanceof Long);
        // The tracking id is generated, so it is read back and used to build the other paths.
        String trackingId = (String) request.get("tracking_id");
        assertEquals(map("lat", "-6.25", "lng", "106.84"), read("driver_transactions/123/" + trackingId + "/start"));
        assertTrue(read("driver_transactions/123/" + trackingId + "/finish/time_stamp") instanceof Long);
        // Every detail starts at zero except the fare, which is the minimum order, and all values
        // are strings.
        assertEquals(map("duration", "0", "distance_in_km", "0", "distance_in_meter", "0", "driver_id", "123",
                "driver_name", "Budi Santoso", "customer_id", "", "total_fare", "8000"),
                read("driver_transactions/123/" + trackingId + "/details"));
        assertEquals(map("driver_id", "123", "customer_id", ""), read("public_tracking/" + trackingId));

        Intent tracker = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, ArgoTrackerService.class), tracker.getComponent());
        assertEquals("com.valronix.ojekargo.action.startforeground", tracker.getAction());
        assertEquals("123", tracker.getStringExtra("driver_id"));

        // After home resumes, exactly one more activity start is queued, the trip screen; the null
        // that follows rules out a second one.
        home.resume();
        idle();
        Intent trip = nextStarted(ArgoStartedActivity.class);
        assertNull(nextStarted());
        ArgoStartedActivity started = Robolectric.buildActivity(ArgoStartedActivity.class, trip).setup().get();
        idle();
        assertEquals("Rp 8.000", text(started, R.id.textTotalFare));
        // The new trip shows the minimum order as Rp 8.000 and a distance of 0.
        assertEquals("0", text(started, R.id.textTotalDistance));
    }

    @Test
    public void withoutADriverNothingIsWritten() {
        ArgoOndemandActivity activity = Robolectric.buildActivity(ArgoOndemandActivity.class).setup().get();
        fillIn(activity);
        activity.findViewById(R.id.buttonStartArgo).performClick();
        idle();

        assertEquals("Data driver tidak ditemukan, silahkan login terlebih dahulu", toast());
        // Reading the whole drivers node returns null, so no request was written anywhere under
        // it.
        assertNull(read("drivers"));
        assertFalse(activity.isFinishing());
    }
}
