/*
 * Tests the reservation detail screen. open() passes the id as the "rsv_id" extra and idles so the
 * database read completes before checks. One test checks that a logged-in driver viewing an open
 * reservation gets its fields listed and can register. Another checks that a missing reservation
 * closes the screen with a toast, and the last that a missing driver or a closed status disables
 * the register button.
 */
package valronix.ojekargo;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReservationDetailsActivityTest extends AppTest {

    ReservationDetailsActivity open(String rsvId) {
        Intent intent = new Intent(app, ReservationDetailsActivity.class).putExtra("rsv_id", rsvId);
        ReservationDetailsActivity activity = Robolectric.buildActivity(ReservationDetailsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    Button register(ReservationDetailsActivity activity) {
        return (Button) activity.findViewById(R.id.buttonRegister);
    }

    @Test
    public void driverRegistersForAnOpenReservation() {
        loggedIn("d1");
        db("reservations/rsv9").setValue(map("status", "open", "pickup", "Blok M"));

        ReservationDetailsActivity activity = open("rsv9");
        String details = ((TextView) activity.findViewById(R.id.rsv_details)).getText().toString();
        // Each field is shown as "key: value", and this test checks two of them.
        assertTrue(details, details.contains("pickup: Blok M") && details.contains("status: open"));

        assertTrue(register(activity).isEnabled());
        register(activity).performClick();
        idle();

        // Calendar.MONTH is zero-based, hence the +1. The path is already a String, so both
        // numbers are concatenated rather than added, and a month of 3 appears as "3", not "03".
        Calendar now = Calendar.getInstance();
        assertEquals(1L, read("driver_rsv_records/d1/" + now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) + 1) + "/rsv9"));
    }

    @Test
    public void missingReservationCloses() {
        loggedIn("d1");
        ReservationDetailsActivity activity = open("rsv404");
        assertEquals("Reservasi tidak ditemukan", toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedReservationOrNoDriverCannotRegister() {
        // No loggedIn call yet, so even an open reservation gives a disabled button.
        db("reservations/rsv9").setValue(map("status", "open"));
        assertFalse(register(open("rsv9")).isEnabled());

        loggedIn("d1");
        db("reservations/rsv8").setValue(map("status", "closed"));
        assertFalse(register(open("rsv8")).isEnabled());
    }
}
