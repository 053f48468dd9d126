/*
 * Shows the signed-in driver's profile and lets the driver push location, notification and
 * info-text updates back to the realtime database. onCreate reads the driver id from shared
 * preferences, then attaches a live listener on the driver record, one-shot reads of this month's
 * reservation records and the billing config, and a child listener for today's suspensions.
 * onDestroy detaches the two live listeners. onStart prepares the map and drops a marker at the
 * driver's stored geolocation. The View handlers sync GPS, register or test push notifications
 * over HTTP and save the info text, and the notification handlers depend on the device id that
 * only arrives with the driver record.
 */
package valronix.ojekargo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.LocationCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DriverProfileActivity extends AppCompatActivity {

    TextView driverID;
    TextView driverName;
    TextView driverNotification;
    TextView driverStatus;
    ImageView driverAvatar;
    TextView driverRegisterDate;
    TextView driverReservations;
    TextView driverIncome;
    TextView driverFee;
    TextView driverDeposit;
    TextView driverInfo;
    TextView driverTracking;
    Button btnSync;

    /**
     * Year followed by the month number without padding, built in onCreate; it selects which child
     * of the reservation records is read.
     */
    String year_month;
    /**
     * Filled from shared preferences in onCreate and used to build every driver-specific database
     * path; an absent preference gives an empty string.
     */
    String driver_id;
    /**
     * Stays null until the driver record first loads; register_gcm and test_gcm treat null and
     * empty alike as "not loaded yet".
     */
    String driver_device_id;
    LinearLayout layoutSuspension;

    ArrayList<String> suspension_times = new ArrayList<String>();
    ArrayList<String> suspension_reasons = new ArrayList<String>();

    ListView listSuspensions;
    InterstitialAd mInterstitialAd;

    Long active_date;
    Long next_billing_date;

    GoogleMap googleMap;

    Boolean isActive = false;

    /**
     * The listener and query objects are kept as fields so onDestroy can detach exactly the
     * instances attached in onCreate; the single-value reads fire once and need no removal.
     */
    Firebase ref_driver;
    ValueEventListener driverListener;
    Query suspensionsQuery;
    ChildEventListener suspensionsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_profile);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Firebase.setAndroidContext(this);

        // Loaded once from the app assets and shared by all the section titles and buttons below.
        Typeface custom_font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");

        driverID = (TextView)findViewById(R.id.driver_id);
        driverName = (TextView)findViewById(R.id.driver_name);
        driverStatus = (TextView)findViewById(R.id.driver_status);
        driverAvatar = (ImageView)findViewById(R.id.driver_avatar);
        driverRegisterDate = (TextView)findViewById(R.id.register_date);
        driverReservations = (TextView)findViewById(R.id.reservations);
        driverIncome = (TextView)findViewById(R.id.income);
        driverFee = (TextView)findViewById(R.id.fee);
        driverDeposit = (TextView)findViewById(R.id.deposit);
        driverTracking = (TextView)findViewById(R.id.driver_tracking);
        btnSync = (Button)findViewById(R.id.buttonSync);
        btnSync.setTypeface(custom_font);

        layoutSuspension = (LinearLayout)findViewById(R.id.box_suspensions);
        listSuspensions = (ListView)findViewById(R.id.listSuspensions);

        driverNotification = (TextView)findViewById(R.id.driver_notification);
        driverInfo = (TextView)findViewById(R.id.driver_info);

        TextView titleNotification = (TextView) findViewById(R.id.titleNotification);
        titleNotification.setTypeface(custom_font);

        TextView titleLastLocation = (TextView) findViewById(R.id.titleLastLocation);
        titleLastLocation.setTypeface(custom_font);

        TextView titleSuspensions = (TextView) findViewById(R.id.titleSuspensions);
        titleSuspensions.setTypeface(custom_font);

        TextView titleTotalReservations = (TextView) findViewById(R.id.titleTotalReservations);
        titleTotalReservations.setTypeface(custom_font);

        TextView titleFee = (TextView) findViewById(R.id.titleFee);
        titleFee.setTypeface(custom_font);

        TextView titleDeposit = (TextView) findViewById(R.id.titleDeposit);
        titleDeposit.setTypeface(custom_font);

        TextView titleTotalIncome = (TextView) findViewById(R.id.titleTotalIncome);
        titleTotalIncome.setTypeface(custom_font);

        TextView titleInfoBilling = (TextView) findViewById(R.id.titleInfoBilling);
        titleInfoBilling.setTypeface(custom_font);

        TextView titleInfoCustomer = (TextView) findViewById(R.id.titleInfoCustomer);
        titleInfoCustomer.setTypeface(custom_font);

        Button btnTestGCM = (Button)findViewById(R.id.buttonTestGCM);
        btnTestGCM.setTypeface(custom_font);

        Button btnRegisterGCM = (Button)findViewById(R.id.buttonRegisterGCM);
        btnRegisterGCM.setTypeface(custom_font);

        Button btnUpdateStatus = (Button)findViewById(R.id.buttonUpdateStatus);
        btnUpdateStatus.setTypeface(custom_font);

        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.app_shared_preference), Context.MODE_PRIVATE);
        // With no stored id the empty default still builds paths, so the reads below then target
        // the parent nodes' empty child.
        driver_id = sharedPref.getString("driver_id", "");

        ref_driver = new Firebase("https://rides-db.example/drivers/" + driver_id);
        // A value listener fires once with the current record and again on every change, so this
        // whole block reruns and reapplies every label each time the record changes.
        driverListener = ref_driver.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.exists())
                {
                    driverID.setText(driver_id);
                    // full_name, device_imei, register_date and active are read without an exists
                    // check; getValue() gives null for an absent child, so these four must be
                    // present in the record.
                    driverName.setText(ArgoUtils.capitalizeWords(snapshot.child("full_name").getValue().toString()));

                    driver_device_id = snapshot.child("device_imei").getValue().toString();

                    // Runs again on every record change, so the notification label follows the
                    // current device id.
                    checkGCM(driver_device_id);

                    // register_date holds epoch milliseconds; it is parsed from the value's text
                    // form before formatting.
                    Long timestamp = Long.parseLong(snapshot.child("register_date").getValue().toString());
                    // The zone is fixed to Jakarta, whatever the device setting.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
                    String register_date = sdf.format(timestamp);

                    driverRegisterDate.setText(register_date);

                    // Three cases: "true" is the only value that enables the sync button;
                    // "suspended" and any other text both disable it.
                    if(snapshot.child("active").getValue().toString().equals("true"))
                    {
                        isActive = true;

                        btnSync.setEnabled(true);
                        driverStatus.setText("AKTIF");
                        driverStatus.setTextColor(Color.parseColor("#378311"));

                        driverTracking.setText("(ONLINE)");
                        driverTracking.setTextColor(Color.parseColor("#378311"));
                    }
                    else if(snapshot.child("active").getValue().toString().equals("suspended"))
                    {
                        isActive = false;

                        btnSync.setEnabled(false);
                        driverStatus.setText("DI SUSPENSI");
                        driverStatus.setTextColor(Color.RED);

                        driverTracking.setText("(OFFLINE)");
                        driverTracking.setTextColor(Color.RED);
                    }
                    else
                    {
                        // Unlike the two branches above, driverTracking is left as it was, so it
                        // keeps the layout text or whatever a previous snapshot set.
                        isActive = false;

                        btnSync.setEnabled(false);
                        driverStatus.setText("TIDAK AKTIF");
                        driverStatus.setTextColor(Color.RED);
                    }

                    if(snapshot.child("avatar").exists()) {
                        // The avatar download runs on a background thread and is started again
                        // each time the record changes.
                        new DisplayBitmapFromURL(driverAvatar).execute(snapshot.child("avatar").getValue().toString());
                    }

                    if(snapshot.child("info").exists()) {
                        // An empty info string keeps whatever text the view already has, which is
                        // also what update_status reads back.
                        if(!snapshot.child("info").getValue().toString().isEmpty()) {
                            driverInfo.setText(snapshot.child("info").getValue().toString());
                        }
                    }

                    if(snapshot.child("income").exists())
                    {
                        Long income = Long.parseLong(snapshot.child("income").getValue().toString());
                        // Locale.ITALY groups thousands with dots, so an income of 1500000 shows
                        // as "Rp 1.500.000".
                        driverIncome.setText("Rp " + NumberFormat.getNumberInstance(Locale.ITALY).format(income));
                    }

                    // The config read below writes the same label, so the fee shown is from
                    // whichever of the two callbacks finishes last.
                    if(snapshot.child("fee").exists())
                    {
                        Long fee = Long.parseLong(snapshot.child("fee").getValue().toString());
                        driverFee.setText("Rp " + NumberFormat.getNumberInstance(Locale.ITALY).format(fee));
                    }

                    if(snapshot.child("deposit").exists())
                    {
                        Long deposit = Long.parseLong(snapshot.child("deposit").getValue().toString());
                        driverDeposit.setText("Rp " + NumberFormat.getNumberInstance(Locale.ITALY).format(deposit));
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        Calendar now = Calendar.getInstance();
        // Month is zero-based in Calendar, hence the +1; March 2024 gives "20243" and November
        // 2024 gives "202411".
        year_month = String.valueOf(now.get(Calendar.YEAR)) + String.valueOf(now.get(Calendar.MONTH) + 1);

        String driver_records_url = "https://rides-db.example/driver_rsv_records/" + driver_id + "/" + year_month;
        Firebase ref_records = new Firebase(driver_records_url);

        ref_records.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each child counts as one reservation and a child whose value is exactly "1" also
                // counts as a registration; values 1, 0, 1 give "Mendaftar sebanyak 2 kali dari
                // total 3 reservasi".
                if(snapshot.exists()) {
                    int total_reservations = 0;
                    int total_registers = 0;

                    for(DataSnapshot data: snapshot.getChildren())
                    {
                        total_reservations++;
                        if(data.getValue().toString().equals("1"))
                        {
                            total_registers++;
                        }
                    }

                    driverReservations.setText("Mendaftar sebanyak " + total_registers + " kali dari total " + total_reservations + " reservasi");
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        Firebase ref_config = new Firebase("https://rides-db.example/config");
        ref_config.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // billing_amount is read without an exists check, so the config node must contain
                // it.
                Long fee = Long.parseLong(snapshot.child("billing_amount").getValue().toString());
                driverFee.setText("Rp " + NumberFormat.getNumberInstance(Locale.ITALY).format(fee));
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        // Start of today, used as the lower bound for listed suspensions
        SimpleDateFormat format_date = new SimpleDateFormat("dd-MMM-yyyy");
        String today_string = format_date.format(now.getTime());
        // If parsing fails this stays 0, and the query below then starts from time 0, keeping
        // every suspension whose time is set.
        long today_timestamp = 0;
        try {
            today_timestamp = format_date.parse(today_string).getTime();
        } catch(Exception e)
        {

        }

        Firebase ref_suspensions = new Firebase("https://rides-db.example/driver_suspend/" + driver_id);
        // Ordering by the time child and starting at today's midnight limits the listener to
        // suspensions timestamped today or later.
        suspensionsQuery = ref_suspensions.orderByChild("time").startAt(today_timestamp);
        // onChildAdded fires once for each matching child already stored and then for each new one
        // while the listener stays attached.
        suspensionsListener = suspensionsQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.exists()) {

                    // Entries missing either the time or the reason child add nothing to the lists
                    // or the layout.
                    if (dataSnapshot.child("time").exists() && dataSnapshot.child("reason").exists()) {
                        String time = dataSnapshot.child("time").getValue().toString();
                        String text = dataSnapshot.child("reason").getValue().toString();

                        Long tsLong = Long.parseLong(time);
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(tsLong);
                        // No part is zero-padded, so 21:05:07 on 3 April 2024 shows as
                        // "3/4/2024 21:5:7". The device time zone
                        // is used here, unlike the Jakarta zone used for the register date.
                        String timeString = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "/" + String.valueOf(cal.get(Calendar.MONTH) + 1) + "/" + String.valueOf(cal.get(Calendar.YEAR)) + " " +
                                String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(cal.get(Calendar.MINUTE)) + ":" + String.valueOf(cal.get(Calendar.SECOND));

                        // suspension_times and suspension_reasons are appended together, so the
                        // same index refers to one suspension in both.
                        suspension_times.add(timeString);
                        suspension_reasons.add(text);

                        // Each suspension adds three views in arrival order: the time in small
                        // text, the reason in larger text and a blank spacer line.
                        TextView text_time = new TextView(DriverProfileActivity.this);
                        text_time.setText(timeString);
                        text_time.setTextSize(10);
                        text_time.setTextColor(Color.WHITE);
                        text_time.setPadding(Constants.getPixelInDP(DriverProfileActivity.this, 10), 0, Constants.getPixelInDP(DriverProfileActivity.this, 10), 0);

                        TextView text_message = new TextView(DriverProfileActivity.this);
                        text_message.setText(text);
                        text_message.setTextSize(16);
                        text_message.setTextColor(Color.WHITE);
                        text_message.setPadding(Constants.getPixelInDP(DriverProfileActivity.this, 10), 0, Constants.getPixelInDP(DriverProfileActivity.this, 10), 0);

                        TextView text_space = new TextView(DriverProfileActivity.this);
                        text_space.setText(" ");

                        layoutSuspension.addView(text_time);
                        layoutSuspension.addView(text_message);
                        layoutSuspension.addView(text_space);
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {

            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildKey) {

            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        // The ad loads here so that onPause has an instance to show.
        requestNewInterstitial();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The map field is only set once the fragment's map is ready, so code that uses googleMap
        // before that point finds it null.
        final MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;

                // Turning on the my-location layer is what lets sync_position read the device fix
                // through getMyLocation.
                googleMap.setMyLocationEnabled(true);

                // Both methods return null, which makes the map fall back to its default info
                // window.
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });

                googleMap.getUiSettings().setZoomControlsEnabled(true);
            }
        });

        Firebase ref = new Firebase("https://rides-db.example/driver_geolocations");
        GeoFire geoFire = new GeoFire(ref);
        // GeoFire reads the stored location once for this driver's key; the entry is the one
        // sync_position writes.
        geoFire.getLocation(driver_id, new LocationCallback() {
            @Override
            public void onLocationResult(String key, final GeoLocation location) {
                // location is null when the driver has no stored geolocation, and then no marker
                // is placed.
                if(location != null) {
                    // The location may come before the map is ready: the marker waits for the map.
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            googleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(location.latitude, location.longitude)));
                            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.latitude, location.longitude)));
                            // Zooms to level 16 over 2000 milliseconds after jumping to the marker
                            // position.
                            googleMap.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_driver_profile, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads an image on a background thread and hands the result to the UI thread, where only
     * onPostExecute touches the ImageView.
     */
    private class DisplayBitmapFromURL extends AsyncTask<String, Integer, String> {

        Drawable drawable;
        ImageView imageView;
        String url;

        public DisplayBitmapFromURL(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected String doInBackground(String... urls) {
            // Only the first argument is used; execute is always called with one URL here.
            url = urls[0];
            try {
                InputStream is = (InputStream) new URL(url).getContent();
                drawable = Drawable.createFromStream(is, "src name");
                is.close();
                // The returned marker string is what onPostExecute checks to decide whether
                // drawable is usable.
                return "ok";
            } catch (Exception e) {
                Log.e("OA - Driver Profile", "Error fetching image:" + e.toString());
                return "not ok";
            }
        }

        @Override
        protected void onPostExecute(String hasil) {
            // On failure the ImageView keeps its current image.
            if(hasil.equals("ok")) {
                imageView.setImageDrawable(drawable);
            }
        }
    }

    @Override
    protected void onPause() {
        // The interstitial is shown each time the screen loses focus, and finish then closes this
        // activity, so returning to the profile starts it afresh through onCreate.
        mInterstitialAd.show();
        super.onPause();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Detaching both live listeners stops their callbacks from touching this activity's views
        // after it is gone.
        ref_driver.removeEventListener(driverListener);
        suspensionsQuery.removeEventListener(suspensionsListener);
        super.onDestroy();
    }

    public void sync_position(View view)
    {
        try {
            // A null getMyLocation(), for example before the first fix or before the map is
            // ready, throws and is caught below as "GPS not ready".
            if(googleMap.getMyLocation().getAccuracy() <= Constants.GPS.MAX_LOCATION_ACCURACY) {
                Double latitude = googleMap.getMyLocation().getLatitude();
                Double longitude = googleMap.getMyLocation().getLongitude();

                Firebase ref = new Firebase("https://rides-db.example/driver_geolocations");
                GeoFire geoFire = new GeoFire(ref);
                // Writes the GeoFire entry that onStart reads back to place the map marker.
                geoFire.setLocation(driver_id, new GeoLocation(latitude, longitude));

                Firebase ref_driver = new Firebase("https://rides-db.example/drivers/" + driver_id);
                ref_driver.child("last_lat").setValue(latitude);
                ref_driver.child("last_lng").setValue(longitude);
                // ServerValue.TIMESTAMP is replaced by the server's own clock on write, so the
                // stored time does not depend on the device clock.
                ref_driver.child("last_location_update").setValue(ServerValue.TIMESTAMP);

                Toast.makeText(getApplicationContext(), "Lokasi telah sinkron", Toast.LENGTH_LONG).show();

                // Finishing and relaunching with the same intent reruns onCreate and onStart,
                // which reloads the record and moves the marker to the new position.
                finish();
                startActivity(getIntent());
            } else {
                Toast.makeText(getApplicationContext(), "Tunggu sebentar sampai GPS lock terlebih dahulu", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), "GPS belum siap, ulangi beberapa saat lagi", Toast.LENGTH_LONG).show();
        }
    }

    public void register_gcm(View view)
    {
        // Normalising null to empty lets one equals check below cover both "record not loaded"
        // cases.
        if (driver_device_id == null) {
            driver_device_id = "";
        }

        if(driver_device_id.equals(""))
        {
            Toast.makeText(getApplicationContext(), "Sedang sibuk mengambil data driver. Silahkan ulangi beberapa saat lagi.", Toast.LENGTH_LONG).show();
        }
        else {
            new RegisterGCM().execute();
        }
    }

    public void test_gcm(View view)
    {
        if (driver_device_id == null) {
            driver_device_id = "";
        }

        if(driver_device_id.equals(""))
        {
            Toast.makeText(getApplicationContext(), "Sedang sibuk mengambil data driver. Silahkan ulangi beberapa saat lagi.", Toast.LENGTH_LONG).show();
        }
        else {
            // The HTTP post runs on a separate thread because network calls must stay off the UI
            // thread; the toast below appears as soon as the thread starts.
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> post_params = new HashMap<String, String>();
                    post_params.put("act", "send");
                    post_params.put("device_id", driver_device_id);
                    // The activity parameter is sent empty for this test notification.
                    post_params.put("activity", "");
                    post_params.put("title", "Test Notifikasi");
                    post_params.put("message", "Notifikasi berjalan dengan baik");
                    Constants.post("https://www.rides-host.example/gcm_send_fb.php", post_params);
                }
            }.start();

            Toast.makeText(getApplicationContext(), "Notifikasi telah dikirim. Silahkan cek.", Toast.LENGTH_LONG).show();
        }
    }

    public void update_status(View view)
    {
        // Line breaks are removed before saving, so "Siap\nnarik" is stored as "Siapnarik".
        String info = driverInfo.getText().toString().replaceAll("[\n\r]", "");

        if(!driver_id.isEmpty() && driver_id != null) {
            // Writing the info child changes the driver record, so driverListener fires again and
            // sets driverInfo to the stored text.
            Firebase ref_info = new Firebase("https://rides-db.example/drivers/" + driver_id + "/info");
            ref_info.setValue(info);

            Toast.makeText(getApplicationContext(), "Info telah di update", Toast.LENGTH_LONG).show();
        }
    }

    private void requestNewInterstitial() {
        // Each call builds a fresh ad object and starts its load; onCreate calls this once per
        // activity instance.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.banner_interstitial));

        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
    }

    private void checkGCM(String device_id)
    {
        // Any value stored under this device id counts as registered; the label turns red when the
        // node is absent.
        Firebase ref_gcm = new Firebase("https://rides-db.example/gcm/" + device_id);
        ref_gcm.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    driverNotification.setText("(AKTIF)");
                    driverNotification.setTextColor(Color.parseColor("#378311"));
                } else {
                    driverNotification.setText("(TIDAK AKTIF)");
                    driverNotification.setTextColor(Color.RED);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Fetches a push token and registers it with the HTTP endpoint in the background, then records
     * the outcome in shared preferences and updates the notification label on the UI thread.
     */
    private class RegisterGCM extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String... id) {
            // Stays empty when the token request or the post throws, which onPostExecute treats as
            // a failed registration.
            String hasil = "";
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            try {
                // getToken blocks on network work, which is why it runs inside doInBackground.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        "GCM", null);
                Log.d("OA - Driver Profile", "GCM registration token received");

                Map<String, String> post_params = new HashMap<String, String>();
                post_params.put("act", "register");
                post_params.put("device_id", driver_device_id);
                post_params.put("token", token);
                hasil = Constants.post("https://www.rides-host.example/gcm_registration_fb.php", post_params);
                Log.d("OA - Driver Profile", "GCM registration from profile response: " + hasil);
            } catch (Exception e) {
                Log.d("OA - Driver Profile", "GCM registration from profile token failed: " + e.toString());
            }
            return hasil;
        }

        @Override
        protected void onPostExecute(String result) {
            boolean gcmReady = false;

            // Only the exact reply "success:token registered" counts as success; an empty result
            // or any other reply stores notification_ready as "false".
            if (result.equals("")) {
                SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.app_shared_preference), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("notification_ready", "false");
                editor.commit();
            } else if (result.equals("success:token registered")) {
                SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.app_shared_preference), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("notification_ready", "true");
                // The success branch also stores the literal "73" under stored_version, next to
                // notification_ready.
                editor.putString("stored_version", String.valueOf(73));
                editor.commit();
                gcmReady = true;
            } else {
                SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.app_shared_preference), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("notification_ready", "false");
                editor.commit();
            }

            // Failure both resets the label to red and shows a dialog; success sets the label
            // green and shows a toast.
            if (gcmReady == false) {

                driverNotification.setText("(TIDAK AKTIF)");
                driverNotification.setTextColor(Color.RED);

                Log.d("OA - Driver Profile", "GCM still failed to register. Notifying user...");
                AlertDialog alertDialog = new AlertDialog.Builder(DriverProfileActivity.this).create();
                alertDialog.setTitle("Notifikasi error");
                alertDialog.setMessage("Mohon maaf. Notifikasi gagal di aktifkan. Pastikan smartphone anda terkoneksi dengan internet");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            } else {
                driverNotification.setText("(AKTIF)");
                driverNotification.setTextColor(Color.parseColor("#378311"));

                Toast.makeText(getApplicationContext(), "Notifikasi berhasil diaktifkan", Toast.LENGTH_LONG).show();
            }
        }
    }
}
