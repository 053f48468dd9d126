/*
 * Keeps the driver on a waiting screen while a customer request is pending, and moves them on when
 * its status changes. The driver id comes from shared preferences, and a persistent listener on
 * the driver's request node routes by status. "started" starts the tracker service and opens the
 * started screen, "canceled" returns to NgojekActivity, "initialized" enables chat, and any other
 * value closes the screen. Each branch that leaves the screen detaches the listener first.
 * report_request files a report on the customer and then calls reject_request, which marks the
 * request rejected, clears the customer's current request, notifies the customer through two
 * channels and finishes.
 */
package valronix.ojekargo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class ArgoInitializedActivity extends AppCompatActivity {

    /**
     * customer_id stays null until the first snapshot arrives.
     */
    String customer_id, driver_id;
    Button buttonChat;
    /**
     * Holds this activity for use inside the anonymous listener.
     */
    Activity myActivity;

    /**
     * The reference and the listener are kept as fields so that the listener can detach itself
     * from the same reference.
     */
    Firebase refRequest;
    ValueEventListener refRequestListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_argo_initialized);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Typeface bebasNeueBold = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        myActivity = this;

        // Init Firebase
        Firebase.setAndroidContext(this);

        buttonChat = (Button) findViewById(R.id.button_chat);
        buttonChat.setTypeface(bebasNeueBold);
        Button buttonReport = (Button) findViewById(R.id.buttonReport);
        buttonReport.setTypeface(bebasNeueBold);
        TextView title = (TextView) findViewById(R.id.titleMain);
        title.setTypeface(bebasNeueBold);

        // Get driver id from shared preferences
        SharedPreferences myPrefs = this.getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
        driver_id = myPrefs.getString("driver_id", "");

        // Listen to changes on firebase
        refRequest = new Firebase("https://ride-app.example/drivers/" +driver_id+ "/request");
        // addValueEventListener fires for the current data and again on every change, unlike the
        // one-shot reads used elsewhere.
        refRequestListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // Retrieve customer_id
                customer_id = snapshot.child("customer_id").getValue().toString();

                // On status "started"
                if (snapshot.child("status").getValue().toString().equals("started") && snapshot.child("tracking_id").exists()){

                    // Remove event listener
                    refRequest.removeEventListener(refRequestListener);

                    // Disable chat button
                    buttonChat.setEnabled(false);

                    // Start tracker service
                    Intent trackerService = new Intent(ArgoInitializedActivity.this, ArgoTrackerService.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("driver_id", driver_id);
                    trackerService.putExtras(bundle);
                    // The service receives the driver id in its extras along with this action.
                    trackerService.setAction("com.valronix.ojekargo.action.startforeground");
                    startService(trackerService);

                    // Redirect driver to started page
                    Log.d("OA - Argo Init", "Initialized changed to started. Redirecting driver to start argo!");
                    Intent intent = new Intent(myActivity, ArgoStartedActivity.class);
                    // CLEAR_TOP removes any activities above the target if it is already in the
                    // task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                // Status "canceled"
                else if (snapshot.child("status").getValue().toString().equals("canceled")){
                    refRequest.removeEventListener(refRequestListener);
                    finish();
                    Intent intent = new Intent(myActivity, NgojekActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    // Disable chat button
                    buttonChat.setEnabled(false);
                }
				else if (snapshot.child("status").getValue().toString().equals("initialized")){
					// This is the only branch that keeps the listener attached and the screen
					// open.
					buttonChat.setEnabled(true);
				} 
                else {
					// The "rejected" status written by reject_request comes back through this
					// listener and lands in this branch.
					Log.d("OA - Argo Init", "Initialized changed ga jelas state!");
					refRequest.removeEventListener(refRequestListener);
					finish();
				}
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        refRequest.addValueEventListener(refRequestListener);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_argo_initialized, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void start_chatting(View view){
        // driver_id comes from preferences and customer_id from the listener, so chat is refused
        // with a toast until both are present.
        if (!driver_id.isEmpty() && customer_id != null && !customer_id.isEmpty()){
            Intent messageIntent = new Intent(this, MessagingActivity.class);
            messageIntent.putExtra("driver_id", driver_id);
            messageIntent.putExtra("customer_id", customer_id);
            messageIntent.putExtra("user", "Driver");
            startActivity(messageIntent);
        }
        else {
            Toast.makeText(getApplicationContext(), "Coba lagi beberapa saat", Toast.LENGTH_LONG).show();
        }
    }

    public void report_request(View view){
        // Report customer
        Firebase refReport = new Firebase("https://ride-app.example/customer_reports/" + customer_id).push();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("driver_id", driver_id);
        map.put("timestamp", ServerValue.TIMESTAMP);
        refReport.setValue(map);

        // Reject request
        reject_request();
    }

    private void reject_request(){
        // Reject request
        refRequest.child("status").setValue("rejected");

        // Empty current request value in field
        Firebase refCustomer = new Firebase("https://ride-app.example/customers/" + customer_id);
        // The customer's current request is cleared by writing an empty string, not by removing
        // the field.
        refCustomer.child("current_request").setValue("");

        // Send push notification to customer
        // 1. On premise gcm
        NotificationAgent.notify_customer(getApplicationContext(), "", customer_id, "Panggilan ojek dibatalkan", "Pengojek tidak dapat menemukan posisi anda");

        // 2. Firebase gcm
        final Map<String, String> post_params = new HashMap<String, String>();
        post_params.put("act", "send");
        post_params.put("device_id", customer_id);
        post_params.put("activity", "");
        post_params.put("title", "Panggilan ojek dibatalkan");
        post_params.put("message", "Pengojek tidak dapat menemukan posisi anda");
        // The HTTP post runs on its own thread because Android forbids network calls on the main
        // thread.
        Thread thread = new Thread(){
            @Override public void run() {
                Constants.post("http://push.example/gcm_send_fb.php", post_params);
            }
        };
        thread.start();

        // The screen finishes right away without waiting for the writes or the post to complete.
        finish();
    }
}
