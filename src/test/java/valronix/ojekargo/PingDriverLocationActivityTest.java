/*
 * Opens the driver-location screen for one driver id and checks that the map follows drivers/<id>.
 * The screen places one marker at last_lat/last_lng and centres the camera there, then moves that
 * same marker when the coordinates change. It removes its database listener once closed and
 * destroyed. A missing or empty id shows a toast and finishes.
 */
package valronix.ojekargo;

import android.content.Intent;

import com.firebase.client.Firebase;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PingDriverLocationActivityTest extends AppTest {

    private Intent ping(String driverId) {
        return new Intent(app, PingDriverLocationActivity.class).putExtra("driver_id", driverId);
    }

    @Test
    public void followsTheDriversLastPositionUntilClosed() {
        db("drivers/D1").setValue(map("full_name", "budi", "last_lat", -6.2, "last_lng", 106.8));

        ActivityController<PingDriverLocationActivity> controller = Robolectric.buildActivity(PingDriverLocationActivity.class,
                ping("D1")).setup();
        PingDriverLocationActivity activity = controller.get();
        idle();
        GoogleMap map = activity.googleMap;
        assertEquals(1, map.markers.size());
        assertEquals(new LatLng(-6.2, 106.8), map.markers.get(0).getPosition());
        assertEquals(new LatLng(-6.2, 106.8), map.cameraTarget);

        // updateChildren changes only the coordinates. The marker count staying at 1 shows the
        // marker is moved, not added.
        db("drivers/D1").updateChildren(map("last_lat", -6.21, "last_lng", 106.81));
        idle();
        assertEquals(1, map.markers.size());
        assertEquals(new LatLng(-6.21, 106.81), map.markers.get(0).getPosition());

        activity.findViewById(R.id.buttonClose).performClick();
        assertTrue(activity.isFinishing());
        // The close button only finishes the activity; the lifecycle is then driven to destroy so
        // the listener count can be checked.
        controller.pause().stop().destroy();
        assertEquals(0, Firebase.listeners("drivers/D1"));
    }

    @Test
    public void aMissingOrEmptyDriverIdClosesTheScreen() {
        // null leaves the extra unset while "" sets it empty; both must close the screen.
        for (String driverId : new String[]{null, ""}) {
            ShadowToast.reset();
            PingDriverLocationActivity activity = Robolectric.buildActivity(PingDriverLocationActivity.class,
                    ping(driverId)).create().get();
            assertEquals("Driver tidak ditemukan", toast());
            assertTrue(activity.isFinishing());
        }
    }
}
