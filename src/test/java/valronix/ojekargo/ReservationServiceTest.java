/*
 * Tests the reservation broadcast service. Driver positions are stored with GeoFire under
 * driver_geolocations beside the driver records, then the service is started with the
 * startforeground action and the reservation's id and coordinates as string extras. Only a driver
 * who is close and has a record gets a driver_rsv_records entry, and the service must show a
 * foreground notification. A restart with no intent must make the service stop itself.
 */
package valronix.ojekargo;

import android.content.Intent;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReservationServiceTest extends AppTest {

    @Test
    public void nearbyRegisteredDriversAreRecordedAsNotified() {
        GeoFire geo = new GeoFire(db("driver_geolocations"));
        // From the reservation at (-6.2000, 106.8000): near is about 1.6 km away, far about 11 km,
        // and ghost about 0.8 km.
        geo.setLocation("near", new GeoLocation(-6.2100, 106.8100));
        geo.setLocation("far", new GeoLocation(-6.3000, 106.8000));
        // Ghost has a location but no drivers/ record, so it must not be recorded even though it
        // is closest.
        geo.setLocation("ghost", new GeoLocation(-6.2050, 106.8050));
        db("drivers/near").setValue(map("full_name", "budi", "device_imei", "111"));
        db("drivers/far").setValue(map("full_name", "andi", "device_imei", "222"));
        idle();

        Intent intent = new Intent(app, ReservationService.class)
                .setAction("com.valronix.ojekargo.action.startforeground")
                .putExtra("reservation_id", "rsv9")
                .putExtra("reservation_lat", "-6.2000")
                .putExtra("reservation_lng", "106.8000");
        // create() runs first, then startCommand delivers the intent with flags 0 and start id 1.
        ReservationService service = Robolectric.buildService(ReservationService.class, intent).create().startCommand(0, 1).get();
        idle();

        Calendar now = Calendar.getInstance();
        // The explicit "" makes this concatenation; adding year and month first would sum them as
        // ints.
        String period = now.get(Calendar.YEAR) + "" + (now.get(Calendar.MONTH) + 1);
        // The notified value is 0, whereas a registration from the details screen writes 1.
        assertEquals(0L, read("driver_rsv_records/near/" + period + "/rsv9"));
        assertNull(read("driver_rsv_records/far"));
        assertNull(read("driver_rsv_records/ghost"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aStickyRestartWithoutIntentStopsTheService() {
        ReservationService service = Robolectric.setupService(ReservationService.class);
        // A sticky service that the system restarts receives a null intent, and the service must
        // answer that by stopping itself.
        service.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
