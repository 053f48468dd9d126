/*
 * Renders a chat conversation as list rows from four parallel lists indexed together: sender
 * label, message text, send time and delivery status. The row count comes from the sender list
 * given to the superclass, so the date, value and status lists must be at least that long. getView
 * colours the sender label, picks a status icon and formats the stored epoch time before filling
 * the text views.
 */
package valronix.ojekargo;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class ListChatAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> chat_dates;
    private final ArrayList<String> chat_infos;
    private final ArrayList<String> chat_values;
    private final ArrayList<String> chat_status;

    public ListChatAdapter(Activity context, ArrayList<String> chat_dates, ArrayList<String> chat_infos, ArrayList<String> chat_values, ArrayList<String> chat_status) {
        super(context, R.layout.list_chat, chat_infos);

        this.context = context;
        this.chat_dates = chat_dates;
        this.chat_infos = chat_infos;
        this.chat_values = chat_values;
        this.chat_status = chat_status;
    }

    public View getView(int position,View view,ViewGroup parent) {
        LayoutInflater inflater=context.getLayoutInflater();
        View rowView=inflater.inflate(R.layout.list_chat, null,true);

        TextView chat_date_text=(TextView) rowView.findViewById(R.id.chat_date);
        TextView chat_info_text=(TextView) rowView.findViewById(R.id.chat_info);
        TextView chat_value_text=(TextView) rowView.findViewById(R.id.chat_value);
        ImageView chat_status_image = (ImageView) rowView.findViewById(R.id.chat_status);

        // Only an exact, case-sensitive match on "Driver" is red; every other sender label is
        // blue.
        if (chat_infos.get(position).equals("Driver")){
            chat_info_text.setTextColor(Color.RED);
        } else {
            chat_info_text.setTextColor(Color.BLUE);
        }

        //Load background also based on the chat status
        if (chat_status.get(position).equals("read")) {
            chat_status_image.setBackgroundResource(R.drawable.chat_read);
        }else {
            chat_status_image.setBackgroundResource(R.drawable.chat_sent);
        }

        // Each date entry must be a decimal epoch-millisecond string or parseLong throws
        // NumberFormatException; for example "0" formats as 01/01/1970 07:00:00, because the
        // formatter uses the UTC+7 Jakarta zone rather than the device zone.
        Long date_ms = Long.parseLong(chat_dates.get(position));
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        String dateString = formatter.format(date_ms);
        chat_date_text.setText(dateString);

        chat_info_text.setText(chat_infos.get(position));
        chat_value_text.setText(chat_values.get(position));

        return rowView;
    };

}
