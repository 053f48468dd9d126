/*
 * Base class for the Robolectric tests. Before each test it points Firebase at the application,
 * gives the shadow phone a fixed device id and Android id, and grants fine location. Subclasses
 * seed data through db(), read results back through read(), and drive the main looper with idle(),
 * where database callbacks are delivered. AsyncTasks can be held with pauseTasks() and released
 * with runTasks(). avatarUrl() starts a local HTTP server that the @After method stops.
 */
package valronix.ojekargo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the host's part (a phone with its identity and position, the main thread)
 * and a fresh database for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Returned by the shadow TelephonyManager as the device id; subclasses expect it as the
     * customer key in paths and extras.
     */
    static final String IMEI = "356938035643809";
    static final String ANDROID_ID = "a1b2c3d4e5f60718";

    Application app;
    /**
     * Null until pauseTasks(), so runTasks() must only follow it.
     */
    PausedExecutorService tasks;
    /**
     * Set only by avatarUrl(); stopAvatars() skips tests that never started a server.
     */
    HttpServer avatars;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        Firebase.setAndroidContext(app);
        // Tests can set this back to null to check what the app does when no device id exists.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopAvatars() {
        if (avatars != null) {
            // A delay of 0 closes the server immediately instead of waiting for open exchanges.
            avatars.stop(0);
        }
    }

    /** Holds the app's AsyncTasks until runTasks(). */
    void pauseTasks() {
        tasks = new PausedExecutorService();
        // Routes every AsyncTask through this executor, so none runs until runTasks().
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    void runTasks() {
        tasks.runAll();
        // Work the tasks post back to the main thread runs only when the looper is idled, so
        // idle() follows runAll().
        idle();
    }

    /** The URL of a 1x1 PNG served on 127.0.0.1. */
    String avatarUrl() throws Exception {
        final byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        // Port 0 lets the OS choose a free port; the chosen port is read back below to build the
        // URL.
        avatars = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        avatars.createContext("/avatar.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // sendResponseHeaders is given the exact body length, so the whole PNG is written in
            // one piece before the exchange is closed.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        avatars.start();
        return "http://127.0.0.1:" + avatars.getAddress().getPort() + "/avatar.png";
    }

    static Firebase db(String path) {
        return new Firebase("https://test.example/" + path);
    }

    /** What is stored at path, read as the app reads it. */
    static Object read(String path) {
        // The one-element array lets the anonymous listener hand back its value. The result stays
        // null when the path holds nothing or the listener is never called.
        final Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        // The read completes only when the main looper runs, so idle() must come before the value
        // is returned.
        idle();
        return value[0];
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Arguments alternate key and value, so map("a", 1, "b", 2) gives {a=1, b=2}. An odd count
        // throws on the last index, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file name comes from the same string resource the app uses.
        return app.getSharedPreferences(app.getString(R.string.app_shared_preference), 0);
    }

    /** A driver logged in on this phone. */
    void loggedIn(String driverId) {
        // commit() writes synchronously, so activities built afterwards read the driver
        // immediately.
        prefs().edit().putString("driver_id", driverId).putString("driver_full_name", "Budi Santoso").commit();
    }

    /** The phone's GPS fix. */
    void position(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // The fix is stamped with the current time, so it reads as recent.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    Intent nextStarted() {
        // Each call removes the intent it returns from the shadow's queue, so successive calls see
        // later starts, and null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The next activity started, checked to be of the given class. */
    Intent nextStarted(Class<?> activity) {
        Intent intent = nextStarted();
        // With no started activity the intent is null and this line throws, which also fails the
        // test.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The row the list's adapter shows at position. */
    static View row(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // Passing null as convertView makes the adapter build a fresh row.
        return list.getAdapter().getView(position, null, list);
    }

    /** A camera photo: a 400x300 JPEG. */
    static byte[] jpeg() {
        // A single-colour bitmap compressed at quality 90 gives a small but valid JPEG.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
