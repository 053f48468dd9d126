/*
 * Renders nearby drivers as list rows from two parallel lists, names and distances, that share one
 * index; the row count comes from the name list, so the distance list must be at least as long.
 */
package valronix.ojekargo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListDriverAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> driver_names;
    private final ArrayList<String> driver_distances;

    public ListDriverAdapter(Activity context, ArrayList<String> driver_names, ArrayList<String> driver_distances) {
        super(context, R.layout.list_driver, driver_names);

        this.context = context;
        this.driver_names = driver_names;
        this.driver_distances = driver_distances;
    }

    public View getView(int position,View view,ViewGroup parent) {
        LayoutInflater inflater=context.getLayoutInflater();
        View rowView=inflater.inflate(R.layout.list_driver, null,true);

        TextView driver_name_text=(TextView) rowView.findViewById(R.id.list_driver_name);
        TextView driver_distances_text=(TextView) rowView.findViewById(R.id.list_driver_distance);

        driver_name_text.setText(driver_names.get(position));
        // The distance is shown exactly as stored, followed by a fixed suffix, so an entry "250"
        // becomes "250 meter dari lokasi anda"; no rounding or unit conversion happens here.
        driver_distances_text.setText(driver_distances.get(position) + " meter dari lokasi anda");
        return rowView;
    };

}
