/*
 * Opens the post-registration screen, checks its fixed title and instruction text, and confirms
 * that the close button finishes the activity.
 */
package valronix.ojekargo;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HowToActivityTest extends AppTest {

    @Test
    public void tellsWhatHappensNextAndCloses() {
        HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();

        assertEquals("Pendaftaran Selesai", ((TextView) activity.findViewById(R.id.titleDesc)).getText().toString());
        assertEquals("Terima kasih telah mendaftar. Data anda sedang kami periksa. Setelah akun anda aktif, "
                + "silahkan login menggunakan nomor KTP dan PIN anda.",
                ((TextView) activity.findViewById(R.id.textHowTo)).getText().toString());

        // No intent is checked; closing only needs the activity to be finishing.
        activity.findViewById(R.id.buttonClose).performClick();

        assertTrue(activity.isFinishing());
    }
}
