package valronix.ojekargo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts a trip for a customer met in the street, who has no app: writes a "manual" request that
 * is already "started" to the driver's request node. NgojekActivity then opens
 * ArgoStartedActivity.
 */
public class ArgoOndemandActivity extends AppCompatActivity {

    EditText customerAddress, customerInfo;
    String driver_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_argo_ondemand);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        ((TextView) findViewById(R.id.titleMain)).setTypeface(font);
        ((TextView) findViewById(R.id.titleAddress)).setTypeface(font);
        ((TextView) findViewById(R.id.titleInfo)).setTypeface(font);
        ((Button) findViewById(R.id.buttonStartArgo)).setTypeface(font);

        customerAddress = (EditText) findViewById(R.id.editCustomerAddress);
        customerInfo = (EditText) findViewById(R.id.editCustomerInfo);

        // Init Firebase
        Firebase.setAndroidContext(this);

        // Get driver id from shared preferences
        SharedPreferences myPrefs = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
        driver_id = myPrefs.getString("driver_id", "");
    }

    public void start_argo(View view) {
        if (driver_id.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Data driver tidak ditemukan, silahkan login terlebih dahulu", Toast.LENGTH_LONG).show();
            return;
        }

        // The pickup point is the phone's last known GPS position, or empty when there is none
        String customer_lat = "";
        String customer_lng = "";
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation != null) {
                customer_lat = String.valueOf(lastLocation.getLatitude());
                customer_lng = String.valueOf(lastLocation.getLongitude());
            }
        }

        // Same tracking id scheme as DisplayRequestActivity's "mulai sewa"
        String tracking_id = String.valueOf(System.currentTimeMillis() - 1420045200000L);

        Map<String, Object> request = new HashMap<String, Object>();
        request.put("call_type", "people");
        request.put("customer_id", "");
        request.put("customer_type", "manual");
        request.put("status", "started");
        request.put("request_time", System.currentTimeMillis());
        request.put("customer_address", customerAddress.getText().toString());
        request.put("customer_info", customerInfo.getText().toString());
        request.put("customer_lat", customer_lat);
        request.put("customer_lng", customer_lng);
        request.put("tracking_id", tracking_id);

        Firebase refRequest = new Firebase("https://ride-app.example/drivers/" + driver_id + "/request");
        refRequest.setValue(request);

        finish();
    }
}
