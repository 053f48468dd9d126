/*
 * Checks the screen shown when a trip ends. The first test seeds a finished trip, a local avatar
 * and an earlier rating. It then checks the formatted fare, distance and driver name, the loaded
 * avatar and the prefilled rating, then opens the details and submits a new rating. The second
 * test removes the device id and checks that the screen warns and that the rate button then leaves
 * it open.
 */
package valronix.ojekargo;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArgoFinishedActivityTest extends AppTest {

    @Test
    public void showsTheTripWithAvatarAndRatingThenOpensDetailsAndStoresTheNewRating() throws Exception {
        // Tasks are paused before the activity is built, so the AsyncTasks it starts wait for
        // runTasks(), after idle() has delivered the database reads.
        pauseTasks();
        // The trip is stored under the phone's IMEI, and its key matches the tracking_id extra
        // given to the activity.
        db("customer_history/" + IMEI + "/75900000").setValue(map("total_fare", 15000, "distance_in_km", "4.5 km",
                "driver_name", "budi santoso", "driver_id", "D1"));
        db("drivers/D1/avatar").setValue(avatarUrl());
        db("driver_ratings/D1/" + IMEI).setValue("4.0");

        ArgoFinishedActivity activity = Robolectric.buildActivity(ArgoFinishedActivity.class,
                new Intent(app, ArgoFinishedActivity.class).putExtra("tracking_id", "75900000")).setup().get();
        idle();
        runTasks();

        assertEquals("75900000", text(activity, R.id.textTrackingID));
        // The fare gets dot thousands separators: 15000 becomes Rp 15.000.
        assertEquals("Rp 15.000", text(activity, R.id.textTotalFare));
        assertEquals("Jarak tempuh 4.5 km", text(activity, R.id.textTotalDistance));
        // The stored lowercase name is shown with each word capitalized.
        assertEquals("Budi Santoso", text(activity, R.id.textDriverName));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageDriverAvatar)).getDrawable());
        RatingBar rating = (RatingBar) activity.findViewById(R.id.ratingDriver);
        assertEquals(4.0f, rating.getRating(), 0.01);

        activity.findViewById(R.id.buttonSeeDetails).performClick();
        Intent details = nextStarted(HistoryDetailsActivity.class);
        assertEquals("customer", details.getStringExtra("owner"));
        assertEquals(IMEI, details.getStringExtra("owner_id"));
        assertEquals("75900000", details.getStringExtra("trx_id"));

        rating.setRating(3.5f);
        activity.findViewById(R.id.buttonRate).performClick();
        idle();
        // The rating is stored as the string 3.5 under the driver's ratings, keyed by the IMEI,
        // and replaces the seeded 4.0.
        assertEquals("3.5", read("driver_ratings/D1/" + IMEI));
        assertEquals("Rating telah diberikan. Terima kasih", toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutDeviceIdOrTransactionTheRateButtonDoesNothing() {
        // Without a device id the screen has no customer key, so it shows an error toast, and the
        // rate button must not finish the activity.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        ArgoFinishedActivity activity = Robolectric.buildActivity(ArgoFinishedActivity.class,
                new Intent(app, ArgoFinishedActivity.class).putExtra("tracking_id", "1")).setup().get();
        idle();
        assertEquals("Error, device id tidak ditemukan", toast());

        activity.findViewById(R.id.buttonRate).performClick();
        assertFalse(activity.isFinishing());
    }
}
