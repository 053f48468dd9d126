/*
 * Renders each announcement as one list row, filling the date, title and message views of the
 * list_announcement layout from three parallel lists that share one index. The adapter's count
 * comes from the date list handed to the superclass, so the title and message lists must hold at
 * least as many entries.
 */
package valronix.ojekargo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAnnouncementAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> announcement_date;
    private final ArrayList<String> announcement_title;
    private final ArrayList<String> announcement_message;

    public ListAnnouncementAdapter(Activity context, ArrayList<String> announcement_date, ArrayList<String> announcement_title, ArrayList<String> announcement_message) {
        super(context, R.layout.list_announcement, announcement_date);

        this.context = context;
        this.announcement_date = announcement_date;
        this.announcement_title = announcement_title;
        this.announcement_message = announcement_message;
    }

    /**
     * Inflates a fresh row on every call and reads index position from all three lists; a title or
     * message list shorter than the date list makes get throw IndexOutOfBoundsException for the
     * last rows.
     */
    public View getView(int position,View view,ViewGroup parent) {
        LayoutInflater inflater=context.getLayoutInflater();
        View rowView=inflater.inflate(R.layout.list_announcement, null,true);

        TextView announcement_date_text=(TextView) rowView.findViewById(R.id.announcement_date);
        TextView announcement_title_text=(TextView) rowView.findViewById(R.id.announcement_title);
        TextView announcement_message_text=(TextView) rowView.findViewById(R.id.announcement_message);

        announcement_date_text.setText(announcement_date.get(position));
        announcement_title_text.setText(announcement_title.get(position));
        announcement_message_text.setText(announcement_message.get(position));

        return rowView;
    };

}
