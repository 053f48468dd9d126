/*
 * Shows the details of the request currently assigned to one driver and lets the user chat, open
 * navigation to the recipient, or place a phone call. The request is read once from that driver's
 * request node in the Firebase database. onCreate binds the views and applies the bundled font,
 * and takes the driver id from the intent extras or from shared preferences. It then attaches a
 * single-value listener whose callback fills the request_* fields and the screen. The three click
 * handlers read those fields, so they see the loaded values only after that callback has run;
 * before it they see null.
 */
package valronix.ojekargo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

public class OrderInfoActivity extends AppCompatActivity {

    /**
     * Raw string copies of the request node's children, all set inside the listener callback. The
     * customer id, recipient coordinates and recipient phone are read again later by the click
     * handlers.
     */
    String request_call_type;
    String request_customer_id;
    String request_customer_type;
    String request_info;
    String request_time;
    String request_status;
    String request_lat;
    String request_lng;

    String request_address;
    String request_recipient_name;
    String request_recipient_phone;
    String request_recipient_info;
    String request_recipient_address;
    String request_recipient_lat;
    String request_recipient_lng;
    String request_recipient_fare;
    String request_recipient_distance;

    /**
     * Views bound in onCreate; formCourierInfo is made visible only for goods requests, and
     * btnChat only for non-manual customers.
     */
    LinearLayout formCourierInfo;
    TextView requestCallType;
    TextView requestDate;
    TextView requestAddress;
    TextView requestInfo;
    TextView requestRecipientName;
    TextView requestRecipientPhone;
    TextView requestRecipientInfo;
    TextView requestRecipientDistance;
    TextView requestRecipientFare;
    Button btnChat;
    Button btnShowDirection;

    /**
     * The driver whose request is shown: the "driver_id" extra, or the id saved in shared
     * preferences when that extra is absent.
     */
    String driver_id = null;

