/*
 * Starts the push-message service with activity, title and message extras, then inspects the
 * notification it posts and any activity it opens at once. push clears earlier notifications,
 * delivers one intent, and returns the notification stored under id 0, or null when none was
 * posted; target and title read that notification back. The cases cover the plain screen branches,
 * screens that need a logged-in driver, dropped messages, chat routing to either side, the
 * customer's current request, new reservations, and suspend versus delete.
 */
package valronix.ojekargo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MyGcmListenerServiceTest extends AppTest {

    /**
     * Passing null leaves an extra unset rather than empty, so missing and empty values can be
     * tested apart.
     */
    Notification push(String activity, String title, String message) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first makes a null result from getNotification(0) mean that this push posted
        // nothing.
        nm.cancelAll();
        Intent intent = new Intent(app, MyGcmListenerService.class);
        if (activity != null) intent.putExtra("activity", activity);
        if (title != null) intent.putExtra("title", title);
        if (message != null) intent.putExtra("message", message);
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        idle();
        return shadowOf(nm).getNotification(0);
    }

    static Intent target(Notification n) {
        // The intent wrapped in the notification's PendingIntent, which is the screen a tap would
        // open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    void assertOpens(Class<?> screen, Notification n) {
        assertEquals(screen.getName(), target(n).getComponent().getClassName());
    }

    /**
     * A new request posts a notification with the pushed title and text, and also starts
     * DisplayRequestActivity straight away.
     */
    @Test
    public void requestNotifiesAndOpensTheRequestScreen() {
        loggedIn("d1");

        Notification n = push("DisplayRequestActivity", "Order baru", "Ada customer memanggil");

        assertEquals("Order baru", title(n));
        assertEquals("Ada customer memanggil", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpens(DisplayRequestActivity.class, n);
        assertEquals(DisplayRequestActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void simpleBranchesOpenTheirScreen() {
        loggedIn("d1");
        // Each row pairs a pushed activity value with the screen its notification must open.
        // "unsuspend" and "PromoBaru" both go to NgojekActivity.
        Object[][] rows = {
                {"DriverProfileActivity", DriverProfileActivity.class},
                {"ArgoStartedActivity", ArgoStartedActivity.class},
                {"InfoDriverActivity", InfoDriverActivity.class},
                {"HistoryActivity", HistoryActivity.class},
                {"DisplayReservationActivity", DisplayReservationActivity.class},
                {"unsuspend", NgojekActivity.class},
                {"PromoBaru", NgojekActivity.class},
        };
        for (Object[] row : rows) {
            // The title gets a "!" suffix on each row, so every assertion proves the title came
            // from this push.
            Notification n = push((String) row[0], row[0] + "!", "Isi");
            assertEquals(row[0] + "!", title(n));
            assertOpens((Class<?>) row[1], n);
        }
    }

    /**
     * With no driver logged in, DriverProfileActivity falls back to the home screen. Request, argo
     * and driver info pushes post nothing and start nothing.
     */
    @Test
    public void driverScreensNeedALoggedInDriver() {
        assertOpens(NgojekActivity.class, push("DriverProfileActivity", "Profil", "Isi"));
        assertNull(push("DisplayRequestActivity", "Order", "Isi"));
        assertNull(push("ArgoStartedActivity", "Argo", "Isi"));
        assertNull(push("InfoDriverActivity", "Info", "Isi"));
        assertNull(nextStarted());
    }

    @Test
    public void droppedMessagesPostNothing() {
        loggedIn("d1");
        assertNull(push("HistoryActivity", null, "Isi"));
        assertNull(push("HistoryActivity", "", "Isi"));
        assertNull(push("HistoryActivity", "Judul", null));
        assertNull(push("HistoryActivity", "Judul", ""));
        assertNull(push(null, "Judul", "Isi"));
    }

    /**
     * With d1 logged in, a push titled d7 opens the chat as the customer, with d7 as driver and
     * this device's IMEI as customer. A push titled c5 opens it as driver d1 with c5 as customer.
     * In both cases the notification title is replaced by "Ada pesan masuk".
     */
    @Test
    public void chatOpensTheRightSideUnlessTheChatIsOpen() {
        loggedIn("d1");

        Notification toCustomer = push("MessagingActivity", "d7", "Pesan dari driver");
        assertEquals("Ada pesan masuk", title(toCustomer));
        assertOpens(MessagingActivity.class, toCustomer);
        assertEquals("d7", target(toCustomer).getStringExtra("driver_id"));
        assertEquals(IMEI, target(toCustomer).getStringExtra("customer_id"));
        assertEquals("Customer", target(toCustomer).getStringExtra("user"));

        Intent toDriver = target(push("MessagingActivity", "c5", "Halo pak"));
        assertEquals("d1", toDriver.getStringExtra("driver_id"));
        assertEquals("c5", toDriver.getStringExtra("customer_id"));
        assertEquals("Driver", toDriver.getStringExtra("user"));

        // Once the chat screen has marked itself active, a chat push posts no notification.
        prefs().edit().putString("chat_window", "active").commit();
        assertNull(push("MessagingActivity", "c5", "Halo lagi"));
    }

    @Test
    public void callDriverOpensTheCurrentRequestOrHome() {
        db("customers/" + IMEI).setValue(map("current_request", "d7"));
        Notification n = push("CallDriverActivity", "Driver", "Driver menerima order");
        assertOpens(CallDriverActivity.class, n);
        assertEquals("d7", target(n).getStringExtra("driver_id"));

        db("customers/" + IMEI).setValue(map("current_request", ""));
        assertOpens(NgojekActivity.class, push("CallDriverActivity", "Driver", "Order dibatalkan"));
        db("customers/" + IMEI).setValue(map("nickname", "Ani"));
        assertOpens(NgojekActivity.class, push("CallDriverActivity", "Driver", "Order dibatalkan"));
    }

    @Test
    public void newReservationFlagsAndOpensTheDetails() {
        Notification n = push("ReservationDetailsActivity", "rsv9", "Ada reservasi dari customer");

        assertEquals("Reservasi", title(n));
        assertEquals("rsv9", target(n).getStringExtra("rsv_id"));
        assertEquals("true", prefs().getString("rsv_new_driver", null));
        Intent opened = nextStarted();
        assertEquals(ReservationDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("rsv9", opened.getStringExtra("rsv_id"));

        assertNotNull(push("ReservationDetailsActivity", "rsv9", "Reservasi dibatalkan"));
        assertNull(nextStarted());
    }

    @Test
    public void deleteLogsTheDriverOutAndSuspendOnlyHidesIt() {
        loggedIn("d1");
        GeoFire geo = new GeoFire(db("driver_geolocations"));
        geo.setLocation("d1", new GeoLocation(-6.2, 106.8));
        idle();

        assertEquals("Suspensi", title(push("suspend", "Suspensi", "Akun disuspensi")));
        assertNull(read("driver_geolocations/d1"));
        assertEquals("d1", prefs().getString("driver_id", null));

        // The location is written again because suspend already removed it; without this the
        // delete check would pass whatever delete did.
        geo.setLocation("d1", new GeoLocation(-6.2, 106.8));
        idle();
        assertOpens(NgojekActivity.class, push("delete", "Akun dihapus", "Hubungi admin"));
        assertNull(read("driver_geolocations/d1"));
        assertNull(prefs().getString("driver_id", null));
    }
}
