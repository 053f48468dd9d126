/*
 * Renders trip history as list rows from seven parallel lists indexed together, one per
 * transaction column. The row count comes from the date list passed to the superclass, so every
 * other list that getView reads must be at least that long or get throws
 * IndexOutOfBoundsException. getView chooses the row icon from the call type, then copies the
 * date, argo, distance, id and driver name strings unchanged into their text views.
 */
package valronix.ojekargo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListHistoryAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> trx_id;
    private final ArrayList<String> trx_date;
    private final ArrayList<String> trx_argo;
    private final ArrayList<String> trx_distance;
    private final ArrayList<String> trx_driver_id;
    private final ArrayList<String> trx_driver_name;
    private final ArrayList<String> trx_call_type;

    /**
     * The fields hold the same list objects the caller passed, so keeping their entries aligned by
     * index is the caller's job.
     */
    public ListHistoryAdapter(Activity context, ArrayList<String> trx_id, ArrayList<String> trx_date, ArrayList<String> trx_argo, ArrayList<String> trx_distance, ArrayList<String> trx_driver_id, ArrayList<String> trx_driver_name, ArrayList<String> trx_call_type) {
        super(context, R.layout.list_history, trx_date);

        this.context = context;
        this.trx_id = trx_id;
        this.trx_date = trx_date;
        this.trx_argo = trx_argo;
        this.trx_distance = trx_distance;
        this.trx_driver_id = trx_driver_id;
        this.trx_driver_name = trx_driver_name;
        this.trx_call_type = trx_call_type;
    }

    public View getView(int position,View view,ViewGroup parent) {
        LayoutInflater inflater=context.getLayoutInflater();
        View rowView=inflater.inflate(R.layout.list_history, null,true);

        TextView trx_date_text=(TextView) rowView.findViewById(R.id.trx_date);
        TextView trx_argo_text=(TextView) rowView.findViewById(R.id.trx_argo);
        TextView trx_distance_text=(TextView) rowView.findViewById(R.id.trx_distance);
        TextView trx_id_text=(TextView) rowView.findViewById(R.id.trx_id);
        TextView trx_driver_name_text=(TextView) rowView.findViewById(R.id.trx_driver_name);
        ImageView trx_call_type_icon=(ImageView) rowView.findViewById(R.id.iconTitle);

        // Only the exact string "goods" gets the courier icon; any other value gets the ngojek
        // icon, and a null entry throws NullPointerException.
        if (trx_call_type.get(position).equals("goods")) {
            trx_call_type_icon.setImageResource( R.drawable.icon_courier );
        } else {
            trx_call_type_icon.setImageResource( R.drawable.icon_ngojek );
        }

        trx_date_text.setText(trx_date.get(position));
        trx_argo_text.setText(trx_argo.get(position));
        trx_distance_text.setText(trx_distance.get(position));
        trx_id_text.setText(trx_id.get(position));
        trx_driver_name_text.setText(trx_driver_name.get(position));

        return rowView;
    };

}
