/*
 * Opens the order details screen for driver D1 on a request seeded under drivers/D1/request, then
 * checks the labels, which controls show, and the intents its buttons start. open merges the
 * caller's fields with a fixed base. visibility reports the courier form, the chat button and the
 * directions button, in that order. One case is a goods order with fare, distance and recipient;
 * the other is a manual passenger order with none of them.
 */
package valronix.ojekargo;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.GregorianCalendar;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderInfoActivityTest extends AppTest {

    /**
     * The base fields are put after the caller's pairs, so on a clashing key the base value wins.
     */
    private OrderInfoActivity open(String callType, String customerType, Object... more) {
        Map<String, Object> request = map(more);
        // Month 2 is March because Calendar months start at 0, so the time is 3 March 2024,
        // 21:05:09 local.
        request.putAll(map("call_type", callType, "customer_id", "C1", "customer_type", customerType, "status", "accepted",
                "request_time", new GregorianCalendar(2024, 2, 3, 21, 5, 9).getTimeInMillis(),
                "customer_address", "Jl. Sudirman 1", "customer_info", "Depan lobi", "customer_lat", "-6.2", "customer_lng", "106.8"));
        db("drivers/D1/request").setValue(request);
        OrderInfoActivity activity = Robolectric.buildActivity(OrderInfoActivity.class,
                new Intent(app, OrderInfoActivity.class).putExtra("driver_id", "D1")).setup().get();
        idle();
        return activity;
    }

    private static int[] visibility(OrderInfoActivity activity) {
        return new int[]{activity.findViewById(R.id.formCourierInfo).getVisibility(),
                activity.findViewById(R.id.btnChat).getVisibility(), activity.findViewById(R.id.btnShowDirection).getVisibility()};
    }

    @Test
    public void goodsRequestShowsItsDetailsAndOpensChatDirectionsAndCall() {
        loggedIn("D1");
        OrderInfoActivity activity = open("goods", "app", "distance_in_km", "3.2 km", "total_fare", "15000",
                "recipient_lat", "-6.25", "recipient_lng", "106.85", "recipient_address", "Jl. Thamrin 2",
                "recipient_name", "Siti", "recipient_phone", "08123456789", "recipient_info", "Dokumen");

        assertEquals("Antar Barang", text(activity, R.id.request_call_type));
        // The date shows day, month, hour, minute and second without zero padding, followed by a
        // part in parentheses that the test leaves unchecked.
        assertTrue(text(activity, R.id.request_date).startsWith("3/3/2024 21:5:9 ("));
        assertEquals("Depan lobi", text(activity, R.id.request_info));
        // A fare of "15000" is shown with a dot as the thousands separator.
        assertEquals("Rp 15.000", text(activity, R.id.rsv_recipient_fare));
        assertEquals("3.2 km", text(activity, R.id.rsv_recipient_distance));
        assertArrayEquals(new int[]{View.VISIBLE, View.VISIBLE, View.VISIBLE}, visibility(activity));

        activity.findViewById(R.id.btnChat).performClick();
        // The chat user is Driver while the logged-in driver is the request's D1. After switching
        // to D9, the same button opens the chat as Customer.
        Intent chat = nextStarted(MessagingActivity.class);
        assertEquals("C1", chat.getStringExtra("customer_id"));
        assertEquals("Driver", chat.getStringExtra("user"));
        loggedIn("D9");
        activity.findViewById(R.id.btnChat).performClick();
        assertEquals("Customer", nextStarted().getStringExtra("user"));

        // Directions go to the recipient's coordinates, not the customer's.
        activity.findViewById(R.id.btnShowDirection).performClick();
        Intent directions = nextStarted();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("google.navigation:q=-6.25,106.85", directions.getDataString());

        // Without CALL_PHONE, the first tap asks for the permission. Once it is granted, the tap
        // dials the recipient's phone.
        activity.findViewById(R.id.btnCallUser).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.btnCallUser).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:08123456789", call.getDataString());
    }

    @Test
    public void manualPassengerRequestWithoutFareOrRecipientHidesChatCourierAndDirections() {
        OrderInfoActivity activity = open("passenger", "manual");

        assertEquals("Antar Penumpang", text(activity, R.id.request_call_type));
        assertEquals("Tujuan bebas via Ojek Cepat", text(activity, R.id.request_info));
        assertEquals("Tergantung jarak tempuh", text(activity, R.id.rsv_recipient_fare));
        assertEquals("Tergantung jarak tempuh", text(activity, R.id.rsv_recipient_distance));
        assertArrayEquals(new int[]{View.GONE, View.GONE, View.GONE}, visibility(activity));
    }
}
