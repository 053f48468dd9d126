/*
 * Lets the user view and edit a nickname and a title (form of address), keyed by the phone's
 * device id. onCreate reads the device id and closes the activity if it is absent. Otherwise it
 * fills the title spinner and reads the remote customer record once to prefill both fields.
 * saveUserProfile writes both values to that record and to shared preferences, then closes. It
 * relies on the fields that onCreate sets.
 */
package valronix.ojekargo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

public class UserProfileActivity extends AppCompatActivity {


    /**
     * Key of the remote customer record, set once in onCreate.
     */
    String customer_id;
    /**
     * Points at this device's customer node; saveUserProfile writes its nickname and title
     * children.
     */
    Firebase refCustomerRequest;
    EditText userNickName;
    Spinner dropdown;
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Firebase.setAndroidContext(this);
        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(),
                "fonts/BebasNeueBold.ttf");

        Button btnSaveProfile = (Button) findViewById(R.id.button_save);
        btnSaveProfile.setTypeface(font);
        TextView titleDesc = (TextView) findViewById(R.id.titleDesc);
        titleDesc.setTypeface(font);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        customer_id = telephonyManager.getDeviceId();

        // Without an id there is no record key, so the activity closes before any view or
        // reference field is assigned.
        if(customer_id == null || customer_id.isEmpty()){
            Toast.makeText(getApplicationContext(), "Error, device id tidak ditemukan", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        userNickName = (EditText) findViewById(R.id.id_user_nickname);
        dropdown = (Spinner)findViewById(R.id.spinner_title);
        // A stored title must equal one of these strings exactly for the prefill below to select
        // it.
        String[] items = new String[]{"Bapak", "Ibu", "Mas", "Mba"};
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
        dropdown.setAdapter(adapter);


        refCustomerRequest = new Firebase("https://app-backend.example/customers/" + customer_id);

        // Reads the record a single time; later remote changes do not update the fields.
        refCustomerRequest.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.child("nickname").exists()){
                    userNickName.setText(snapshot.child("nickname").getValue().toString());
                }
                if(snapshot.child("title").exists()){
                    try{
                        // getPosition gives -1 for a title not in the list. Any exception here is
                        // ignored and the spinner keeps its current item.
                        dropdown.setSelection(adapter.getPosition(snapshot.child("title").getValue().toString()));
                    }catch(Exception ex){}
                }
            }

            // A failed read is ignored, so the fields keep their defaults.
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }

    public void saveUserProfile(View view){
        // Only a fully empty nickname is rejected; a nickname of just spaces is accepted.
        if(userNickName.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(), "Silahkan isi nama panggilan terlebih dahulu", Toast.LENGTH_LONG).show();
        }else{
            refCustomerRequest.child("nickname").setValue(userNickName.getText().toString());
            refCustomerRequest.child("title").setValue(dropdown.getSelectedItem().toString());
            // menyimpan juga ke local
            SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.app_shared_preference), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("user_nickname", userNickName.getText().toString());
            editor.putString("user_title", dropdown.getSelectedItem().toString());
            // commit writes the preferences synchronously, before the activity finishes.
            editor.commit();

            // The two setValue writes are not awaited; the activity closes right after issuing
            // them.
            finish();
        }
    }
}
