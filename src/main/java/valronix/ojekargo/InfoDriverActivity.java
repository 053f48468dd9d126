/*
 * Reads the announcements node once from the Firebase database and shows every entry in a list,
 * newest first. Three parallel lists hold each entry's date, title and message at matching
 * indices. The single-value listener fills them and only then builds the ListAnnouncementAdapter
 * over them, so the list stays empty until the read returns. Nothing listens for later changes, so
 * new announcements appear only when the activity is created again.
 */
package valronix.ojekargo;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;

/**
 * Lists the announcements to drivers, newest first, read once from announcements/.
 */
public class InfoDriverActivity extends AppCompatActivity {

    /**
     * Index i in all three lists belongs to the same announcement, so entries must always be added
     * to all three together.
     */
    ArrayList<String> announcement_date = new ArrayList<String>();
    ArrayList<String> announcement_title = new ArrayList<String>();
    ArrayList<String> announcement_message = new ArrayList<String>();

    ListView announcementList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_driver);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Firebase needs the Android context before any reference below is created.
        Firebase.setAndroidContext(this);

        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        ((TextView) findViewById(R.id.titleDesc)).setTypeface(tf);

        announcementList = (ListView) findViewById(R.id.announcement_list);

        Firebase refAnnouncements = new Firebase("https://ride-app.example/announcements");
        refAnnouncements.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each child is put in front, so the last stored key comes first
                for (DataSnapshot data : snapshot.getChildren()) {
                    // Every child must carry date, title and message, since getValue() on a
                    // missing field returns null. For example, children k1, k2, k3 read in that
                    // order leave the lists as k3, k2, k1.
                    announcement_date.add(0, data.child("date").getValue().toString());
                    announcement_title.add(0, data.child("title").getValue().toString());
                    announcement_message.add(0, data.child("message").getValue().toString());
                }

                // The adapter is built only after the loop ends, so it receives the complete
                // lists.
                ListAnnouncementAdapter adapter = new ListAnnouncementAdapter(InfoDriverActivity.this, announcement_date, announcement_title, announcement_message);
                announcementList.setAdapter(adapter);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }
}
