/*
 * Checks the home screen for a logged-in driver: its two buttons start their screens, and changing
 * drivers/123/request to status started opens the running trip. assertOpened pops the next started
 * intent, so each call consumes one launch. A following nextStarted that returns null proves no
 * second launch happened.
 */
package valronix.ojekargo;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NgojekActivityTest extends AppTest {

    private void assertOpened(Class<?> activity) {
        Intent intent = nextStarted();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void buttonsOpenTheirScreensAndAStartedRequestOpensTheTrip() {
        loggedIn("123");
        NgojekActivity activity = Robolectric.buildActivity(NgojekActivity.class).setup().get();
        idle();

        activity.findViewById(R.id.btnArgoOnDemand).performClick();
        assertOpened(ArgoOndemandActivity.class);
        activity.findViewById(R.id.btnCheckReservations).performClick();
        assertOpened(DisplayReservationActivity.class);

        // An accepted request on its own must not open anything.
        db("drivers/123/request").setValue(map("status", "accepted", "customer_id", "c1"));
        idle();
        assertNull(nextStarted());

        db("drivers/123/request/status").setValue("started");
        idle();
        assertOpened(ArgoStartedActivity.class);
        assertNull(nextStarted());
    }

    /**
     * Three pause/resume cycles must not stack listeners: a single started status still yields
     * exactly one trip launch.
     */
    @Test
    public void afterSeveralPauseResumeCyclesAStartedRequestOpensTheTripOnce() {
        loggedIn("123");
        ActivityController<NgojekActivity> controller = Robolectric.buildActivity(NgojekActivity.class).setup();
        for (int i = 0; i < 3; i++) {
            controller.pause().resume();
        }
        idle();

        db("drivers/123/request").setValue(map("status", "started"));
        idle();

        assertOpened(ArgoStartedActivity.class);
        assertNull(nextStarted());
    }
}
