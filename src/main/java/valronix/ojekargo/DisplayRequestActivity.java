/*
 * Shows one incoming ride or delivery request to a driver and handles the driver's answer to it.
 * onCreate reads the driver id from shared preferences and attaches a continuous Firebase listener
 * to that driver's request node; each change refills the labels, drops a map marker, enables the
 * buttons or hands off to another screen. accept_request, reject_request, send_message and
 * show_directions are button handlers that write status changes back to the same node, notify the
 * customer and start or stop the PickupProgressTracker service. onStart wakes the screen and
 * starts a self-repeating AsyncTask that flashes the accept button while the request is still
 * unanswered.
 */
package valronix.ojekargo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DisplayRequestActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Connected in buildGoogleApiClient; onConnected reads the last known location through it.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Null until onMapReady runs, so every use either checks for null or sits inside a try block.
     */
    GoogleMap googleMap ;

    /**
     * Read once in onCreate and used in every Firebase path under drivers/, driver_transactions/
     * and the chat intent; an empty string if the preference was never set.
     */
    String driver_id;
    String driver_name = "";

    TextView requestDate;
    TextView requestAddress;
    TextView requestInfo;
    TextView requestCallType;
    String request_address;
    String request_info;
    String request_lat;
    String request_lng;
    /**
     * Latest status from the request node; FlashButton keeps flashing only while it is null or
     * "requested".
     */
    String request_status;
    String request_time;
    String request_customer_id;
    String request_call_type;
    String request_recipient_name;
    String request_recipient_phone;
    String request_recipient_info;
    String request_recipient_distance;
    String request_recipient_fare;

    Button btnAccept;
    Button btnReject;
    Button btnMessage;
    Button btnShowDirections;

    /**
     * Driver's request node; the listener below and every status write in the button handlers go
     * through this one reference.
     */
    Firebase ref;
    ValueEventListener refListener;

    LinearLayout formCourierInfo;
    TextView requestCustomerName;
    TextView requestRecipientName;
    TextView requestRecipientPhone;
    TextView requestRecipientInfo;
    TextView requestRecipientDistance;
    TextView requestRecipientFare;

    /**
     * Toggles between 0 and 1 on each FlashButton tick to pick one of the two button colours.
     */
    int flash_state = 0;

    Activity myActivity;
    /**
     * Filled once, asynchronously, from the config node; stays null until that read returns, and
     * accept_request then writes "0" as the starting fare.
     */
    Integer minimum_order;
    /**
     * Created lazily in wakeDevice and kept so onDestroy can re-enable the same keyguard it
     * disabled.
     */
    KeyguardManager.KeyguardLock keyguardLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Asks the window to dismiss the lock screen so the request is visible when it
            // arrives; any exception is ignored and the activity still loads.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        catch (Exception e) {

        }

        setContentView(R.layout.activity_display_request);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AssetManager assetMgr = getApplicationContext().getAssets();
        Typeface font = Typeface.createFromAsset(assetMgr, "fonts/BebasNeueBold.ttf");

        // Kept so the anonymous listeners can build intents with this activity as context.
        myActivity = this;
        Firebase.setAndroidContext(this);

        requestCallType = (TextView)findViewById(R.id.request_call_type);
        requestDate = (TextView)findViewById(R.id.request_date);
        requestAddress = (TextView)findViewById(R.id.request_address);
        requestInfo = (TextView)findViewById(R.id.request_info);

        btnAccept = (Button)findViewById(R.id.buttonAccept);
        btnAccept.setTypeface(font);

        btnReject = (Button)findViewById(R.id.buttonReject);
        btnReject.setTypeface(font);

        btnMessage = (Button)findViewById(R.id.buttonChat);
        btnMessage.setTypeface(font);

        btnShowDirections = (Button)findViewById(R.id.btnShowDirections);
        btnShowDirections.setTypeface(font);

        // Accept, reject and chat stay disabled until the request listener has loaded the request,
        // so their handlers never run with request_customer_id still null.
        btnAccept.setEnabled(false);
        btnReject.setEnabled(false);
        btnMessage.setEnabled(false);

        TextView textCallType = (TextView)findViewById(R.id.titleCallType);
        textCallType.setTypeface(font);

        ((TextView)findViewById(R.id.titleMain)).setTypeface(font);
        ((TextView)findViewById(R.id.titleTrxTime)).setTypeface(font);
        ((TextView)findViewById(R.id.titleCustomerName)).setTypeface(font);
        ((TextView)findViewById(R.id.titleAddress)).setTypeface(font);
        ((TextView)findViewById(R.id.titleDestination)).setTypeface(font);

        formCourierInfo = (LinearLayout)findViewById(R.id.formCourierInfo);
        requestRecipientName = (TextView)findViewById(R.id.rsv_recipient_name);
        requestRecipientPhone = (TextView)findViewById(R.id.rsv_recipient_phone);
        requestRecipientInfo = (TextView)findViewById(R.id.rsv_recipient_info);
        requestRecipientDistance = (TextView)findViewById(R.id.rsv_recipient_distance);
        requestRecipientFare = (TextView)findViewById(R.id.rsv_recipient_fare);
        requestCustomerName = (TextView)findViewById(R.id.request_customer_name);

        TextView titleRecipientName = (TextView)findViewById(R.id.titleRecipientName);
        titleRecipientName.setTypeface(font);
        TextView titleRecipientPhone = (TextView)findViewById(R.id.titleRecipientPhone);
        titleRecipientPhone.setTypeface(font);
        TextView titleRecipientInfo = (TextView)findViewById(R.id.titleRecipientInfo);
        titleRecipientInfo.setTypeface(font);

        TextView titleDistance = (TextView)findViewById(R.id.titleDistanceInKM);
        titleDistance.setTypeface(font);

        TextView titleTotalFare = (TextView)findViewById(R.id.titleTotalFare);
        titleTotalFare.setTypeface(font);

        // get a reference to the fragment by its ID
        MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
        // set a callback for when the map is ready for use
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Stored for the request listener and onConnected, which may run before or after
                // this callback.
                googleMap = map;

                // Both methods return null, so the map falls back to its default info window for
                // markers.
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
                googleMap.setMyLocationEnabled(true);

                // Zoom only; the camera target is set in onConnected once a last location is
                // known.
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
            }
        });

        // Starts the location client now; its onConnected may fire before the map is ready, and
        // then its camera move fails inside the try block and is skipped.
        buildGoogleApiClient();

        SharedPreferences prefs = getSharedPreferences(
                getResources().getString(R.string.app_shared_preference), Context.MODE_PRIVATE);
        driver_id = prefs.getString("driver_id", "");
        driver_name = prefs.getString("driver_full_name", "");

        Firebase configRef = new Firebase("https://ride-db.example/config");
        // One-time read; minimum_order is parsed with Integer.parseInt, so the stored value must
        // be integer text.
        configRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                minimum_order = Integer.parseInt(snapshot.child("minimum_order").getValue().toString());
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        ref = new Firebase("https://ride-db.example"
                + "/drivers/" + driver_id
                + "/request");

        // Fires on attach and on every later change to the request node, so the screen tracks
        // status changes made by the customer or by this activity's own writes.
        refListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Every field read below uses getValue().toString(), so call_type, customer_id,
                // status, request_time, customer_address, customer_info, customer_lat and
                // customer_lng must all be present when the node exists.
                if(snapshot.exists()) {
                    request_call_type = snapshot.child("call_type").getValue().toString();
                    request_customer_id = snapshot.child("customer_id").getValue().toString();
                    request_status = snapshot.child("status").getValue().toString();
                    request_time = snapshot.child("request_time").getValue().toString();
                    request_address = snapshot.child("customer_address").getValue().toString();
                    request_info = snapshot.child("customer_info").getValue().toString();
                    request_lat = snapshot.child("customer_lat").getValue().toString();
                    request_lng = snapshot.child("customer_lng").getValue().toString();
                    // distance_in_km and total_fare are optional; missing values become "0 km" and
                    // "5000".
                    request_recipient_distance = snapshot.child("distance_in_km").exists()
                            ? snapshot.child("distance_in_km").getValue().toString()
                            : "0 km";
                    request_recipient_fare = snapshot.child("total_fare").exists()
                            ? snapshot.child("total_fare").getValue().toString()
                            : "5000";
                    requestRecipientDistance.setText(request_recipient_distance);
                    // Italian locale groups thousands with a dot: a fare of 12500 shows as "Rp
                    // 12.500", and the default 5000 as "Rp 5.000". total_fare must be integer text
                    // or parseInt throws.
                    requestRecipientFare.setText("Rp " + NumberFormat.getNumberInstance(Locale.ITALY).format(
                            Integer.parseInt(request_recipient_fare)));

                    // Separate one-time lookup of the customer's profile; it completes
                    // asynchronously, after the rest of this callback.
                    Firebase firebaseCustomer = new Firebase("https://ride-db.example"
                            + "/customers/" + request_customer_id);
                    firebaseCustomer.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // Shown as-is when title or nickname is missing, because the exception
                            // from the null value is swallowed.
                            String customerName = "Data tidak tersedia";
                            try {
                                customerName = snapshot.child("title").getValue().toString()
                                        + " " + snapshot.child("nickname").getValue().toString();
                            } catch(Exception e) {}

                            requestCustomerName.setText(customerName);
                        }

                        @Override
                        public void onCancelled(FirebaseError error) {

                        }
                    });

                    // Only "goods" requests show the recipient form and read recipient_name,
                    // recipient_phone and recipient_info, which must then exist; every other call
                    // type is labelled as a passenger ride.
                    if (request_call_type.equals("goods")) {
                        requestCallType.setText("Antar Barang");
                        formCourierInfo.setVisibility(View.VISIBLE);
                        request_recipient_name = snapshot.child("recipient_name").getValue().toString();
                        request_recipient_phone = snapshot.child("recipient_phone").getValue().toString();
                        request_recipient_info = snapshot.child("recipient_info").getValue().toString();
                        requestRecipientName.setText(request_recipient_name);
                        requestRecipientPhone.setText(request_recipient_phone);
                        requestRecipientInfo.setText(request_recipient_info);
                    } else {
                        requestCallType.setText("Antar Penumpang");
                    }

                    btnShowDirections.setEnabled(true);

                    // For "initialized" and "started" the listener is removed before finishing so
                    // later changes do not reopen the next screen a second time; that screen then
                    // takes over the same request.
                    if(request_status.equals("initialized")) {
                        ref.removeEventListener(refListener);
                        finish();
                        Intent intentAcceptedRequest = new Intent(myActivity, ArgoInitializedActivity.class);
                        startActivity(intentAcceptedRequest);
                    }

                    if(request_status.equals("started")) {
                        ref.removeEventListener(refListener);
                        finish();
                        Intent intentStartedActivity = new Intent(myActivity, ArgoStartedActivity.class);
                        startActivity(intentStartedActivity);
                    }

                    // Any status other than "finished" or "canceled" falls into the else branch
                    // below, including the two hand-off statuses above, so the labels are still
                    // filled while the activity finishes.
                    if(request_status.equals("finished") || request_status.equals("canceled")){
                        ref.removeEventListener(refListener);
                        Toast.makeText(getApplicationContext(), "Panggilan telah dibatalkan", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else {
                        // A marker is added on every data change without removing earlier ones; if
                        // the map is not ready yet, no marker is drawn for this update.
                        if (googleMap != null) googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(request_lat), Double.parseDouble(request_lng))));

                        requestAddress.setText(request_address);
                        requestInfo.setText(request_info);
                        // request_time is epoch milliseconds stored as text.
                        Long longReqTime = Long.parseLong(request_time);
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(longReqTime);

                        // Fields are joined without zero padding and the month is shifted from its
                        // zero-based index, so month index 2, hour 9, minute 7, second 3 render as
                        // "…/3/… 9:7:3".
                        String requestTimeString = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "/"
                                + String.valueOf(cal.get(Calendar.MONTH) + 1) + "/"
                                + String.valueOf(cal.get(Calendar.YEAR)) + " "
                                + String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + ":"
                                + String.valueOf(cal.get(Calendar.MINUTE)) + ":"
                                + String.valueOf(cal.get(Calendar.SECOND));
                        // Appends the relative age from ArgoUtils.convertToTimelapse in
                        // parentheses after the absolute time.
                        requestDate.setText(requestTimeString + " (" + ArgoUtils.convertToTimelapse(Long.parseLong(request_time)) + ")");

                        btnAccept.setEnabled(true);
                        btnReject.setEnabled(true);

                        btnMessage.setEnabled(true);

                        // Once accepted, reject is disabled here and the accept label changes, so
                        // accept_request, which compares against "terima panggilan", takes its
                        // start-ride branch; onResume re-enables reject as the report-and-cancel
                        // button.
                        if (request_status.equals("accepted")) {
                            btnReject.setEnabled(false);
                            btnAccept.setText("MULAI SEWA");
                        }
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        // Attached last, after every view and field the callback uses has been set.
        ref.addValueEventListener(refListener);
    }

    @Override
    public void onStart(){
        super.onStart();

        // Run on every start, so the screen wakes each time the activity comes to the foreground.
        wakeDevice();
        // Starts the chain of 250 ms FlashButton tasks; each task schedules the next one itself.
        new FlashButton().execute();
    }

    @Override
    protected void onDestroy() {
        // Detaches the request listener so it no longer calls finish or startActivity on a
        // destroyed activity.
        ref.removeEventListener(refListener);
        // Restores the lock screen disabled in wakeDevice; keyguardLock is set in onStart, which
        // runs before this.
        keyguardLock.reenableKeyguard();
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Local reference to the same request node as the field, used for a single read each time
        // the activity resumes.
        Firebase ref = new Firebase("https://ride-db.example"
                + "/drivers/" + driver_id
                + "/request");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.exists()){
                    if(snapshot.child("status").exists()) {
                        String request_status = snapshot.child("status").getValue().toString();
                        // An empty, finished, rejected or canceled status means nothing is left to
                        // show, so the activity closes.
                        if (request_status.equals("") || request_status.equals("finished")
                                || request_status.equals("rejected") || request_status.equals("canceled")) {
                            Log.d("OA - Display Request", "No tracking status");
                            finish();
                        } else if (request_status.equals("accepted")) {
                            // Switches reject into report-and-cancel mode, the text reject_request
                            // checks to choose its dialog.
                            btnReject.setEnabled(true);
                            btnReject.setText("LAPOR & BATALKAN");
                        }
                    }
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
        getMenuInflater().inflate(R.menu.menu_display_request, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The reject button's current text selects the mode: after acceptance it files a report and
     * cancels, before acceptance it is a plain refusal. Both paths run only after the driver
     * confirms in a dialog.
     */
    public void reject_request(View view){
        if(btnReject.getText().equals("LAPOR & BATALKAN")){
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle("Anda yakin?");
            ad.setMessage("Pembatalan sepihak dari driver akan tercatat di system. Apakah tetap ingin membatalkan?");
            ad.setButton(DialogInterface.BUTTON_POSITIVE, "YA", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // push() makes a new child with a generated key, so each report is kept as a
                    // separate entry; the server fills in the timestamp.
                    Firebase reportRef = new Firebase("https://ride-db.example" + "/customer_reports/" + request_customer_id);
                    reportRef = reportRef.push();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("driver_id", driver_id);
                    map.put("timestamp", ServerValue.TIMESTAMP);
                    reportRef.setValue(map);
                    // Marks the request rejected, which the request listener sees but does not act
                    // on, since "rejected" is not one of its hand-off statuses; the finish() below
                    // closes the screen.
                    ref.child("status").setValue("rejected");
                    Firebase firebaseRef = new Firebase("https://ride-db.example" + "/customers/"
                            + request_customer_id);
                    // Clears the customer's current request pointer so the customer side is no
                    // longer tied to this driver.
                    firebaseRef.child("current_request").setValue("");
                    // notify customer
                    NotificationAgent.notify_customer(
                        getApplicationContext(),
                        "",
                        request_customer_id,
                        "Panggilan ojek dibatalkan",
                        "Pengojek tidak dapat menemukan posisi anda"
                    );
                    // Same title and message as the NotificationAgent call, sent again through the
                    // HTTP push endpoint.
                    final Map<String, String> post_params = new HashMap<String, String>();
                    post_params.put("act", "send");
                    post_params.put("device_id", request_customer_id);
                    post_params.put("activity", "");
                    post_params.put("title", "Panggilan ojek dibatalkan");
                    post_params.put("message", "Pengojek tidak dapat menemukan posisi anda");
                    // Runs Constants.post on a background thread because Android forbids network
                    // calls on the main thread.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            Constants.post("http://www.ride-app.example/gcm_send_fb.php", post_params);
                        }
                    };

                    thread.start();
                    // Finishes without waiting for the writes or the HTTP post; the post keeps
                    // running on its own thread.
                    finish();
                }
            });
            ad.setButton(DialogInterface.BUTTON_NEGATIVE, "TIDAK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
        }
        else{
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle("Tolak panggilan?");
            ad.setMessage("Dalam satu bulan 3x menolak panggilan maka akun anda akan terkena suspen otomatis. Anda yakin ingin menolak panggilan ini?");
            ad.setButton(DialogInterface.BUTTON_POSITIVE, "YA", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same steps as the report-and-cancel path except that no customer report is
                    // written.
                    ref.child("status").setValue("rejected");

                    Firebase firebaseRef = new Firebase("https://ride-db.example" + "/customers/"
                            + request_customer_id);
                    firebaseRef.child("current_request").setValue("");
                    // notify customer
                    NotificationAgent.notify_customer(
                        getApplicationContext(),
                        "",
                        request_customer_id,
                        "Panggilan ojek gagal",
                        "Ojek yang dipangil tidak dapat melayani"
                    );
                    final Map<String, String> post_params = new HashMap<String, String>();
                    post_params.put("act", "send");
                    post_params.put("device_id", request_customer_id);
                    post_params.put("activity", "");
                    post_params.put("title", "Panggilan ojek gagal");
                    post_params.put("message", "Ojek yang dipangil tidak dapat melayani");
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            Constants.post("http://www.ride-app.example/gcm_send_fb.php", post_params);
                        }
                    };

                    thread.start();
                    finish();
                }
            });
            ad.setButton(DialogInterface.BUTTON_NEGATIVE, "TIDAK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
        }
    }

    /**
     * Two-step button: the first tap accepts the request, the second, confirmed through a dialog,
     * starts the ride and hands off to ArgoStartedActivity.
     */
    public void accept_request(View view){
        // The match is exact and case-sensitive; any other text, including the "mulai sewa" and
        // "MULAI SEWA" set in this class, leads to the start-ride branch.
        if(btnAccept.getText().toString().equals("terima panggilan")) {
            // The request listener sees "accepted" and disables reject, and this method then
            // re-enables it as report-and-cancel right after.
            ref.child("status").setValue("accepted");
            btnReject.setText("LAPOR & BATALKAN");
            btnReject.setEnabled(true);
            btnAccept.setText("mulai sewa");

            // start location tracker (in background)
            Intent driver_location_service = new Intent(this, PickupProgressTracker.class);
            // The driver id travels in the intent extras, and the action string tells
            // PickupProgressTracker to start in the foreground.
            Bundle extras = new Bundle();
            extras.putString("driver_id", driver_id);
            driver_location_service.putExtras(extras);
            driver_location_service.setAction("com.valronix.ojekargo.action.startforeground");
            startService(driver_location_service);

            // notify customer
            NotificationAgent.notify_customer(
                getApplicationContext(),
                "CallDriverActivity",
                request_customer_id,
                "Ojek tersedia",
                "Pengojek bersedia menjemput anda"
            );
            // Activity name "CallDriverActivity" is passed so the customer's notification opens
            // that screen.
            final Map<String, String> post_params = new HashMap<String, String>();
            post_params.put("act", "send");
            post_params.put("device_id", request_customer_id);
            post_params.put("activity", "CallDriverActivity");
            post_params.put("title", "Ojek tersedia");
            post_params.put("message", "Pengojek bersedia menjemput anda");
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Constants.post("http://www.ride-app.example/gcm_send_fb.php", post_params);
                }
            };

            thread.start();
        }
        else {
            // TextView used as AlertDialog title.
            AlertDialog ad = new AlertDialog.Builder(this).create();
            // Title and message are plain TextViews in a vertical layout, so the dialog uses that
            // view instead of setTitle and setMessage.
            TextView titleView = new TextView(this);
            titleView.setText("Perhatian!");
            titleView.setTypeface(null, Typeface.BOLD);

            // TextView used as AlertDialog message
            TextView messageView = new TextView(this);
            // Padding comes from Constants.getPixelInDP for 10 and 20, applied as message top
            // padding and as padding on all four sides of the layout.
            int padding_in_px = Constants.getPixelInDP(this, 10);
            messageView.setPadding(0, padding_in_px, 0, 0);
            messageView.setText("Apakah anda yakin sudah berada di lokasi penjemputan dan ingin memulai sewa?");
            messageView.setTypeface(null, Typeface.BOLD);

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(titleView);
            layout.addView(messageView);
            padding_in_px = Constants.getPixelInDP(this, 20);
            layout.setPadding(padding_in_px,padding_in_px,padding_in_px,padding_in_px);

            ad.setView(layout);

            ad.setButton(DialogInterface.BUTTON_POSITIVE, "YA", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // stop foreground tracker
                    Intent driver_location_service = new Intent(DisplayRequestActivity.this, PickupProgressTracker.class);
                    Bundle extras = new Bundle();
                    extras.putString("driver_id", driver_id);
                    driver_location_service.putExtras(extras);
                    // Same service and extras as on accept, but with the stop action, ending the
                    // foreground tracking used while driving to the pickup.
                    driver_location_service.setAction("com.valronix.ojekargo.action.stopforeground");
                    startService(driver_location_service);

                    // notify customer about driver location
                    NotificationAgent.notify_customer(
                        getApplicationContext(),
                        "CallDriverActivity",
                        request_customer_id,
                        "Ojek Datang",
                        "Pengojek telah sampai di lokasi anda"
                    );
                    final Map<String, String> post_params = new HashMap<String, String>();
                    post_params.put("act", "send");
                    post_params.put("device_id", request_customer_id);
                    post_params.put("activity", "CallDriverActivity");
                    post_params.put("title", "Ojek Datang");
                    post_params.put("message", "Pengojek telah sampai di lokasi anda");
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            Constants.post("http://www.ride-app.example/gcm_send_fb.php", post_params);
                        }
                    };

                    thread.start();

                    // Key for this ride's transaction and public tracking nodes: current time in
                    // milliseconds minus a fixed constant, so a clock reading 90000 ms past that
                    // constant gives "90000".
                    String trx_time = String.valueOf(System.currentTimeMillis() - 1420045200000L);
                    Firebase firebaseRef;
                    // Start and finish coordinates are both seeded with the pickup point, and
                    // details start at zero duration and distance.
                    firebaseRef = new Firebase("https://ride-db.example"
                            + "/driver_transactions/"
                            + driver_id
                            + "/" + trx_time
                            + "/start");
                    firebaseRef.child("lat").setValue(request_lat);
                    firebaseRef.child("lng").setValue(request_lng);
                    firebaseRef = new Firebase("https://ride-db.example"
                            + "/driver_transactions/"
                            + driver_id
                            + "/" + trx_time
                            + "/finish");
                    firebaseRef.child("lat").setValue(request_lat);
                    firebaseRef.child("lng").setValue(request_lng);
                    // Only the finish node gets a server timestamp here.
                    firebaseRef.child("time_stamp").setValue(ServerValue.TIMESTAMP);
                    Firebase detailsRef = new Firebase("https://ride-db.example"
                            + "/driver_transactions/"
                            + driver_id
                            + "/" + trx_time
                            + "/details");
                    detailsRef.child("duration").setValue("0");
                    detailsRef.child("distance_in_km").setValue("0");
                    detailsRef.child("distance_in_meter").setValue("0");
                    detailsRef.child("driver_id").setValue(driver_id);
                    detailsRef.child("driver_name").setValue(driver_name);
                    detailsRef.child("customer_id").setValue(request_customer_id);
                    // Public tracking entry under the same key, linking driver and customer.
                    firebaseRef = new Firebase("https://ride-db.example"
                            + "/public_tracking/"
                            + trx_time);
                    firebaseRef.child("driver_id").setValue(driver_id);
                    firebaseRef.child("customer_id").setValue(request_customer_id);

                    // set minimum order as initial (total)
                    if(minimum_order != null)
                    {
                        // Starting total fare is the configured minimum order, or "0" if the
                        // config read has not returned.
                        detailsRef.child("total_fare").setValue(String.valueOf(minimum_order));
                    }
                    else {
                        detailsRef.child("total_fare").setValue("0");
                    }
                    // tracking_id and status are written in one updateChildren call so both change
                    // in a single update.
                    Map<String, Object> updated_status = new HashMap<String, Object>();
                    updated_status.put("tracking_id", trx_time);
                    updated_status.put("status", "started"); // start directly

                    // The request listener also reacts to "started" by opening
                    // ArgoStartedActivity.
                    ref.updateChildren(updated_status, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            // On a write error the activity stays open and shows a toast so the
                            // driver can tap again.
                            if (firebaseError != null) {
                                Toast.makeText(getApplicationContext(), "Coba lagi beberapa saat", Toast.LENGTH_LONG).show();
                                return;
                            }
                            finish();
                            Intent intentStartedActivity = new Intent(myActivity, ArgoStartedActivity.class);
                            // CLEAR_TOP reuses an existing ArgoStartedActivity in the task,
                            // closing any activities above it rather than stacking another copy.
                            intentStartedActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intentStartedActivity);
                            Log.d("OA - Call Driver", "Finished by mulai sewa button");
                        }
                    });
                }
            });

            ad.setButton(AlertDialog.BUTTON_NEGATIVE, "TIDAK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
        }
    }

    /**
     * Opens the chat for this driver and customer with the role "Driver"; the button is enabled
     * only after request_customer_id has been loaded.
     */
    public void send_message(View view){
        Intent chatIntent = new Intent(this, MessagingActivity.class);
        chatIntent.putExtra("driver_id", driver_id);
        chatIntent.putExtra("customer_id", request_customer_id);
        chatIntent.putExtra("user", "Driver");
        startActivity(chatIntent);
    }

    /**
     * Builds a client with only the fused location API; the callbacks below are this activity.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // If there is no last known location or the map is not ready yet, the exception is
        // swallowed and the camera keeps its position.
        Location mLocation = null;

        try {
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // Moves to the driver's last location, then zooms to 13, wider than the 15 set in
            // onMapReady.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(
                    new LatLng(mLocation.getLatitude(), mLocation.getLongitude())));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(13), 2000, null);
        }
        catch(Exception e) {}
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Briefly holds a partial wake lock while disabling the keyguard, then releases it; the
     * keyguard stays disabled until onDestroy re-enables it.
     */
    public void wakeDevice() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"INCOMING_REQUEST");
        wakeLock.acquire();

        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Created only once, so repeated onStart calls disable the same lock that onDestroy later
        // re-enables.
        if (keyguardLock == null) keyguardLock = km.newKeyguardLock("OA - ");
        keyguardLock.disableKeyguard();

        wakeLock.release();
    }

    /**
     * One tick of the accept-button flash: sleep in the background, then swap colours on the main
     * thread and, if still needed, start the next tick.
     */
    private class FlashButton extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... params) {
            try {
                // The 250 ms pause sets the flash rate: one colour change every quarter second.
                Thread.sleep(250);
            }
            catch(Exception e) {}

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The two fixed colours alternate, tracked by flash_state.
            if(flash_state == 0) {
                btnAccept.setBackgroundColor(0xFF378311);
                flash_state = 1;
            }
            else {
                btnAccept.setBackgroundColor(0xFFCD0000);
                flash_state = 0;
            }

            btnAccept.invalidate();

            // The chain stops once the activity is finishing, so no new task is queued after
            // finish().
            if (!isFinishing()) {
                // Keeps flashing while no request has loaded yet or the status is still
                // "requested"; any other status stops the chain with the second colour left on.
                if (request_status == null || request_status.equals("requested")) {
                    // try again :)
                    new FlashButton().execute();
                } else {
                    btnAccept.setBackgroundColor(0xFFCD0000);
                }
            }
        }
    }

    /**
     * Passes the pickup coordinates to the Google Maps app's turn-by-turn navigation.
     */
    public void show_directions(View view) {
        try{
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + request_lat + "," + request_lng);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Setting the package limits the intent to the Maps app; if it is missing,
            // startActivity throws and the catch shows a toast instead.
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        }
        catch(Exception e) {
            Toast.makeText(getApplicationContext(), "Gagal membuka aplikasi Google Map", Toast.LENGTH_LONG).show();
        }
    }
}
