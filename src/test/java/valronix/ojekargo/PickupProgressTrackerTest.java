/*
 * Runs the location tracking services against a seeded request for driver 123, feeding GPS
 * readings through the shadow location manager after moving the clock forward. start seeds status
 * accepted before starting the pickup tracker with the start-foreground action, so the service
 * sees the request it follows. The cases check which readings get written to last_lat and
 * last_lng, that a status change or a stop action ends the service, and that a stopped service
 * leaves no location or database listeners behind.
 */
package valronix.ojekargo;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.firebase.client.Firebase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app reads System.currentTimeMillis, which follows SystemClock only in instrumented classes. */
@Config(instrumentedPackages = "valronix.ojekargo")
public class PickupProgressTrackerTest extends AppTest {

    private Intent trackerIntent(Class<?> service, String action) {
        return new Intent(app, service).putExtra("driver_id", "123").setAction(action);
    }

    /**
     * The clock moves first, so consecutive calls are spaced by exactly the given seconds and each
     * reading is stamped with the advanced time. Longitude is always 106.8.
     */
    private void fixAfter(int seconds, double lat, float accuracy) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(106.8);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private ServiceController<PickupProgressTracker> start() {
        db("drivers/123/request").setValue(map("status", "accepted"));
        ServiceController<PickupProgressTracker> controller = Robolectric.buildService(PickupProgressTracker.class,
                trackerIntent(PickupProgressTracker.class, "com.valronix.ojekargo.action.startforeground"))
                .create().startCommand(0, 1);
        idle();
        return controller;
    }

    @Test
    public void writesFixesWhileAcceptedAndStopsOnAnotherStatus() {
        ShadowService service = shadowOf(start().get());
        assertNotNull(service.getLastForegroundNotification());

        fixAfter(11, -6.2, 20);
        assertEquals("-6.2", read("drivers/123/last_lat"));
        assertEquals("106.8", read("drivers/123/last_lng"));

        db("drivers/123/request/status").setValue("started");
        idle();
        assertTrue(service.isStoppedBySelf());
        assertTrue(service.isForegroundStopped());
    }

    @Test
    public void writesOnlyAccurateFixesAtMostEveryTenSeconds() {
        start();

        fixAfter(5, -6.1, 20);
        assertNull(read("drivers/123/last_lat"));
        fixAfter(6, -6.2, 150);
        assertNull(read("drivers/123/last_lat"));
        fixAfter(5, -6.3, 100);
        assertEquals("-6.3", read("drivers/123/last_lat"));
        fixAfter(5, -6.4, 20);
        assertEquals("-6.3", read("drivers/123/last_lat"));
        fixAfter(6, -6.5, 20);
        assertEquals("-6.5", read("drivers/123/last_lat"));
    }

    @Test
    public void argoTrackerWritesFixesWhileStartedAndStopsAfter() {
        db("drivers/123/request").setValue(map("status", "started", "tracking_id", "T1"));
        ShadowService service = shadowOf(Robolectric.buildService(ArgoTrackerService.class,
                trackerIntent(ArgoTrackerService.class, "com.valronix.ojekargo.action.startforeground"))
                .create().startCommand(0, 1).get());
        idle();

        fixAfter(11, -6.2, 20);
        assertEquals("-6.2", read("drivers/123/last_lat"));
        assertEquals("106.8", read("drivers/123/last_lng"));

        db("drivers/123/request/status").setValue("finished");
        idle();
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void stoppedTrackerLetsGoOfTheRequestAndTheGps() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ServiceController<PickupProgressTracker> controller = start();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        db("drivers/123/request/status").setValue("started");
        idle();
        controller.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        controller = start();
        controller.withIntent(trackerIntent(PickupProgressTracker.class,
                "com.valronix.ojekargo.action.stopforeground")).startCommand(0, 2).destroy();
        assertEquals(0, Firebase.listeners("drivers/123/request"));

        // onStartCommand is called with a null intent, as the system delivers when it restarts a
        // service without redelivering its intent.
        PickupProgressTracker restarted = Robolectric.buildService(PickupProgressTracker.class).create().get();
        restarted.onStartCommand(null, 0, 3);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void stopActionStopsTrackingAndWriting() {
        ServiceController<PickupProgressTracker> controller = start();
        controller.withIntent(trackerIntent(PickupProgressTracker.class,
                "com.valronix.ojekargo.action.stopforeground")).startCommand(0, 2);
        idle();

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        fixAfter(11, -6.2, 20);
        assertNull(read("drivers/123/last_lat"));
    }
}
