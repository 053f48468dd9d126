/*
 * Exercises the driver profile screen for the logged-in driver d1. driver() seeds the record and
 * the billing config, open() builds the activity and idles so database callbacks fill the views,
 * and the tests compare the rendered text. Covered are value formatting, status labels that follow
 * live record changes, the monthly reservation count, same-day suspensions, location sync gated by
 * the fix, and the notification and info buttons. The controller is kept so a test can drive
 * pause, stop and destroy, then check that no listener remains on drivers/d1.
 */
package valronix.ojekargo;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DriverProfileActivityTest extends AppTest {

    /**
     * Set by open() and kept so a test can move the lifecycle forward after opening.
     */
    ActivityController<DriverProfileActivity> controller;

    DriverProfileActivity open() {
        controller = Robolectric.buildActivity(DriverProfileActivity.class).setup();
        idle();
        return controller.get();
    }

    void driver(String active) {
        loggedIn("d1");
        // The instant is built from a wall-clock time in Asia/Jakarta, and the screen is expected
        // to show that same wall time.
        long registered = LocalDateTime.of(2024, 4, 3, 21, 5, 7).atZone(ZoneId.of("Asia/Jakarta")).toInstant().toEpochMilli();
        // active is stored as a string; the tests use true, suspended and false.
        db("drivers/d1").setValue(map("full_name", "budi santoso", "device_imei", IMEI, "register_date", registered,
                "active", active, "income", 1500000L, "fee", 50000L, "deposit", 250000L, "info", "Siap antar"));
        // The fee view shows this config value, not the driver's own fee field: 75000 appears as
        // Rp 75.000, while the stored 50000 is never displayed.
        db("config/billing_amount").setValue(75000L);
    }

    static String text(DriverProfileActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheDriverRecord() {
        driver("true");
        db("gcm/" + IMEI).setValue(map("token", "t1"));

        DriverProfileActivity a = open();

        // The stored lower-case name is shown title-cased. Money uses dots as thousand separators,
        // so 1500000 becomes Rp 1.500.000.
        assertEquals("Budi Santoso", text(a, R.id.driver_name));
        assertEquals("AKTIF", text(a, R.id.driver_status));
        assertEquals("03-04-2024 21:05:07", text(a, R.id.register_date));
        assertEquals("Rp 1.500.000", text(a, R.id.income));
        assertEquals("Rp 250.000", text(a, R.id.deposit));
        assertEquals("Rp 75.000", text(a, R.id.fee));
        assertEquals("Siap antar", text(a, R.id.driver_info));
        // With a gcm token stored under this IMEI, the notification label reads active. The next
        // test stores none and sees the inactive label.
        assertEquals("(AKTIF)", text(a, R.id.driver_notification));

        // Pausing alone makes the screen finish itself. After destroy, no listener is left on the
        // driver record.
        controller.pause();
        assertTrue(a.isFinishing());
        controller.stop().destroy();
        assertEquals(0, Firebase.listeners("drivers/d1"));
    }

    @Test
    public void statusAndNotificationStateFollowTheRecord() {
        driver("suspended");
        DriverProfileActivity a = open();
        assertEquals("DI SUSPENSI", text(a, R.id.driver_status));
        assertEquals("(TIDAK AKTIF)", text(a, R.id.driver_notification));

        // Only the child field is written. The open screen picks up the change through its
        // listener without being reopened.
        db("drivers/d1/active").setValue("false");
        idle();
        assertEquals("TIDAK AKTIF", text(a, R.id.driver_status));
    }

    @Test
    public void monthRecordsTodaysSuspensionsAndLocation() {
        driver("true");
        Calendar now = Calendar.getInstance();
        // The month key is the year followed by the unpadded one-based month, so month 3 appends
        // 3, not 03. The two entries hold 1 and 0, and the text reports 1 of 2.
        db("driver_rsv_records/d1/" + now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) + 1)).setValue(map("r1", 1L, "r2", 0L));
        Calendar evening = Calendar.getInstance();
        evening.set(Calendar.HOUR_OF_DAY, 21);
        evening.set(Calendar.MINUTE, 5);
        evening.set(Calendar.SECOND, 7);
        Calendar yesterday = (Calendar) evening.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // s0 falls on the previous day and must not be listed. The box ends with 3 children,
        // starting with s1's time and then its reason.
        db("driver_suspend/d1").setValue(map(
                "s1", map("time", evening.getTimeInMillis(), "reason", "Menolak order"),
                "s0", map("time", yesterday.getTimeInMillis(), "reason", "Lama")));
        new GeoFire(db("driver_geolocations")).setLocation("d1", new GeoLocation(-6.2, 106.8));

        DriverProfileActivity a = open();

        assertEquals("Mendaftar sebanyak 1 kali dari total 2 reservasi", text(a, R.id.reservations));
        LinearLayout box = (LinearLayout) a.findViewById(R.id.box_suspensions);
        assertEquals(3, box.getChildCount());
        // Time parts are unpadded, so 21:05:07 is shown as 21:5:7. The month is one-based.
        assertEquals(evening.get(Calendar.DAY_OF_MONTH) + "/" + (evening.get(Calendar.MONTH) + 1) + "/" + evening.get(Calendar.YEAR) + " 21:5:7",
                ((TextView) box.getChildAt(0)).getText().toString());
        assertEquals("Menolak order", ((TextView) box.getChildAt(1)).getText().toString());
        assertEquals(1, a.googleMap.markers.size());
        assertEquals(-6.2, a.googleMap.markers.get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void syncWritesTheFixOnlyWhenAccurate() {
        driver("true");
        DriverProfileActivity a = open();

        // With 61, the sync click only shows a wait message and writes nothing. With 60, the point
        // is written both to GeoFire and to last_lat and last_lng.
        position(-6.2001, 106.8002, 61);
        a.findViewById(R.id.buttonSync).performClick();
        idle();
        assertTrue(toast().startsWith("Tunggu sebentar"));
        assertEquals(null, read("driver_geolocations/d1"));

        position(-6.2001, 106.8002, 60);
        a.findViewById(R.id.buttonSync).performClick();
        idle();
        assertEquals("Lokasi telah sinkron", toast());
        // GeoFire keeps the point as a list under l, with latitude first.
        assertEquals(Arrays.asList(-6.2001, 106.8002), read("driver_geolocations/d1/l"));
        assertEquals(-6.2001, read("drivers/d1/last_lat"));
        assertEquals(106.8002, read("drivers/d1/last_lng"));
    }

    @Test
    public void notificationButtonsAndInfoUpdate() {
        // The registration task queued below runs only at the runAll call.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        loggedIn("d1");
        db("config/billing_amount").setValue(75000L);
        DriverProfileActivity a = open();
        // Before the driver record is written, the register button answers only with the busy
        // message.
        a.findViewById(R.id.buttonRegisterGCM).performClick();
        assertTrue(toast().startsWith("Sedang sibuk"));

        driver("true");
        idle();
        a.findViewById(R.id.buttonTestGCM).performClick();
        assertEquals("Notifikasi telah dikirim. Silahkan cek.", toast());

        // Once runAll lets the task finish, registration ends in the error dialog and stores the
        // string false under notification_ready in preferences.
        a.findViewById(R.id.buttonRegisterGCM).performClick();
        background.runAll();
        idle();
        assertEquals("false", prefs().getString("notification_ready", null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notifikasi error", shadowOf(dialog).getTitle().toString());

        ((EditText) a.findViewById(R.id.driver_info)).setText("Siap\nantar\r\n");
        // Both \n and \r\n line breaks are stripped from the info text before it is saved.
        a.findViewById(R.id.buttonUpdateStatus).performClick();
        idle();
        assertEquals("Siapantar", read("drivers/d1/info"));
    }
}
