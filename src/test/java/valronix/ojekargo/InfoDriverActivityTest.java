/*
 * Seeds two announcements with push() and checks that the list shows them newest first, with date,
 * title and message in each row.
 */
package valronix.ojekargo;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class InfoDriverActivityTest extends AppTest {

    @Test
    public void listsTheAnnouncementsNewestFirst() {
        // The second push has both the later key and the later date, so this test cannot tell
        // which of the two decides the order.
        db("announcements").push().setValue(map("date", "01/03/2024", "title", "Tarif baru", "message", "Mulai Maret"));
        db("announcements").push().setValue(map("date", "05/03/2024", "title", "Libur", "message", "Kantor tutup"));

        InfoDriverActivity activity = Robolectric.buildActivity(InfoDriverActivity.class).setup().get();
        idle();

        assertEquals(2, ((ListView) activity.findViewById(R.id.announcement_list)).getAdapter().getCount());
        View newest = row(activity, R.id.announcement_list, 0);
        assertEquals("05/03/2024", text(newest, R.id.announcement_date));
        assertEquals("Libur", text(newest, R.id.announcement_title));
        assertEquals("Kantor tutup", text(newest, R.id.announcement_message));
        assertEquals("Tarif baru", text(row(activity, R.id.announcement_list, 1), R.id.announcement_title));
    }
}
