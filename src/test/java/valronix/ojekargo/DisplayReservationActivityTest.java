/*
 * Checks the reservation map screen against a seeded database. Setup stores two reservation points
 * through GeoFire; each test then sets a device fix, opens the activity and drains background work
 * so location polling can run. AsyncTask work is routed to a paused executor, so nothing queued in
 * the background runs until accuracyPoll calls runAll. The tests check the markers, the 5000
 * circle and where a marker click leads.
 */
package valronix.ojekargo;

import android.content.Intent;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DisplayReservationActivityTest extends AppTest {

    /**
     * Holds queued AsyncTask work until runAll is called. Setup and accuracyPoll both use it.
     */
    PausedExecutorService background = new PausedExecutorService();

    @Before
    public void reservations() {
        // Installed before any activity is built, so tasks the screen starts while being created
        // land in the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        GeoFire geo = new GeoFire(db("reservation_coordinates"));
        // rsv1 lies about 1.5 km from the test fix at -6.2000, 106.8000. rsvFar lies 0.1 degree of
        // latitude south, about 11 km away, which is outside the 5000 metre circle, so only one
        // marker appears.
        geo.setLocation("rsv1", new GeoLocation(-6.2100, 106.8100));
        geo.setLocation("rsvFar", new GeoLocation(-6.3000, 106.8000));
        // Lets the GeoFire writes settle before a test opens the screen.
        idle();
    }

    DisplayReservationActivity open() {
        DisplayReservationActivity activity = Robolectric.buildActivity(DisplayReservationActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs the queued background tasks first and then idles the main looper. Results the tasks
     * post only reach the screen after that idle.
     */
    void accuracyPoll() {
        background.runAll();
        idle();
    }

    @Test
    public void nearbyOpenReservationOpensItsDetails() {
        position(-6.2000, 106.8000, 20);
        db("reservations/rsv1").setValue(map("status", "open"));
        GoogleMap map = open().googleMap;
        accuracyPoll();

        assertEquals(1, map.markers.size());
        assertEquals("rsv1", map.markers.get(0).getSnippet());
        assertEquals(5000, map.circles.get(0).radius, 0);

        // Calls the captured click listener directly, which is the same path a tap on the marker
        // takes.
        map.markerClickListener.onMarkerClick(map.markers.get(0));
        idle();
        Intent details = nextStarted();
        assertEquals(ReservationDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("rsv1", details.getStringExtra("rsv_id"));
    }

    @Test
    public void reservationsWaitForAGoodFix() {
        // A third argument of 61 gives no marker and no circle, while 60 on the same coordinates
        // gives one marker. The cut-off therefore lies between those two values.
        position(-6.2000, 106.8000, 61);
        GoogleMap map = open().googleMap;
        accuracyPoll();
        assertTrue(map.markers.isEmpty() && map.circles.isEmpty());

        position(-6.2000, 106.8000, 60);
        accuracyPoll();
        assertEquals(1, map.markers.size());
    }

    @Test
    public void closedOrMissingReservationLosesItsMarker() {
        // rsv2 has a coordinate but no reservations record, while rsv1 is stored as closed. Both
        // are in range, so both get markers.
        new GeoFire(db("reservation_coordinates")).setLocation("rsv2", new GeoLocation(-6.1950, 106.7950));
        db("reservations/rsv1").setValue(map("status", "closed"));
        position(-6.2000, 106.8000, 20);
        GoogleMap map = open().googleMap;
        accuracyPoll();
        assertEquals(2, map.markers.size());

        String[] toasts = new String[2];
        // Marker order is not fixed. Each click takes whatever marker is first and files its toast
        // by key. The list shrinking after each click is what moves index 0 on to the other
        // marker.
        for (int i = 0; i < 2; i++) {
            String key = map.markers.get(0).getSnippet();
            map.markerClickListener.onMarkerClick(map.markers.get(0));
            idle();
            toasts[key.equals("rsv1") ? 0 : 1] = toast();
        }
        assertEquals("Reservasi sudah ditutup", toasts[0]);
        assertEquals("Reservasi tidak ditemukan", toasts[1]);
        assertTrue(map.markers.isEmpty());
        assertNull(nextStarted());
    }

    @Test
    public void refreshRestartsTheScreen() {
        DisplayReservationActivity activity = open();
        // Refresh finishes this activity and starts a new instance of the same activity rather
        // than reloading in place.
        activity.findViewById(R.id.buttonRefresh).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(DisplayReservationActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
