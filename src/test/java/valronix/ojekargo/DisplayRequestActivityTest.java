/*
 * Checks the screen a driver sees for an incoming request, from its arrival through accept, start,
 * reject, report and leaving. Setup logs in driver 123, stores a minimum order and customer c1,
 * and pauses AsyncTasks. open() can write a request, then builds the activity and idles so the
 * first database read lands. Tests press buttons, confirm dialogs or change the request's status,
 * then check the screens and services started, the records written and the listeners left.
 * Statuses initialized and started hand over to their screens, while finished and canceled close
 * the screen with a toast.
 */
package valronix.ojekargo;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DisplayRequestActivityTest extends AppTest {

    /**
     * The pickup tracker service's class name, compared with the service intents that accepting
     * and starting send.
     */
    private static final String PICKUP = PickupProgressTracker.class.getName();

    @Before
    public void requestSetUp() {
        // This executor is never run, so no AsyncTask the screen starts completes in these tests.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        loggedIn("123");
        // 12000 is the minimum order that later appears as the started trip's total_fare.
        db("config").setValue(map("minimum_order", 12000L));
        db("customers/c1").setValue(map("title", "Bpk", "nickname", "Andi"));
    }

    private static Map<String, Object> request(String callType) {
        Calendar at = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, before the fixed local time is set,
        // so request_time is exact.
        at.clear();
        at.set(2024, Calendar.MARCH, 10, 21, 5, 7);
        // Coordinates are strings, as the app stores them; status requested is the state before
        // accepting.
        return map("call_type", callType, "customer_id", "c1", "status", "requested",
                "request_time", at.getTimeInMillis(), "customer_address", "Jl. Sudirman 1",
                "customer_info", "Ke Blok M", "customer_lat", "-6.2", "customer_lng", "106.8");
    }

    private ActivityController<DisplayRequestActivity> open(Map<String, Object> request) {
        // A null request leaves the path empty, so the activity opens before any request exists.
        if (request != null) {
            db("drivers/123/request").setValue(request);
        }
        ActivityController<DisplayRequestActivity> controller =
                Robolectric.buildActivity(DisplayRequestActivity.class).setup();
        idle();
        return controller;
    }

    private static String text(DisplayRequestActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog, then idles so its database writes
        // and callbacks complete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void assertOpened(Class<?> activity) {
        assertEquals(activity.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void showsAGoodsRequestOnceItArrives() {
        DisplayRequestActivity activity = open(null).get();
        // Before a request arrives, chat and accept are both disabled.
        assertFalse(activity.findViewById(R.id.buttonChat).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonAccept).isEnabled());

        Map<String, Object> goods = request("goods");
        goods.putAll(map("recipient_name", "Siti", "recipient_phone", "0812", "recipient_info", "Paket buku",
                "distance_in_km", "3.5", "total_fare", "15000"));
        // The request is written after the activity is open, so the screen must update from its
        // listener.
        db("drivers/123/request").setValue(goods);
        idle();

        assertEquals("Antar Barang", text(activity, R.id.request_call_type));
        // The date and time are shown without zero padding, so minute 5 and second 7 appear as
        // :5:7. The text in parentheses that follows is not checked.
        assertTrue(text(activity, R.id.request_date).startsWith("10/3/2024 21:5:7 ("));
        assertEquals("Jl. Sudirman 1", text(activity, R.id.request_address));
        assertEquals("Ke Blok M", text(activity, R.id.request_info));
        // The customer name is the stored title and nickname joined by a space.
        assertEquals("Bpk Andi", text(activity, R.id.request_customer_name));
        // Goods requests show the courier section with recipient fields, distance and a formatted
        // fare.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.formCourierInfo).getVisibility());
        assertEquals("Siti", text(activity, R.id.rsv_recipient_name));
        assertEquals("0812", text(activity, R.id.rsv_recipient_phone));
        assertEquals("Paket buku", text(activity, R.id.rsv_recipient_info));
        assertEquals("3.5", text(activity, R.id.rsv_recipient_distance));
        assertEquals("Rp 15.000", text(activity, R.id.rsv_recipient_fare));
        // The first map marker sits at the customer's coordinates, parsed from the stored strings.
        assertEquals(new LatLng(-6.2, 106.8), activity.googleMap.markers.get(0).getPosition());
        assertTrue(activity.findViewById(R.id.buttonChat).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonAccept).isEnabled());
    }

    @Test
    public void passengerRequestOffersChatAndDirections() {
        DisplayRequestActivity activity = open(request("people")).get();

        assertEquals("Antar Penumpang", text(activity, R.id.request_call_type));
        activity.findViewById(R.id.buttonChat).performClick();
        Intent chat = nextStarted();
        assertEquals(MessagingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("123", chat.getStringExtra("driver_id"));
        assertEquals("c1", chat.getStringExtra("customer_id"));
        assertEquals("Driver", chat.getStringExtra("user"));

        activity.findViewById(R.id.btnShowDirections).performClick();
        Intent directions = nextStarted();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Directions go to the maps app package as a navigation URI built from the request's
        // coordinates.
        assertEquals("google.navigation:q=-6.2,106.8", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getPackage());
    }

    @Test
    public void acceptingThenStartingOpensTheTrip() {
        DisplayRequestActivity activity = open(request("people")).get();

        // The first press of accept only accepts. It sets status accepted, starts the pickup
        // tracker in the foreground and writes one customer notification.
        activity.findViewById(R.id.buttonAccept).performClick();
        idle();
        assertEquals("accepted", read("drivers/123/request/status"));
        Intent tracker = shadowOf(app).getNextStartedService();
        assertEquals(PICKUP, tracker.getComponent().getClassName());
        assertEquals("123", tracker.getStringExtra("driver_id"));
        assertEquals("com.valronix.ojekargo.action.startforeground", tracker.getAction());
        assertEquals(1, ((Map<?, ?>) read("customer_notifications/c1")).size());

        // The second press asks for confirmation and then starts the trip.
        activity.findViewById(R.id.buttonAccept).performClick();
        confirm();

        // The tracking id is generated at start, so it is read back to locate the transaction.
        String trx = (String) read("drivers/123/request/tracking_id");
        assertEquals("started", read("drivers/123/request/status"));
        Map<?, ?> trip = (Map<?, ?>) read("driver_transactions/123/" + trx);
        assertEquals(map("lat", "-6.2", "lng", "106.8"), trip.get("start"));
        // The finish point starts at the pickup coordinates.
        assertEquals("-6.2", ((Map<?, ?>) trip.get("finish")).get("lat"));
        Map<?, ?> details = (Map<?, ?>) trip.get("details");
        assertEquals("12000", details.get("total_fare"));
        assertEquals("c1", details.get("customer_id"));
        assertEquals("Budi Santoso", details.get("driver_name"));
        assertEquals(map("driver_id", "123", "customer_id", "c1"), read("public_tracking/" + trx));
        // Starting the trip sends the pickup tracker the stop-foreground action.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(PICKUP, stop.getComponent().getClassName());
        assertEquals("com.valronix.ojekargo.action.stopforeground", stop.getAction());
        assertOpened(ArgoStartedActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rejectingEndsTheRequest() {
        DisplayRequestActivity activity = open(request("people")).get();

        activity.findViewById(R.id.buttonReject).performClick();
        confirm();

        assertEquals("rejected", read("drivers/123/request/status"));
        assertEquals("", read("customers/c1/current_request"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterAcceptingTheDriverCanReportAndCancel() {
        ActivityController<DisplayRequestActivity> controller = open(request("people"));
        DisplayRequestActivity activity = controller.get();
        activity.findViewById(R.id.buttonAccept).performClick();
        idle();
        // The reject button is checked only after a pause and resume, once the accepted status has
        // been read; by then it reads report and cancel.
        controller.pause().resume();
        idle();

        TextView reject = (TextView) activity.findViewById(R.id.buttonReject);
        assertEquals("LAPOR & BATALKAN", reject.getText().toString());
        assertTrue(reject.isEnabled());
        reject.performClick();
        confirm();

        Map<?, ?> reports = (Map<?, ?>) read("customer_reports/c1");
        // The report's key is generated, so its first and only value is checked.
        assertEquals("123", ((Map<?, ?>) reports.values().iterator().next()).get("driver_id"));
        assertEquals("rejected", read("drivers/123/request/status"));
        assertEquals("", read("customers/c1/current_request"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingLetsGoOfTheRequestAndTheLockScreen() {
        // A full teardown must remove the request listener and leave the keyguard enabled.
        open(request("people")).pause().stop().destroy();

        assertEquals(0, Firebase.listeners("drivers/123/request"));
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(km.newKeyguardLock("t"))).isEnabled());
    }

    @Test
    public void statusChangesMoveOnOrClose() {
        // Each row pairs a status with the screen it should open, or with null for statuses that
        // only close the screen with a toast.
        Object[][] cases = {{"initialized", ArgoInitializedActivity.class}, {"started", ArgoStartedActivity.class},
                {"finished", null}, {"canceled", null}};
        for (Object[] c : cases) {
            // A fresh activity is opened for each case over the same request path.
            DisplayRequestActivity activity = open(request("people")).get();
            // The toast count is taken before the change, so exactly one new toast can be checked.
            int toasts = ShadowToast.shownToastCount();
            db("drivers/123/request/status").setValue(c[0]);
            idle();
            assertTrue(activity.isFinishing());
            if (c[1] != null) {
                assertOpened((Class<?>) c[1]);
            } else {
                assertEquals(toasts + 1, ShadowToast.shownToastCount());
                assertEquals("Panggilan telah dibatalkan", toast());
            }
        }
    }
}
