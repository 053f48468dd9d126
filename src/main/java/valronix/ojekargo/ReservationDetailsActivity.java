/*
 * Loads a single reservation, chosen by the rsv_id intent extra, in one database read and shows
 * each of its fields as a text line. The register button starts disabled. The read's callback
 * enables it only when a driver id is stored in shared preferences and the reservation's status is
 * open. Pressing the button writes 1 under the driver's record for the current year and month,
 * keyed by the reservation id. A reservation that does not exist shows a toast and closes the
 * screen.
 */
package valronix.ojekargo;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.Calendar;

/**
 * Shows one reservation, read once from reservations/<rsv_id>, and lets a logged-in driver register
 * for it while its status is "open".
 */
public class ReservationDetailsActivity extends AppCompatActivity {

    /**
     * Set from the intent in onCreate and used both in the read path and as the key that
     * register_reservation writes.
     */
    String rsv_id;
    /**
     * Empty string when no driver is stored, which keeps the register button disabled.
     */
    String driver_id;

    TextView rsvDetails;
    Button buttonRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_details);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Firebase.setAndroidContext(this);

        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        ((TextView) findViewById(R.id.titleDesc)).setTypeface(tf);
        buttonRegister = (Button) findViewById(R.id.buttonRegister);
        buttonRegister.setTypeface(tf);
        // Stays disabled until the read has finished and passed the checks, so a press cannot
        // reach register_reservation before then.
        buttonRegister.setEnabled(false);

        rsvDetails = (TextView) findViewById(R.id.rsv_details);

        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
        driver_id = prefs.getString("driver_id", "");

        rsv_id = getIntent().getStringExtra("rsv_id");

        Firebase refReservation = new Firebase("https://ride-app.example/reservations/" + rsv_id);
        refReservation.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A path with no data still calls onDataChange with a snapshot that does not
                // exist, so a missing reservation is handled here and not in onCancelled.
                if (!snapshot.exists()) {
                    Toast.makeText(getApplicationContext(), "Reservasi tidak ditemukan", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // One "key: value" line per child of the reservation
                StringBuilder details = new StringBuilder();
                for (DataSnapshot data : snapshot.getChildren()) {
                    // The newline goes before every line except the first, so there is no trailing
                    // break. For example, children status=open and time=10 give "status: open" and
                    // "time: 10" on two lines.
                    if (details.length() > 0) {
                        details.append("\n");
                    }
                    // String.valueOf prints a null value as the text null instead of throwing.
                    details.append(data.getKey()).append(": ").append(String.valueOf(data.getValue()));
                }
                rsvDetails.setText(details.toString());

                // Only a stored driver can register, and only while the reservation is open
                if (!driver_id.isEmpty() && snapshot.child("status").exists()
                        && snapshot.child("status").getValue().toString().equals("open")) {
                    // status is checked with exists() before getValue(), so a reservation without
                    // a status leaves the button disabled instead of throwing.
                    buttonRegister.setEnabled(true);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    public void register_reservation(View view) {
        // Month has no zero padding, the same form DriverProfileActivity and ReservationService use.
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. In the third month it is 2, so the key is
        // the year directly followed by 3.
        String year_month = String.valueOf(now.get(Calendar.YEAR)) + String.valueOf(now.get(Calendar.MONTH) + 1);

        // 1 marks the driver as registered for the reservation (0 means only notified).
        Firebase refRecord = new Firebase("https://ride-app.example/driver_rsv_records/" + driver_id + "/" + year_month);
        // setValue is not awaited, so the toast below shows before the write is confirmed.
        // Registering again in the same month just overwrites the 1.
        refRecord.child(rsv_id).setValue(1);

        Toast.makeText(getApplicationContext(), "Anda telah terdaftar untuk reservasi ini", Toast.LENGTH_LONG).show();
    }
}
