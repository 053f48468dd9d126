package valronix.ojekargo;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ArgoOndemandActivityTest extends AppTest {

    private static void fillIn(ArgoOndemandActivity activity) {
        ((EditText) activity.findViewById(R.id.editCustomerAddress)).setText("Pasar Minggu");
        ((EditText) activity.findViewById(R.id.editCustomerInfo)).setText("Ke Kemang");
    }

    @Test
    public void onDemandTripFromHomeStartsTheTrip() {
        loggedIn("123");
        position(-6.25, 106.84, 10);
        ActivityController<NgojekActivity> home = Robolectric.buildActivity(NgojekActivity.class).setup();
        idle();
        home.get().findViewById(R.id.btnArgoOnDemand).performClick();
        Intent open = nextStarted();
        home.pause();

        ArgoOndemandActivity activity = Robolectric.buildActivity(ArgoOndemandActivity.class, open).setup().get();
        fillIn(activity);
        activity.findViewById(R.id.buttonStartArgo).performClick();
        idle();

        assertTrue(activity.isFinishing());
        Map<?, ?> request = (Map<?, ?>) read("drivers/123/request");
        assertEquals("people", request.get("call_type"));
        assertEquals("", request.get("customer_id"));
        assertEquals("manual", request.get("customer_type"));
        assertEquals("started", request.get("status"));
        assertEquals("Pasar Minggu", request.get("customer_address"));
        assertEquals("Ke Kemang", request.get("customer_info"));
        assertEquals("-6.25", request.get("customer_lat"));
        assertEquals("106.84", request.get("customer_lng"));
        assertTrue(request.get("request_time") instanceof Long);
        assertTrue(request.get("tracking_id") instanceof String);

        home.resume();
        idle();
        assertEquals(ArgoStartedActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
    }

    @Test
    public void withoutADriverNothingIsWritten() {
        ArgoOndemandActivity activity = Robolectric.buildActivity(ArgoOndemandActivity.class).setup().get();
        fillIn(activity);
        activity.findViewById(R.id.buttonStartArgo).performClick();
        idle();

        assertEquals("Data driver tidak ditemukan, silahkan login terlebih dahulu", toast());
        assertNull(read("drivers"));
        assertFalse(activity.isFinishing());
    }
}
