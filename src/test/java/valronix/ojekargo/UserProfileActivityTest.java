/*
 * Tests the customer profile screen, which reads and writes customers/<IMEI>. The first test
 * checks that stored values fill the nickname field and title spinner, and that saving writes the
 * edited values to both the database and prefs before the screen closes. The second checks that an
 * empty nickname is refused with a toast and writes nothing.
 */
package valronix.ojekargo;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UserProfileActivityTest extends AppTest {

    @Test
    public void loadsAndSavesNicknameAndTitle() {
        db("customers/" + IMEI).setValue(map("nickname", "Ani", "title", "Ibu"));

        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        idle();
        EditText nickname = (EditText) activity.findViewById(R.id.id_user_nickname);
        Spinner title = (Spinner) activity.findViewById(R.id.spinner_title);
        assertEquals("Ani", nickname.getText().toString());
        assertEquals("Ibu", title.getSelectedItem());

        nickname.setText("Siti");
        // Position 3 of the title spinner holds "Mba", as the assertions below confirm.
        title.setSelection(3);
        activity.findViewById(R.id.button_save).performClick();
        idle();

        assertEquals("Siti", read("customers/" + IMEI + "/nickname"));
        assertEquals("Mba", read("customers/" + IMEI + "/title"));
        assertEquals("Siti", prefs().getString("user_nickname", null));
        assertEquals("Mba", prefs().getString("user_title", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyNicknameIsRefused() {
        // No customer record exists here, so the nickname field stays empty.
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        idle();

        activity.findViewById(R.id.button_save).performClick();
        idle();

        assertEquals("Silahkan isi nama panggilan terlebih dahulu", toast());
        // A refused save must not create the customer record at all.
        assertNull(read("customers/" + IMEI));
        assertFalse(activity.isFinishing());
    }
}
