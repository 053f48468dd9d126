/*
 * Calls the notification helpers directly and reads back the records they store for each
 * recipient. Two driver pushes to the same driver must both survive as separate unread children,
 * and a customer push lands under the customer's own path. Values are compared as sets because the
 * child keys are generated and the test does not know them.
 */
package valronix.ojekargo;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class NotificationAgentTest extends AppTest {

    @Test
    public void eachPushAddsAnUnreadRecordWithoutOverwritingEarlierOnes() {
        NotificationAgent.notify_driver(app, "DriverProfileActivity", "d1", "Info", "Saldo masuk");
        NotificationAgent.notify_driver(app, "HistoryActivity", "d1", "Info", "Perjalanan selesai");
        NotificationAgent.notify_customer(app, "CallDriverActivity", IMEI, "Driver", "Driver menuju lokasi");
        idle();

        assertEquals(new HashSet<Object>(Arrays.asList(
                        map("activity", "DriverProfileActivity", "title", "Info", "status", "unread", "message", "Saldo masuk"),
                        map("activity", "HistoryActivity", "title", "Info", "status", "unread", "message", "Perjalanan selesai"))),
                new HashSet<Object>(((Map<?, ?>) read("driver_notifications/d1")).values()));
        assertEquals(new HashSet<Object>(Arrays.asList(
                        map("activity", "CallDriverActivity", "title", "Driver", "status", "unread", "message", "Driver menuju lokasi"))),
                new HashSet<Object>(((Map<?, ?>) read("customer_notifications/" + IMEI)).values()));
    }
}
