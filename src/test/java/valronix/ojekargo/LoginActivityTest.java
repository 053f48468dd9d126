/*
 * Tests the driver login screen against seeded drivers/<KTP> records. login() fills the KTP and
 * PIN fields, sets the remember box, clicks login and idles. In these tests, success needs a GPS
 * fix, the right PIN, active true, and either the same device_id or the same stored IMEI. On
 * success the driver is saved in preferences, the location is written, DriverTracker is started
 * and the screen finishes. Each refusal shows its own toast and leaves the database, preferences
 * and service start untouched.
 */
package valronix.ojekargo;

import android.content.ComponentName;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    /**
     * A sixteen-digit id used both as the driver key and as the remembered id.
     */
    static final String KTP = "3171012345678901";

    @Test
    public void launchShowsFieldsWithTheRememberedKtpNumber() {
        // With a remembered id present, the id field is prefilled, the PIN stays empty and the box
        // is expected ticked.
        prefs().edit().putString("remember_id", "3171012345678901").commit();

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();

        assertEquals("3171012345678901", ((EditText) activity.findViewById(R.id.id_driver_id)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.id_driver_pin)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkRememberID)).isChecked());
    }

    @Test
    public void menuRegisterOpensRegistration() {
        LoginActivity activity = open();

        // The shadow calls the activity's menu handling directly, without showing a menu.
        shadowOf(activity).clickMenuItem(R.id.action_register);

        assertEquals(new ComponentName(app, RegisterDriverActivity.class), nextStarted().getComponent());
    }

    @Test
    public void goodLoginStoresTheDriverPlacesHimAndStartsTheTracker() {
        db("drivers/" + KTP).setValue(map("pin", "1234", "active", "true", "device_id", ANDROID_ID, "full_name", "Budi Santoso"));
        // The fix is set before opening, so it is available when the login button is pressed.
        position(-6.2, 106.8, 10f);
        LoginActivity activity = open();

        login(activity, KTP, "1234", true);

        assertEquals("Login sukses. Selamat datang kembali Budi Santoso", toast());
        assertEquals(KTP, prefs().getString("driver_id", null));
        assertEquals("Budi Santoso", prefs().getString("driver_full_name", null));
        assertEquals(KTP, prefs().getString("remember_id", null));
        // A login with a matching device_id also stores this phone's IMEI on the record.
        assertEquals(IMEI, read("drivers/" + KTP + "/device_imei"));
        assertEquals(Arrays.asList(-6.2, 106.8), read("driver_geolocations/" + KTP + "/l"));
        assertEquals(new ComponentName(app, DriverTracker.class), shadowOf(app).getNextStartedService().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameImeiOnANewPhoneMovesTheAccountToIt() {
        // device_id differs but device_imei equals the test IMEI, so login is accepted and
        // device_id is overwritten with this phone's id.
        db("drivers/" + KTP).setValue(map("pin", "1234", "active", "true", "device_id", "0ldphone",
                "device_imei", IMEI, "full_name", "Budi Santoso"));
        // With remember unticked, the remembered id is later replaced by an empty string rather
        // than removed.
        prefs().edit().putString("remember_id", KTP).commit();
        position(-6.25, 106.85, 10f);
        LoginActivity activity = open();

        login(activity, KTP, "1234", false);

        assertEquals(ANDROID_ID, read("drivers/" + KTP + "/device_id"));
        assertEquals(-6.25, read("drivers/" + KTP + "/last_lat"));
        assertEquals(106.85, read("drivers/" + KTP + "/last_lng"));
        // The update time is stored as a whole-number Long.
        assertTrue(read("drivers/" + KTP + "/last_location_update") instanceof Long);
        assertEquals(Arrays.asList(-6.25, 106.85), read("driver_geolocations/" + KTP + "/l"));
        assertEquals(KTP, prefs().getString("driver_id", null));
        assertEquals("", prefs().getString("remember_id", null));
        assertEquals(new ComponentName(app, DriverTracker.class), shadowOf(app).getNextStartedService().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLoginsSayWhy() {
        db("drivers/" + KTP).setValue(map("pin", "1234", "active", "true", "device_id", ANDROID_ID, "full_name", "Budi"));
        db("drivers/3171000000000002").setValue(map("pin", "1234", "active", "false", "device_id", ANDROID_ID, "full_name", "Andi"));
        db("drivers/3171000000000003").setValue(map("pin", "1234", "active", "true", "device_id", "0ther",
                "device_imei", "111111111111111", "full_name", "Candra"));
        // Opened without position(), so the first attempt fails on the missing GPS fix before any
        // field is checked.
        LoginActivity activity = open();

        login(activity, KTP, "1234", false);
        assertEquals("Tidak dapat mengambil kordinat GPS. Cek settingan atau tunggu beberapa saat sebelum mencoba login kembali", toast());

        // From here on a fix exists, so each later toast comes from the field and record checks.
        position(-6.2, 106.8, 10f);
        login(activity, "", "1234", false);
        assertEquals("Silahkan isi nomor KTP dan PIN terlebih dahulu ", toast());
        login(activity, KTP, "", false);
        assertEquals("Silahkan isi nomor KTP dan PIN terlebih dahulu ", toast());

        // After an unknown id, and after a wrong PIN, the button is enabled again so the driver
        // can retry.
        login(activity, "3171999999999999", "1234", false);
        assertEquals("Nomor KTP belum terdaftar", toast());
        assertTrue(activity.findViewById(R.id.button_login_driver).isEnabled());

        login(activity, KTP, "9999", false);
        assertEquals("PIN anda salah atau status keanggotaan anda belum aktif!", toast());
        assertTrue(activity.findViewById(R.id.button_login_driver).isEnabled());

        // An inactive account gets the same message as a wrong PIN.
        login(activity, "3171000000000002", "1234", false);
        assertEquals("PIN anda salah atau status keanggotaan anda belum aktif!", toast());

        // Both device_id and IMEI differ, so login is refused and the stored device_id is kept.
        login(activity, "3171000000000003", "1234", false);
        assertEquals("Silahkan gunakan HP anda ketika mendaftar", toast());

        assertEquals("0ther", read("drivers/3171000000000003/device_id"));
        assertNull(read("driver_geolocations"));
        assertNull(prefs().getString("driver_id", null));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void phoneWithoutImeiOrItsPermissionIsTold() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // A null IMEI and a missing phone-state permission each make the screen show the same
        // error toast and finish at once.
        phone.setDeviceId(null);
        assertTrue(open().isFinishing());
        assertEquals("Error, device IMEI tidak ditemukan", toast());

        phone.setDeviceId(IMEI);
        phone.setReadPhoneStatePermission(false);
        assertTrue(open().isFinishing());
        assertEquals("Error, device IMEI tidak ditemukan", toast());
    }

    private LoginActivity open() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The fields are set before the click, and idle() runs after it, so database callbacks finish
     * before the test reads the toast.
     */
    private void login(LoginActivity activity, String ktp, String pin, boolean remember) {
        ((EditText) activity.findViewById(R.id.id_driver_id)).setText(ktp);
        ((EditText) activity.findViewById(R.id.id_driver_pin)).setText(pin);
        ((CheckBox) activity.findViewById(R.id.checkRememberID)).setChecked(remember);
        ((Button) activity.findViewById(R.id.button_login_driver)).performClick();
        idle();
    }
}
