/*
 * Checks the customer trip history list and its details screen. Both read customer_history entries
 * keyed first by the device IMEI and then by transaction id. The list test seeds two trips, checks
 * each row's text and icon, and taps a row to get the intent carrying owner, owner_id and trx_id.
 * details() builds the details screen from exactly those three extras.
 */
package valronix.ojekargo;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryActivityTest extends AppTest {

    /**
     * Reads back the drawable resource the row icon was created from, so icons can be compared by
     * resource id.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.iconTitle)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheTripsAndATapOpensItsDetails() {
        // call_type goods selects the courier icon. The second trip has no call_type and gets the
        // other icon.
        db("customer_history/" + IMEI + "/75900000").setValue(map("total_fare", 15000, "distance_in_km", "4.5 km",
                "driver_id", "D1", "driver_name", "budi santoso", "call_type", "goods"));
        db("customer_history/" + IMEI + "/90000000").setValue(map("total_fare", 8000, "distance_in_km", "2 km",
                "driver_id", "D2", "driver_name", "ani"));

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();

        ListView list = (ListView) activity.findViewById(R.id.history_list);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(activity, R.id.history_list, 0);
        assertEquals("01/01/2015 21:05", text(first, R.id.trx_date));
        assertEquals("Rp 15.000", text(first, R.id.trx_argo));
        // The row shows the history key itself as the transaction id.
        assertEquals("75900000", text(first, R.id.trx_id));
        assertEquals("budi santoso", text(first, R.id.trx_driver_name));
        assertEquals(R.drawable.icon_courier, icon(first));
        View second = row(activity, R.id.history_list, 1);
        assertEquals(R.drawable.icon_ngojek, icon(second));

        // A click on position 1 must pass the second trip's key as trx_id.
        list.performItemClick(second, 1, 1);
        Intent details = nextStarted(HistoryDetailsActivity.class);
        assertEquals("customer", details.getStringExtra("owner"));
        assertEquals(IMEI, details.getStringExtra("owner_id"));
        assertEquals("90000000", details.getStringExtra("trx_id"));
    }

    private HistoryDetailsActivity details(String trxId) {
        Intent intent = new Intent(app, HistoryDetailsActivity.class).putExtra("owner", "customer")
                .putExtra("owner_id", IMEI).putExtra("trx_id", trxId);
        HistoryDetailsActivity activity = Robolectric.buildActivity(HistoryDetailsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void detailsShowTheTripOrCloseWhenItIsMissing() {
        db("customer_history/" + IMEI + "/75900000").setValue(map("total_fare", 15000, "distance_in_km", "4.5 km",
                "driver_id", "D1", "driver_name", "budi santoso"));

        HistoryDetailsActivity shown = details("75900000");
        assertEquals("01/01/2015 21:05", text(shown, R.id.textTrxDate));
        assertEquals("Rp 15.000", text(shown, R.id.textTotalFare));
        // The details screen title-cases the driver name, while the list row shows it as stored.
        assertEquals("Budi Santoso", text(shown, R.id.textDriverName));

        // An id with no record gives the not-found toast, and the screen finishes itself.
        HistoryDetailsActivity missing = details("123");
        assertEquals("Transaksi tidak ditemukan", toast());
        assertTrue(missing.isFinishing());
    }
}
