/*
 * Checks the customer's view of an assigned driver. With the driver's record and a local avatar
 * seeded, the screen must show the capitalized name and the loaded image. Its three buttons must
 * open location, order info and chat for that driver. The chat must use the phone's IMEI as the
 * customer and Customer as the user role.
 */
package valronix.ojekargo;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class CallDriverActivityTest extends AppTest {

    @Test
    public void showsTheDriverAndOpensLocationOrderInfoAndChat() throws Exception {
        // Tasks are paused before the activity is built, so the avatar load runs only at
        // runTasks(), after idle() has delivered the driver's record.
        pauseTasks();
        db("drivers/D1").setValue(map("full_name", "budi santoso", "avatar", avatarUrl()));

        CallDriverActivity activity = Robolectric.buildActivity(CallDriverActivity.class,
                new Intent(app, CallDriverActivity.class).putExtra("driver_id", "D1")).setup().get();
        idle();
        runTasks();

        assertEquals("Budi Santoso", text(activity, R.id.textDriverName));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageDriverAvatar)).getDrawable());

        activity.findViewById(R.id.buttonDriverLocation).performClick();
        assertEquals("D1", nextStarted(PingDriverLocationActivity.class).getStringExtra("driver_id"));
        activity.findViewById(R.id.buttonOrderInfo).performClick();
        assertEquals("D1", nextStarted(OrderInfoActivity.class).getStringExtra("driver_id"));
        activity.findViewById(R.id.buttonChat).performClick();
        Intent chat = nextStarted(MessagingActivity.class);
        assertEquals("D1", chat.getStringExtra("driver_id"));
        // The customer id in the chat is the phone's IMEI, not a logged-in account.
        assertEquals(IMEI, chat.getStringExtra("customer_id"));
        assertEquals("Customer", chat.getStringExtra("user"));
    }
}
