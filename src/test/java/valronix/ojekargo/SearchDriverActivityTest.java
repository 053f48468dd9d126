/*
 * Tests the customer's driver search. driver() writes a driver record and its GeoFire position.
 * search() holds tasks with pauseTasks(), writes reservation R1 with status "new", and opens the
 * screen at (-6.2, 106.8). Because tasks wait until runTasks(), the test can inspect the list and
 * a back press mid-search and then let the search finish.
 */
package valronix.ojekargo;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SearchDriverActivityTest extends AppTest {

    private void driver(String id, String active, double lat, double lng) {
        db("drivers/" + id).setValue(map("device_imei", "DEV-" + id, "active", active, "full_name", "Driver " + id,
                "avatar", "none", "last_lat", lat, "last_lng", lng));
        new GeoFire(db("driver_geolocations")).setLocation(id, new GeoLocation(lat, lng));
    }

    private SearchDriverActivity search() {
        // Must be called before the activity is built, or the search's task would run and finish
        // the screen at once.
        pauseTasks();
        db("reservations/R1").setValue(map("customer_id", IMEI, "status", "new"));
        Intent intent = new Intent(app, SearchDriverActivity.class).putExtra("reservation_id", "R1")
                .putExtra("reservation_lat", "-6.2").putExtra("reservation_lng", "106.8");
        SearchDriverActivity activity = Robolectric.buildActivity(SearchDriverActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void listsNearbyActiveDriversThenOpensTheReservationDetails() {
        // D1 is about 3.3 km away and shows 12 minutes; D4 is about 0.56 km away and shows 5. D2
        // is closest but inactive, so only two rows appear.
        driver("D1", "true", -6.23, 106.8);
        driver("D2", "false", -6.201, 106.8);
        driver("D4", "true", -6.205, 106.8);

        SearchDriverActivity activity = search();

        LinearLayout list = (LinearLayout) activity.findViewById(R.id.rsv_driver_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Driver D1", text(list.getChildAt(0), R.id.list_driver_name));
        assertEquals("Bisa menjemput dalam waktu 12 menit", text(list.getChildAt(0), R.id.list_driver_distance));
        assertEquals("Bisa menjemput dalam waktu 5 menit", text(list.getChildAt(1), R.id.list_driver_distance));
        // Leaving mid-search is refused: a toast appears and the screen stays open.
        activity.onBackPressed();
        assertEquals("Mohon tunggu hingga proses selesai", toast());
        assertFalse(activity.isFinishing());

        // Letting the held work finish opens the details screen for R1 and closes this one.
        runTasks();

        assertEquals("R1", nextStarted(ReservationDetailsActivity.class).getStringExtra("rsv_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoActiveDriverNearbyTheReservationIsRemovedAndTheDialogLeadsHome() {
        driver("D2", "false", -6.201, 106.8);
        // D3 is about 11 km away and D2 is inactive, so no driver qualifies. The search then
        // deletes R1 and shows a dialog whose positive button leads to NgojekActivity.
        driver("D3", "true", -6.3, 106.8);

        SearchDriverActivity activity = search();
        runTasks();

        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.rsv_driver_list)).getChildCount());
        assertNull(read("reservations/R1"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        nextStarted(NgojekActivity.class);
    }

    @Test
    public void aDriverWithoutAvatarOrNameIsStillListed() {
        driver("D1", "true", -6.201, 106.8);
        // Removing avatar and full_name checks that a row is still built for a record that lacks
        // them.
        db("drivers/D1/avatar").removeValue();
        db("drivers/D1/full_name").removeValue();

        SearchDriverActivity activity = search();

        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.rsv_driver_list)).getChildCount());
    }
}
