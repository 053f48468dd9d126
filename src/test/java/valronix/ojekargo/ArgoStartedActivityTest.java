/*
 * Checks that the running-trip screen shows the request's tracking id and status with the trip's
 * fare and distance. The fare must update live when the transaction changes, and the screen must
 * finish once the request's status becomes finished.
 */
package valronix.ojekargo;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ArgoStartedActivityTest extends AppTest {

    private static String text(ArgoStartedActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void followsTheTripAndClosesWhenItEnds() {
        loggedIn("123");
        db("drivers/123/request").setValue(map("status", "started", "tracking_id", "T1"));
        db("driver_transactions/123/T1/details").setValue(map("total_fare", "15000", "distance_in_km", "2.5"));
        // Both the request and the transaction details are seeded before the activity is built, so
        // the first idle() fills every field.
        ArgoStartedActivity activity = Robolectric.buildActivity(ArgoStartedActivity.class).setup().get();
        idle();

        assertEquals("T1", text(activity, R.id.textTrackingID));
        assertEquals("started", text(activity, R.id.textStatus));
        assertEquals("Rp 15.000", text(activity, R.id.textTotalFare));
        assertEquals("2.5", text(activity, R.id.textTotalDistance));

        // A later write to the fare must reach the open screen, so the details are followed
        // continuously; 21500 shows as Rp 21.500.
        db("driver_transactions/123/T1/details/total_fare").setValue("21500");
        idle();
        assertEquals("Rp 21.500", text(activity, R.id.textTotalFare));
        assertFalse(activity.isFinishing());

        // Only the status change closes the screen; the fare update above left it open.
        db("drivers/123/request/status").setValue("finished");
        idle();
        assertTrue(activity.isFinishing());
    }
}
