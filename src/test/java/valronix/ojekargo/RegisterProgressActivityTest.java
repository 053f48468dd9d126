/*
 * Runs the driver registration upload screen against a local RegistrationServer and checks the
 * outcome: the driver record, the photo links, the checkbox ticks, the buttons and the next screen
 * started. Before each test the server is started, its base URL is put in prefs, and AsyncTask
 * work is sent to a paused executor. Each test builds an intent of driver data and photo file
 * paths with registration(), then opens it with open(), which drains both the main looper and that
 * executor before any assertion. The tests cover a full success, a dropped connection, an
 * unreadable photo file and database writes of photo links that are refused.
 */
package valronix.ojekargo;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.CheckBox;

import com.firebase.client.Firebase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import registrationserver.RegistrationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RegisterProgressActivityTest extends AppTest {

    /**
     * Used as the driver_id extra and therefore as the key under drivers/ and driver_photos/ and
     * as the prefix of every uploaded image name.
     */
    static final String KTP = "3171012345678901";
    /**
     * The seven progress checkboxes; after a full success every one of them must be ticked.
     */
    static final int[] CHECKS = {R.id.checkPersonalData, R.id.checkAvatar, R.id.checkSelfie, R.id.checkKTP,
            R.id.checkSIM, R.id.checkSTNK, R.id.checkKK};

    RegistrationServer server;
    /**
     * Holds AsyncTask work until runAll() is called, so uploads run only inside open() and never
     * on threads of their own.
     */
    PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void serverAndUploads() throws IOException {
        // The images must land here: the success test asserts that photo links start with
        // server.baseUrl().
        server = RegistrationServer.start(0);
        // The activity takes its upload address from this preference, so it has to be set before
        // any activity is built.
        prefs().edit().putString("server_base_url", server.baseUrl()).commit();
        // Without this override, background uploads would run on real executor threads and could
        // finish after the assertions.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: a file that is no image decodes to null
    }

    @After
    public void stopServer() {
        // Shutting the executor down drops any queued task, so nothing left over runs during the
        // next test.
        server.stop();
        executor.shutdownNow();
    }

    @Test
    public void uploadsDataAndPhotosAndDoneOpensHowTo() throws IOException {
        // Both photo paths point to real JPEG files, so every upload can succeed.
        RegisterProgressActivity activity = open(registration(photo("selfie"), photo("ktp")));

        // Only register_date is stored as a Long; the other fields, active among them, are stored
        // as strings, and a new driver starts with active "false".
        Map<?, ?> driver = (Map<?, ?>) read("drivers/" + KTP);
        assertEquals("false", driver.get("active"));
        assertEquals("Budi Santoso", driver.get("full_name"));
        assertEquals("081234567890", driver.get("phone"));
        assertEquals("1234", driver.get("pin"));
        assertEquals("SIM-998877", driver.get("sim_no"));
        assertEquals("REF7", driver.get("reference_id"));
        assertEquals(ANDROID_ID, driver.get("device_id"));
        assertEquals(IMEI, driver.get("device_imei"));
        assertTrue(driver.get("register_date") instanceof Long);
        // Images are named baseUrl + "/images/" + KTP + "_" + name + ".png", for example
        // .../images/3171012345678901_selfie.png.
        String images = server.baseUrl() + "/images/" + KTP;
        // The avatar link sits on the driver record itself. The five other photos are stored under
        // driver_photos/<KTP>/photo_<name>, and the selfie file feeds both avatar and
        // photo_selfie.
        assertEquals(images + "_avatar.png", driver.get("avatar"));
        for (String photo : new String[]{"selfie", "ktp", "sim", "stnk", "kk"}) {
            assertEquals(images + "_" + photo + ".png", read("driver_photos/" + KTP + "/photo_" + photo));
        }
        // Downloads the avatar again and decodes it. This proves the server holds a real image,
        // 200 pixels wide.
        InputStream in = new URL(images + "_avatar.png").openStream();
        Bitmap avatar = BitmapFactory.decodeStream(in);
        in.close();
        assertEquals(200, avatar.getWidth());
        for (int check : CHECKS) {
            assertTrue(((CheckBox) activity.findViewById(check)).isChecked());
        }
        assertFalse(activity.findViewById(R.id.buttonRetry).isEnabled());

        activity.findViewById(R.id.buttonDone).performClick();

        assertEquals(new ComponentName(app, HowToActivity.class), nextStarted().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lostConnectionOffersRetryWithTheSameDataThenCancel() throws IOException {
        // With the server down, the personal data is still written (active reads "false") while
        // the first image upload, the avatar, fails.
        server.stop();
        Intent registration = registration(photo("selfie"), photo("ktp"));
        RegisterProgressActivity activity = open(registration);

        assertEquals("Error upload foto avatar: Koneksi terputus atau tersendat. Gunakan WIFI bila perlu", toast());
        assertEquals("false", read("drivers/" + KTP + "/active"));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkPersonalData)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkAvatar)).isChecked());
        assertFalse(activity.findViewById(R.id.buttonDone).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonCancel).isEnabled());

        // Retry deletes the partial driver record, finishes, and starts this same activity again;
        // the loop below checks that every string extra carries over unchanged.
        activity.findViewById(R.id.buttonRetry).performClick();
        idle();

        assertNull(read("drivers/" + KTP));
        assertTrue(activity.isFinishing());
        Intent retry = nextStarted();
        assertEquals(new ComponentName(app, RegisterProgressActivity.class), retry.getComponent());
        for (String key : registration.getExtras().keySet()) {
            assertEquals(registration.getStringExtra(key), retry.getStringExtra(key));
        }

        // The server is still down, so the relaunch fails again and writes the record again.
        // Cancel then removes it and shows the cancelled toast.
        RegisterProgressActivity again = open(retry);
        again.findViewById(R.id.buttonCancel).performClick();
        idle();

        assertNull(read("drivers/" + KTP));
        assertEquals("Registrasi telah dibatalkan", toast());
        assertTrue(again.isFinishing());
    }

    @Test
    public void unreadablePhotoSendsTheDriverBackToTheForm() throws IOException {
        // The KTP path names a file that was never written, so decoding it gives null.
        RegisterProgressActivity activity = open(registration(photo("selfie"), new File(app.getFilesDir(), "gone.jpg").getPath()));

        assertEquals("Error upload foto ktp: Foto hasil kamera tidak bisa di akses", toast());
        // Photos uploaded before the KTP photo, such as the selfie, remain linked until retry
        // removes them.
        assertTrue(read("driver_photos/" + KTP + "/photo_selfie") instanceof String);
        assertFalse(((CheckBox) activity.findViewById(R.id.checkKTP)).isChecked());
        assertTrue(activity.findViewById(R.id.buttonRetry).isEnabled());

        // This error leads back to RegisterDriverActivity instead of restarting the upload, and it
        // clears both the drivers and driver_photos entries.
        activity.findViewById(R.id.buttonRetry).performClick();
        idle();

        assertNull(read("drivers/" + KTP));
        assertNull(read("driver_photos/" + KTP));
        assertEquals(new ComponentName(app, RegisterDriverActivity.class), nextStarted().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLinkWritesOfferRetry() throws IOException {
        // Firebase.deny makes database writes to that path fail; here the write of the avatar link
        // is refused after the image upload.
        Firebase.deny("drivers/" + KTP + "/avatar");
        RegisterProgressActivity activity = open(registration(photo("selfie"), photo("ktp")));
        assertTrue(activity.findViewById(R.id.buttonRetry).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonCancel).isEnabled());

        Firebase.deny("driver_photos/3171000000000002/photo_selfie");
        // The later putExtra replaces driver_id, so the second run writes under a fresh key and
        // the first run's records cannot affect it.
        activity = open(registration(photo("selfie"), photo("ktp")).putExtra("driver_id", "3171000000000002"));
        assertTrue(activity.findViewById(R.id.buttonRetry).isEnabled());
    }

    private RegisterProgressActivity open(Intent intent) {
        RegisterProgressActivity activity = Robolectric.buildActivity(RegisterProgressActivity.class, intent).setup().get();
        // A finished task can post to the looper, and that callback may queue the next upload. The
        // loop therefore repeats until runAll() reports that no task ran.
        do {
            idle();
        } while (executor.runAll() > 0);
        return activity;
    }

    /**
     * Writes the jpeg() bytes to <name>.jpg in the app files dir and returns the path; calling it
     * again with the same name overwrites the file.
     */
    private String photo(String name) throws IOException {
        File file = new File(app.getFilesDir(), name + ".jpg");
        Files.write(file.toPath(), jpeg());
        return file.getPath();
    }

    private Intent registration(String selfie, String ktp) throws IOException {
        // The sim, stnk and kk photos are always valid files, so only the selfie and ktp arguments
        // vary between tests.
        return new Intent(app, RegisterProgressActivity.class)
                .putExtra("driver_id", KTP).putExtra("full_name", "Budi Santoso").putExtra("phone", "081234567890")
                .putExtra("pin", "1234").putExtra("device_id", ANDROID_ID).putExtra("device_imei", IMEI)
                .putExtra("avatar", selfie).putExtra("ktp", ktp).putExtra("sim_no", "SIM-998877")
                .putExtra("sim", photo("sim")).putExtra("stnk", photo("stnk")).putExtra("kk", photo("kk"))
                .putExtra("reference_id", "REF7");
    }
}
