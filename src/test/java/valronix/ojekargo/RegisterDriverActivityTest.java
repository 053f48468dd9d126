/*
 * Fills in the driver sign-up form with five camera photos and checks what happens on submit.
 * cameraAndForm makes a camera app resolvable for the capture intent, installs MediaScanner as the
 * media store provider, and opens the form. takePhoto presses a photo button, writes a JPEG to the
 * file the scanner mapped for the capture's output uri, and returns the result. fill types the six
 * text fields. A complete form starts the upload screen with every value, while incomplete data, a
 * KTP number already in the database, a refused read, or no IMEI is refused.
 */
package valronix.ojekargo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.firebase.client.Firebase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterDriverActivityTest extends AppTest {

    /**
     * The order matches the avatar, ktp, sim, stnk and kk extras checked in the complete-form
     * test.
     */
    static final int[] PHOTOS = {R.id.button_selfie, R.id.button_ktp, R.id.button_sim, R.id.button_stnk, R.id.button_kk};

    RegisterDriverActivity activity;
    MediaScanner scanner;

    @Before
    public void cameraAndForm() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Without a resolvable camera activity, the capture intent would have nowhere to go.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Installing under MediaStore.AUTHORITY routes the app's media store calls to
        // MediaScanner.
        scanner = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(RegisterDriverActivity.class).setup().get();
        idle();
    }

    @Test
    public void completeFormWithFivePhotosOpensTheUploadWithEveryField() throws IOException {
        String[] paths = new String[5];
        for (int i = 0; i < 5; i++) {
            paths[i] = takePhoto(PHOTOS[i], Activity.RESULT_OK);
        }
        fill(" 3171012345678901 ", "budi SANTOSO ", " 081234567890 ", " 1234 ", " SIM-998877 ", "REF7");

        activity.findViewById(R.id.button_register_driver).performClick();
        idle();

        Intent started = nextStarted();
        assertEquals(new ComponentName(app, RegisterProgressActivity.class), started.getComponent());
        Bundle extras = started.getExtras();
        assertEquals("3171012345678901", extras.getString("driver_id"));
        assertEquals("Budi Santoso", extras.getString("full_name"));
        assertEquals("081234567890", extras.getString("phone"));
        assertEquals("1234", extras.getString("pin"));
        assertEquals("SIM-998877", extras.getString("sim_no"));
        assertEquals("REF7", extras.getString("reference_id"));
        assertEquals(ANDROID_ID, extras.getString("device_id"));
        assertEquals(IMEI, extras.getString("device_imei"));
        String[] sent = {extras.getString("avatar"), extras.getString("ktp"), extras.getString("sim"),
                extras.getString("stnk"), extras.getString("kk")};
        assertArrayEquals(paths, sent);
        assertEquals(5, new HashSet<String>(Arrays.asList(sent)).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incompleteDataOrAKnownKtpNumberIsRefused() throws IOException {
        for (int i = 0; i < 4; i++) {
            takePhoto(PHOTOS[i], Activity.RESULT_OK);
        }
        takePhoto(R.id.button_kk, Activity.RESULT_CANCELED);
        fill("3171012345678901", "Budi", "0812", "1234", "SIM1", "");
        activity.findViewById(R.id.button_register_driver).performClick();
        idle();
        assertEquals("Data belum lengkap di isi", toast());

        takePhoto(R.id.button_kk, Activity.RESULT_OK);
        fill("3171012345678901", "Budi", "", "1234", "SIM1", "");
        activity.findViewById(R.id.button_register_driver).performClick();
        idle();
        assertEquals("Data belum lengkap di isi", toast());

        db("drivers/3171012345678901").setValue(map("full_name", "Budi", "active", "false"));
        fill("3171012345678901", "Budi", "0812", "1234", "SIM1", "");
        activity.findViewById(R.id.button_register_driver).performClick();
        idle();
        assertEquals("Nomor KTP sudah terdaftar. Tunggu proses verifikasi data anda terlebih dahulu", toast());
        assertTrue(activity.findViewById(R.id.button_register_driver).isEnabled());
        assertTrue(activity.findViewById(R.id.id_driver_id).isEnabled());
        assertTrue(activity.findViewById(R.id.button_selfie).isEnabled());

        assertNull(nextStarted());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPhotoTakenAcrossRecreationIsKept() throws IOException {
        ActivityController<RegisterDriverActivity> controller = Robolectric.buildActivity(RegisterDriverActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.button_selfie).performClick();
        Intent camera = nextStarted();
        File selfie = scanner.files.get((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The file is written before recreate, as the camera would have done while the form was in
        // the background.
        Files.write(selfie.toPath(), jpeg());
        activity = controller.recreate().get();
        activity.onActivityResult(RegisterDriverActivity.REQUEST_SELFIE, Activity.RESULT_OK, null);
        for (int i = 1; i < 5; i++) {
            takePhoto(PHOTOS[i], Activity.RESULT_OK);
        }
        fill("3171012345678901", "Budi", "0812", "1234", "SIM1", "");
        activity.findViewById(R.id.button_register_driver).performClick();
        idle();
        assertEquals(selfie.getAbsolutePath(), nextStarted(RegisterProgressActivity.class).getStringExtra("avatar"));
    }

    @Test
    public void refusedReadOrNoImeiIsToldNotStuck() throws IOException {
        for (int i = 0; i < 5; i++) {
            takePhoto(PHOTOS[i], Activity.RESULT_OK);
        }
        Firebase.deny("drivers");
        fill("3171012345678901", "Budi", "0812", "1234", "SIM1", "");
        activity.findViewById(R.id.button_register_driver).performClick();
        idle();
        assertEquals("Error: Permission denied", toast());
        assertTrue(activity.findViewById(R.id.button_register_driver).isEnabled());
        assertTrue(activity.findViewById(R.id.id_driver_id).isEnabled());

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId(null);
        assertTrue(Robolectric.buildActivity(RegisterDriverActivity.class).setup().get().isFinishing());
        assertEquals("Error, device IMEI tidak ditemukan", toast());
        phone.setDeviceId(IMEI);
        phone.setReadPhoneStatePermission(false);
        assertTrue(Robolectric.buildActivity(RegisterDriverActivity.class).setup().get().isFinishing());
    }

    /**
     * Consumes the capture intent both as a for-result start and from the plain start queue, so
     * later nextStarted calls see only what the form starts afterwards.
     */
    private String takePhoto(int button, int result) throws IOException {
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertSame(camera.intent, nextStarted());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture's EXTRA_OUTPUT uri is the one MediaScanner.call handed out, so it maps back
        // to the real file.
        File output = scanner.files.get((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Only a successful capture gets JPEG bytes written.
        if (result == Activity.RESULT_OK) {
            Files.write(output.toPath(), jpeg());
        }
        shadowOf(activity).receiveResult(camera.intent, result, null);
        idle();
        // The returned path is the value the form is expected to send for that photo.
        return output.getAbsolutePath();
    }

    /**
     * Values go to the KTP, full name, phone, PIN, SIM and reference fields, in that order.
     */
    private void fill(String ktp, String name, String phone, String pin, String sim, String reference) {
        int[] ids = {R.id.id_driver_id, R.id.id_driver_full_name, R.id.id_driver_phone, R.id.id_driver_pin,
                R.id.id_driver_sim, R.id.id_reference_id};
        String[] values = {ktp, name, phone, pin, sim, reference};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        }
    }

    /** The phone's media store: Android has it scan a camera's file:// output and hands the camera a content uri for it. */
    public static class MediaScanner extends ContentProvider {
        final Map<Uri, File> files = new HashMap<Uri, File>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Numbers uris by map size plus one, so the first is .../media/1. Entries are never
            // removed, so each call hands out a new uri.
            Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
            // arg is taken as the file path the uri stands for; takePhoto looks the path up later.
            files.put(uri, new File(arg));
            Bundle out = new Bundle();
            // The uri is returned under EXTRA_STREAM in the result bundle.
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // query, getType, insert, delete and update answer null or 0, so nothing is stored
            // through them.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