    Firebase ref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_info);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Ambil data typeface
        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");

        //Berkenalan dengan firebase
        Firebase.setAndroidContext(this);

        //Tanya ijin telpon
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 asks for CALL_PHONE up front; callCustomer checks the permission
            // again before dialling, so a denial here only affects calling.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        }

        //Tangkap object layar
        requestCallType = (TextView) findViewById(R.id.request_call_type);
        requestDate = (TextView) findViewById(R.id.request_date);
        requestAddress = (TextView) findViewById(R.id.request_address);
        requestInfo = (TextView) findViewById(R.id.request_info);
        btnChat = (Button) findViewById(R.id.btnChat);
        btnShowDirection = (Button) findViewById(R.id.btnShowDirection);
        btnChat.setTypeface(tf);
        btnShowDirection.setTypeface(tf);
        ((TextView) findViewById(R.id.titleCallType)).setTypeface(tf);
        ((TextView) findViewById(R.id.titleTrxTime)).setTypeface(tf);
        ((TextView) findViewById(R.id.titleAddress)).setTypeface(tf);
        ((TextView) findViewById(R.id.titleDestination)).setTypeface(tf);

        ((Button) findViewById(R.id.btnCallUser)).setTypeface(tf);


        formCourierInfo = (LinearLayout) findViewById(R.id.formCourierInfo);
        requestRecipientName = (TextView) findViewById(R.id.rsv_recipient_name);
        requestRecipientPhone = (TextView) findViewById(R.id.rsv_recipient_phone);
        requestRecipientInfo = (TextView) findViewById(R.id.rsv_recipient_info);
        requestRecipientDistance = (TextView) findViewById(R.id.rsv_recipient_distance);
        requestRecipientFare = (TextView) findViewById(R.id.rsv_recipient_fare);

        ((TextView) findViewById(R.id.titleRecipientName)).setTypeface(tf);
        ((TextView) findViewById(R.id.titleRecipientPhone)).setTypeface(tf);
        ((TextView) findViewById(R.id.titleRecipientInfo)).setTypeface(tf);
        ((TextView) findViewById(R.id.titleDistanceInKM)).setTypeface(tf);
        ((TextView) findViewById(R.id.titleTotalFare)).setTypeface(tf);

        //Ambil id driver dari intent, atau dari shared preference
        driver_id = getIntent().getExtras().getString("driver_id");
        // A missing extra falls back to the stored id, with an empty string as the default when
        // nothing is stored.
        if (driver_id == null) {
            driver_id = getSharedPreferences(this.getResources().getString(R.string.app_shared_preference), MODE_PRIVATE).getString("driver_id", "");
        }


        //firebase baca data request driver
        ref = new Firebase("https://your-firebase-app.firebaseio.com/drivers/" + driver_id + "/request");
        // A one-shot read, so later changes to the request node do not refresh this screen.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {


                // When the node is absent, every view keeps its layout content and the request
                // fields stay null.
                if (snapshot.exists()) {

                    // Every value is kept as a string whatever its type in the database; the time
                    // is parsed further down.
                    request_call_type = snapshot.child("call_type").getValue().toString();
                    request_customer_id = snapshot.child("customer_id").getValue().toString();
                    request_customer_type = snapshot.child("customer_type").getValue().toString();
                    request_status = snapshot.child("status").getValue().toString();
                    request_time = snapshot.child("request_time").getValue().toString();
                    request_address = snapshot.child("customer_address").getValue().toString();
                    request_info = snapshot.child("customer_info").getValue().toString();
                    request_lat = snapshot.child("customer_lat").getValue().toString();
                    request_lng = snapshot.child("customer_lng").getValue().toString();


                    // Distance and fare are optional: a missing child makes getValue() return
                    // null, toString() then throws, and the catch substitutes the fallback text.
                    try {
                        request_recipient_distance = snapshot.child("distance_in_km").getValue().toString();
                    } catch (Exception e) {
                        request_recipient_distance = "Tergantung jarak tempuh";
                    }
                    try {
                        request_recipient_fare = snapshot.child("total_fare").getValue().toString();
                        // The fare must be an integer string. Locale.ITALY groups thousands with
                        // dots, so "25000" shows as "Rp 25.000". A value such as "25000.5" throws
                        // NumberFormatException and lands in the catch.
                        requestRecipientFare.setText("Rp " + NumberFormat.getNumberInstance(Locale.ITALY).format(Integer.parseInt(request_recipient_fare)));
                    } catch (Exception e) {
                        request_recipient_fare = "Tergantung jarak tempuh";
                        requestRecipientFare.setText(request_recipient_fare);
                    }
                    requestRecipientDistance.setText(request_recipient_distance);


                    // Any customer type other than "manual" reveals the chat button. For a manual
                    // request the customer info is replaced with fixed text before requestInfo is
                    // set below.
                    if (!request_customer_type.equals("manual")) {
                        btnChat.setVisibility(View.VISIBLE);
                    } else {
                        request_info = "Tujuan bebas via Ojek Cepat";
                    }

                    // All three recipient values must be present. If any is missing, the catch
                    // nulls both coordinates, even one already read, sets fixed address text and
                    // hides the directions button.
                    try {
                        request_recipient_lat = snapshot.child("recipient_lat").getValue().toString();
                        request_recipient_lng = snapshot.child("recipient_lng").getValue().toString();
                        request_recipient_address = snapshot.child("recipient_address").getValue().toString();
                    } catch (Exception e) {
                        request_recipient_lat = null;
                        request_recipient_lng = null;
                        request_recipient_address = "Tujuan bebas via ojek cepat";
                        btnShowDirection.setVisibility(View.GONE);
                    }


                    // Only "goods" requests reveal the courier form and read the recipient name,
                    // phone and info. For any other call type request_recipient_phone, which
                    // callCustomer dials, stays null.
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
                    requestAddress.setText(request_address);
                    requestInfo.setText(request_info);


                    // request_time is taken as epoch milliseconds in a decimal string; a
                    // non-numeric value throws NumberFormatException here.
                    Long requestTime = Long.parseLong(request_time);
                    final Calendar time_in = Calendar.getInstance();
                    time_in.setTimeInMillis(requestTime);

                    // No zero padding and a 24-hour field, so 14:05:09 on 3 March 2024 shows
                    // as "3/3/2024 14:5:9".
                    String date_from_firebase = String.valueOf(time_in.get(Calendar.DAY_OF_MONTH)) + "/" + String.valueOf(time_in.get(Calendar.MONTH) + 1) + "/"
                            + String.valueOf(time_in.get(Calendar.YEAR)) + " " + String.valueOf(time_in.get(Calendar.HOUR_OF_DAY)) + ":"
                            + String.valueOf(time_in.get(Calendar.MINUTE)) + ":" + String.valueOf(time_in.get(Calendar.SECOND));

                    // The parenthesised suffix comes from ArgoUtils.convertToTimelapse applied to
                    // the same timestamp.
                    requestDate.setText(date_from_firebase + " (" + ArgoUtils.convertToTimelapse(Long.parseLong(request_time)) + ")");


                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {


            }
        });


    }

    /**
     * Opens MessagingActivity for this driver and the loaded customer id. The "user" extra is
     * "Driver" when the id stored on this device equals the one shown, otherwise "Customer".
     */
    public void send_message(View view) {
        Intent intent = new Intent(OrderInfoActivity.this, MessagingActivity.class);
        intent.putExtra("driver_id", driver_id);
        intent.putExtra("customer_id", request_customer_id);
        String currentDriverID = getSharedPreferences(this.getResources().getString(R.string.app_shared_preference), MODE_PRIVATE).getString("driver_id", "");
        if (currentDriverID.equals(driver_id)) {
            intent.putExtra("user", "Driver");
        } else {
            intent.putExtra("user", "Customer");
        }

        startActivity(intent);
    }


    /**
     * Starts navigation through a google.navigation URI, for example "q=1.5,2.5", limited to the
     * Google Maps package. If that app is not installed, startActivity throws
     * ActivityNotFoundException and a toast is shown instead.
     */
    public void show_directions(View view) {
        try {
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + request_recipient_lat + "," + request_recipient_lng);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Gagal membuka aplikasi Google Map", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without the permission this asks again and returns, so the user has to tap again once the
     * permission is granted.
     */
    public void callCustomer(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
            return;
        }
        // ACTION_CALL places the call directly, so it runs only once the permission is granted.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + request_recipient_phone));
        startActivity(intent);
    }
}
