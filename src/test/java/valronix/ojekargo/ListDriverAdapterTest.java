/*
 * Builds the driver list adapter from two parallel lists, names and distances, and checks the row
 * count and the text of the second row.
 */
package valronix.ojekargo;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class ListDriverAdapterTest extends AppTest {

    @Test
    public void aRowPerDriverWithItsDistance() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListDriverAdapter adapter = new ListDriverAdapter(activity, new ArrayList<String>(Arrays.asList("Budi", "Ani")),
                new ArrayList<String>(Arrays.asList("120", "350")));

        assertEquals(2, adapter.getCount());
        // With no convertView and no parent, the adapter inflates a new row. The distance string
        // is shown unchanged with a metre suffix added.
        View row = adapter.getView(1, null, null);
        assertEquals("Ani", text(row, R.id.list_driver_name));
        assertEquals("350 meter dari lokasi anda", text(row, R.id.list_driver_distance));
    }
}
