/*
 * Drives the periodic location task. alarmFires starts the DriverTracker service, checks that it
 * scheduled exactly one repeating alarm aimed at LocationAlarmReceiver, and delivers that alarm's
 * intent by hand. The tests then check the receiver's effects for the logged-in driver d1. An
 * active driver's fix goes to last_lat, last_lng and GeoFire; an inactive driver is dropped from
 * GeoFire; a deleted driver is also logged out of preferences; a last_seen older than a day raises
 * a notification.
 */
package valronix.ojekargo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationAlarmReceiverTest extends AppTest {

    void alarmFires() {
        Robolectric.buildService(DriverTracker.class, new Intent(app, DriverTracker.class)).create().startCommand(0, 1);
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // There must be exactly one alarm, and a positive interval marks it as repeating.
        assertEquals(1, alarms.size());
        assertTrue(alarms.get(0).getIntervalMs() > 0);
        Intent intent = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(LocationAlarmReceiver.class.getName(), intent.getComponent().getClassName());
        // The saved intent is replayed into a new receiver, because the shadowed alarm does not
        // fire by itself.
        new LocationAlarmReceiver().onReceive(app, intent);
        idle();
    }

    void located(String driverId) {
        // Puts the driver in GeoFire beforehand, so a test can see the receiver remove the entry.
        new GeoFire(db("driver_geolocations")).setLocation(driverId, new GeoLocation(-6.1, 106.7));
    }

    @Test
    public void alarmPushesAnActiveDriversLastLocation() {
        loggedIn("d1");
        db("drivers/d1").setValue(map("full_name", "budi", "active", "true"));
        position(-6.2001, 106.8002, 20);

        alarmFires();

        assertEquals(-6.2001, read("drivers/d1/last_lat"));
        assertEquals(106.8002, read("drivers/d1/last_lng"));
        assertEquals(Arrays.asList(-6.2001, 106.8002), read("driver_geolocations/d1/l"));
    }

    @Test
    public void inactiveOrDeletedDriverLeavesTheSearch() {
        loggedIn("d1");
        db("drivers/d1").setValue(map("full_name", "budi", "active", "false"));
        located("d1");
        position(-6.2001, 106.8002, 20);
        alarmFires();
        assertNull(read("driver_geolocations/d1"));
        // An inactive driver only loses the GeoFire entry and stays logged in.
        assertEquals("d1", prefs().getString("driver_id", null));

        db("drivers/d1").removeValue();
        located("d1");
        // This second run uses a bare intent, since the alarm was already checked. With the record
        // gone, the login keys are cleared as well.
        new LocationAlarmReceiver().onReceive(app, new Intent(app, LocationAlarmReceiver.class));
        idle();
        assertNull(read("driver_geolocations/d1"));
        assertNull(prefs().getString("driver_id", null));
        assertNull(prefs().getString("driver_full_name", null));
    }

    @Test
    public void alarmWithoutAFixStillDisconnectsItsClient() {
        loggedIn("d1");
        db("drivers/d1").setValue(map("full_name", "budi", "active", "true"));
        // No position() call, so the receiver gets no fix. It must still leave its Google API
        // client disconnected, which is read through the client's connected field.
        LocationAlarmReceiver receiver = new LocationAlarmReceiver();
        receiver.onReceive(app, new Intent(app, LocationAlarmReceiver.class));
        idle();

        assertNull(read("drivers/d1/last_lat"));
        assertFalse((Boolean) ReflectionHelpers.getField(receiver.mGoogleApiClient, "connected"));
    }

    @Test
    public void driverUnseenForADayIsWarned() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long now = System.currentTimeMillis();
        loggedIn("d1");
        // 23 hours back raises nothing, while 25 hours back raises the warning, so the limit falls
        // within that two-hour window.
        db("drivers/d1").setValue(map("full_name", "budi", "active", "true", "last_seen", now - 23 * 3600000L));
        alarmFires();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        db("drivers/d1/last_seen").setValue(now - 25 * 3600000L);
        new LocationAlarmReceiver().onReceive(app, new Intent(app, LocationAlarmReceiver.class));
        idle();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Terdeteksi tidak aktif", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
