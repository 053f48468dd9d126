/*
 * Home screen with two buttons, one leading to on-demand rides and one to reservations. While it
 * is in the foreground, it watches the stored driver's Firebase request node and jumps to
 * ArgoStartedActivity when the status becomes "started". The driver id is read from preferences
 * once, in onCreate. onResume attaches a persistent value listener and onPause detaches it, so the
 * ref and refListener fields are always set by onResume before onPause uses them, as the activity
 * lifecycle guarantees.
 */
package valronix.ojekargo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

public class NgojekActivity extends AppCompatActivity {

    Button btnArgoOnDemand, btnCheckReservations;
    String driver_id;
    Firebase ref;
    ValueEventListener refListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ngojek);
        btnArgoOnDemand = (Button) findViewById(R.id.btnArgoOnDemand);
        btnCheckReservations = (Button) findViewById(R.id.btnCheckReservations);
        Typeface bebasNeueBold = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        btnArgoOnDemand.setTypeface(bebasNeueBold);
        btnCheckReservations.setTypeface(bebasNeueBold);

        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
        // This is the only place the id is read, so a driver id stored or cleared while the
        // activity stays alive is not seen until the activity is recreated.
        driver_id = prefs.getString("driver_id", "");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A persistent listener is added on every resume and removed on pause, so one "started"
        // status opens ArgoStartedActivity once.
        ref = new Firebase("https://sample-db.example/drivers/" + driver_id + "/request");
        refListener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists())
                {
                    return;
                }
                // Both the existence check and the string comparison are needed: a missing status
                // child, or any other status value, leaves the screen as it is.
                if ((snapshot.child("status").exists()) && (snapshot.child("status").getValue().toString().equals("started")))
                {
                    Intent intent = new Intent(getApplicationContext(), ArgoStartedActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removing the listener stops Firebase callbacks from starting ArgoStartedActivity while
        // this screen is not in front.
        ref.removeEventListener(refListener);
    }

    /**
     * The View parameter gives these methods the signature Android requires for click handlers
     * named in a layout's onClick attribute.
     */
    public void startArgoOnDemand(View view)
    {
        startActivity(new Intent(this, ArgoOndemandActivity.class));
    }

    public void startCheckReservations(View view)
    {
        startActivity(new Intent(this, DisplayReservationActivity.class));
    }
}
