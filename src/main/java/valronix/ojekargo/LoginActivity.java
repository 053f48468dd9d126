/*
 * Signs a driver in by checking the typed ID and PIN against the driver's record in a Firebase
 * database and tying the account to the device. onCreate reads the Android ID and IMEI, restores a
 * remembered ID from shared preferences and builds a Google API client. Each time that client
 * connects, it starts location requests. loginDriver then takes the last known location and reads
 * the driver record once. It accepts the device if its Android ID matches the stored one, or else
 * if its IMEI does. On success it saves the driver in preferences, writes the location through
 * GeoFire, starts the DriverTracker service and finishes; on rejection it re-enables the inputs.
 */
package valronix.ojekargo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * The activity is its own connection and location callback; onConnected starts the location
 * requests, while onLocationChanged ignores each fix because loginDriver reads the last known
 * location instead.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private Button btnLogin;
    private EditText driverID, driverPIN;
    /**
     * These hold the inputs as they were at click time, because the asynchronous database callback
     * reads them after loginDriver has returned.
     */
    private String driver_id, driver_pin;
    Firebase ref;
    private Activity thisActivity;
    /**
     * device_id and device_imei are compared with the stored device_id and device_imei fields of
     * the driver record to decide whether this phone may log in.
     */
    private String device_id, device_imei, driver_name;

    CheckBox checkRememberID;
    /**
     * An empty string means no ID is remembered.
     */
    String remember_me = "";

    GoogleApiClient mGoogleApiClient;
    Location nowLocation;
    LocationRequest locationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Firebase.setAndroidContext(this);

        Typeface bebasFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");

        TextView title_perhatian = (TextView) findViewById(R.id.titlePerhatian);
        TextView title_pin = (TextView) findViewById(R.id.titlePIN);
        TextView title_ktp = (TextView) findViewById(R.id.titleKTP);
        title_perhatian.setTypeface(bebasFont);
        title_pin.setTypeface(bebasFont);
        title_ktp.setTypeface(bebasFont);

        driverID = (EditText) findViewById(R.id.id_driver_id);
        driverPIN = (EditText) findViewById(R.id.id_driver_pin);
        btnLogin = (Button) findViewById(R.id.button_login_driver);
        checkRememberID = (CheckBox) findViewById(R.id.checkRememberID);

        btnLogin.setTypeface(bebasFont);

        device_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // An empty Android ID only shows a warning, whereas a missing IMEI below also finishes the
        // activity.
        if (device_id.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Error, device id tidak ditemukan", Toast.LENGTH_SHORT).show();
        }

        // getDeviceId throws SecurityException when phone-state permission is not granted; that
        // case is treated the same as having no IMEI.
        try {
            device_imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                     .getDeviceId();
        } catch (SecurityException e) {
            device_imei = null;
        }
        if (device_imei == null || device_imei.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Error, device IMEI tidak ditemukan", Toast.LENGTH_LONG).show();
            finish();
        }

        // The same preferences file is written in loginDriver, which stores remember_id there.
        SharedPreferences preferences = getSharedPreferences(this.getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
        remember_me = preferences.getString("remember_id", "");

        // A saved ID ticks the checkbox and pre-fills the ID field, so an unticked box on a later
        // login clears it again.
        if (!remember_me.equals("")) {
            checkRememberID.setChecked(true);
            driverID.setText(remember_me);
        }

        // Geolocation
        thisActivity = this;
        // The activity reference is kept so the anonymous listeners can start the service and
        // finish this screen. Without Play Services there is no location client, so the screen
        // closes.
        if (checkPlayServices()) {
            buildGoogleApiClient();
        } else {
            Toast.makeText(getApplicationContext(), "Tidak bisa mengakses GPS atau Google Play Service belum terinstall", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onPause disconnects the client, so onStart and onResume both reconnect it.
        mGoogleApiClient.connect();
    }

    public void onPause() {
        super.onPause();
        // Disconnecting and stopping updates while the screen is hidden; stopLocationUpdates
        // swallows any exception it meets.
        mGoogleApiClient.disconnect();

        // Stop requesting location update.
        stopLocationUpdates();
    }

    public void onResume() {
        super.onResume();

        mGoogleApiClient.connect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The register item opens RegisterDriverActivity; the item is still passed on to the
        // superclass.
        if (id == R.id.action_register) {
            Intent registerIntent = new Intent(LoginActivity.this, RegisterDriverActivity.class);
            startActivity(registerIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The View parameter fits Android's click-handler signature.
     */
    public void loginDriver (View v) {
        try {
            // Any exception here, such as an unconnected client or a null location, aborts the
            // login before anything is sent to the database.
            nowLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // Fails when no last location is available yet
            nowLocation.getLatitude();
            nowLocation.getLongitude();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Tidak dapat mengambil kordinat GPS. Cek settingan atau tunggu beberapa saat sebelum mencoba login kembali", Toast.LENGTH_LONG).show();
            return;
        }

        driver_id = driverID.getText().toString();
        driver_pin = driverPIN.getText().toString();

        // The inputs and button are disabled so a second request cannot start while the read is
        // pending; every rejecting branch below re-enables them.
        if (!driver_id.isEmpty() && !driver_pin.isEmpty()) {
            driverID.setEnabled(false);
            driverPIN.setEnabled(false);
            btnLogin.setEnabled(false);
            // The typed ID is used directly as the key under drivers, and ref is kept so later
            // writes go to the same record.
            ref = new Firebase("https://app-backend.example/drivers/" + driver_id);
            // A single-value listener reads the record once instead of subscribing to changes.
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        // pin, active and device_id are read without an existence check;
                        // device_imei is optional and stays empty when absent.
                        String db_driver_pin = snapshot.child("pin").getValue().toString();
                        String db_driver_active = snapshot.child("active").getValue().toString();
                        String db_device_id = snapshot.child("device_id").getValue().toString();
                        String db_device_imei = "";
                        if (snapshot.child("device_imei").exists()) {
                            db_device_imei = snapshot.child("device_imei").getValue().toString();
                        }

                        // Only the literal "false" blocks login; for example, active "true"
                        // passes, and so does any other value, which then skips the GeoFire write
                        // at the "true" check below.
                        if (db_driver_pin.equals(driver_pin) && !db_driver_active.equals("false")) {
                            // A matching Android ID means this is the device already bound to the
                            // account.
                            if (device_id.equals(db_device_id)) {
                                driver_name = snapshot.child("full_name").getValue().toString();
                                Toast.makeText(getApplicationContext(), "Login sukses. Selamat datang kembali " + driver_name, Toast.LENGTH_LONG).show();

                                String pref_name = getResources().getString(R.string.app_shared_preference);
                                SharedPreferences sharedPref = getSharedPreferences(pref_name, MODE_PRIVATE);
                                SharedPreferences.Editor shared_editor = sharedPref.edit();
                                // notification_ready is reset and committed on its own, before the
                                // driver keys are written; the IMEI branch below does not set it.
                                shared_editor.putString("notification_ready", "false");
                                shared_editor.commit();

                                // When no IMEI is stored yet, this device's IMEI is recorded,
                                // which lets the IMEI branch recognise it later.
                                if (db_device_imei.equals("")) {
                                    ref.child("device_imei").setValue(device_imei);
                                }

                                shared_editor.putString("driver_id", driver_id);
                                shared_editor.putString("driver_full_name", driver_name);
                                // remember_id is either the ID or cleared, and onCreate reads it
                                // back on the next launch.
                                if (checkRememberID.isChecked()) {
                                    shared_editor.putString("remember_id", driver_id);
                                } else {
                                    shared_editor.putString("remember_id", "");
                                }
                                shared_editor.commit();

                                // The location is published only for active "true"; this
                                // setLocation has no completion listener, so the service starts
                                // without waiting for it.
                                if (db_driver_active.equals("true")) {
                                    Firebase driver_geolocation_ref = new Firebase("https://app-backend.example/driver_geolocations");
                                    GeoFire geoFire = new GeoFire(driver_geolocation_ref);
                                    geoFire.setLocation(driver_id, new GeoLocation(nowLocation.getLatitude(), nowLocation.getLongitude()));
                                }

                                // The location client is released before tracking is handed over
                                // to the DriverTracker service.
                                mGoogleApiClient.disconnect();
                                stopLocationUpdates();

                                Intent intent = new Intent(thisActivity, DriverTracker.class);
                                thisActivity.startService(intent);
                                thisActivity.finish();
                            } else {
                                // The Android ID differs, so the IMEI read now is compared with
                                // the stored IMEI instead.
                                TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                                String check_imei = telephonyManager.getDeviceId();

                                if (check_imei.isEmpty()) {
                                    Toast.makeText(getApplicationContext(), "Error, device IMEI tidak ditemukan", Toast.LENGTH_LONG).show();
                                    finish();
                                }

                                // On an IMEI match the stored device_id is overwritten with this
                                // device's Android ID, so the next login takes the Android ID
                                // branch.
                                if (check_imei.equals(db_device_imei)) {
                                    driver_name = snapshot.child("full_name").getValue().toString();
                                    Toast.makeText(getApplicationContext(), "Login sukses. Selamat datang kembali " + driver_name, Toast.LENGTH_LONG).show();
                                    ref.child("device_id").setValue(device_id);

                                    String pref_name = getResources().getString(R.string.app_shared_preference);
                                    SharedPreferences sharedPref = getSharedPreferences(pref_name, MODE_PRIVATE);
                                    SharedPreferences.Editor shared_editor = sharedPref.edit();

                                    shared_editor.putString("driver_id", driver_id);
                                    shared_editor.putString("driver_full_name", driver_name);
                                    if (checkRememberID.isChecked()) {
                                        shared_editor.putString("remember_id", driver_id);
                                    } else {
                                        shared_editor.putString("remember_id", "");
                                    }
                                    shared_editor.commit();

                                    // Unlike the Android ID branch, this path writes last_lat,
                                    // last_lng and a server timestamp to the record, and publishes
                                    // the location without checking active for "true".
                                    Firebase driver_ref = new Firebase("https://app-backend.example/drivers/" + driver_id);
                                    Firebase driver_geolocation_ref = new Firebase("https://app-backend.example/driver_geolocations");
                                    driver_ref.child("last_lat").setValue(nowLocation.getLatitude());
                                    driver_ref.child("last_lng").setValue(nowLocation.getLongitude());
                                    driver_ref.child("last_location_update").setValue(ServerValue.TIMESTAMP);

                                    GeoFire geoFire = new GeoFire(driver_geolocation_ref);
                                    // Here the service starts only once GeoFire reports
                                    // completion; the error argument is not inspected.
                                    geoFire.setLocation(driver_id, new GeoLocation(nowLocation.getLatitude(), nowLocation.getLongitude()), new GeoFire.CompletionListener() {
                                        @Override
                                        public void onComplete(String key, FirebaseError error) {
                                            mGoogleApiClient.disconnect();
                                            stopLocationUpdates();

                                            Intent intent = new Intent(thisActivity, DriverTracker.class);
                                            thisActivity.startService(intent);
                                            thisActivity.finish();
                                        }
                                    });
                                } else {
                                    // Neither the Android ID nor the IMEI matches, so the account
                                    // stays tied to the other phone.
                                    Toast.makeText(getApplicationContext(), "Silahkan gunakan HP anda ketika mendaftar", Toast.LENGTH_LONG).show();
                                    driverID.setEnabled(true);
                                    driverPIN.setEnabled(true);
                                    btnLogin.setEnabled(true);
                                }
                            }
                        } else {
                            // Reached when the PIN differs or active is exactly "false".
                            Toast.makeText(getApplicationContext(), "PIN anda salah atau status keanggotaan anda belum aktif!", Toast.LENGTH_LONG).show();
                            driverID.setEnabled(true);
                            driverPIN.setEnabled(true);
                            btnLogin.setEnabled(true);
                        }
                    } else {
                        // No record exists under the typed ID.
                        Toast.makeText(getApplicationContext(), "Nomor KTP belum terdaftar", Toast.LENGTH_LONG).show();
                        driverID.setEnabled(true);
                        driverPIN.setEnabled(true);
                        btnLogin.setEnabled(true);
                    }
                }
                @Override
                public void onCancelled(FirebaseError error) {
                    Toast.makeText(getApplicationContext(), "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    driverID.setEnabled(true);
                    driverPIN.setEnabled(true);
                    btnLogin.setEnabled(true);
                }
            });
        } else {
            // Either field empty: nothing is sent and the inputs stay enabled.
            Toast.makeText(getApplicationContext(), "Silahkan isi nomor KTP dan PIN terlebih dahulu ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Failures are not handled here; the catch in loginDriver covers a client that cannot supply a
     * location.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Returns true only on SUCCESS. A user-recoverable error shows Play Services' own dialog with
     * request code 1000; any other error shows a toast and finishes. Both failure cases return
     * false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        1000).show();
            } else {
                Toast.makeText(getApplicationContext(), "GPS tidak tersedia, aplikasi tidak dapat dijalankan.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * The client is connected as soon as it is built, so onConnected can start location requests
     * right away.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
    }

    protected void startLocationUpdates() {
        try {
            Log.d("OA - Login", "Location update listener started");
            // Asks for high-accuracy fixes about every 5000 ms, accepting them as often as every
            // 1000 ms, with no minimum distance; any exception, such as a missing location
            // permission, is swallowed.
            locationRequest = new LocationRequest();
            locationRequest.setInterval(5000);
            locationRequest.setSmallestDisplacement(0f);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        } catch (Exception e) {

        }
    }

    protected void stopLocationUpdates() {
        try {
            // Exceptions are swallowed, so calling this when updates were never started or the
            // client is disconnected has no visible effect.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch (Exception e) {

        }

    }

}
