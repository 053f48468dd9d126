/*
 * Shows the summary of a finished trip to the customer on this device and lets them rate the
 * driver. onCreate takes the device id as the customer id and the tracking id from the intent
 * extras. It then reads the customer's history record for that trip once, fills in the fare,
 * distance and driver name, and starts two further one-shot reads keyed by the record's driver id:
 * the avatar URL, which the inner AsyncTask downloads, and any rating stored earlier. driver_id is
 * set only inside that first callback, so give_rating does nothing until the record has loaded.
 */
package valronix.ojekargo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;

public class ArgoFinishedActivity extends AppCompatActivity {

    TextView trackingID, totalFare, totalDistance, driverName;
    ImageView driverAvatar;
    RatingBar ratingDriver;
    /**
     * tracking_id comes from the intent and customer_id from the device. driver_id is filled in
     * asynchronously from the history record and stays null until then.
     */
    String tracking_id, customer_id, driver_id;
    /**
     * user_rating is the value that give_rating writes. driver_rating holds a rating read back
     * from storage.
     */
    float user_rating, driver_rating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_argo_finished);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Typeface bebasNeueBold = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        Button buttonFinished = (Button) findViewById(R.id.buttonSeeDetails);
        buttonFinished.setTypeface(bebasNeueBold);
        Button buttonRate = (Button) findViewById(R.id.buttonRate);
        buttonRate.setTypeface(bebasNeueBold);

        Firebase.setAndroidContext(this);

        trackingID = (TextView) findViewById(R.id.textTrackingID);
        totalFare = (TextView) findViewById(R.id.textTotalFare);
        totalDistance = (TextView) findViewById(R.id.textTotalDistance);
        driverName = (TextView) findViewById(R.id.textDriverName);
        driverAvatar = (ImageView) findViewById(R.id.imageDriverAvatar);
        ratingDriver = (RatingBar) findViewById(R.id.ratingDriver);
        // 2.5 is the default shown until a stored rating arrives, and the rating read sets the bar
        // back to it when none exists.
        ratingDriver.setRating(2.5f);

        // Get customer_id
        TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // The device id keys both the history path and the ratings path. When it is null or empty,
        // only a toast is shown and loading goes on.
        customer_id = tManager.getDeviceId();
        if (customer_id == null || customer_id.isEmpty()){
            Toast.makeText(getApplicationContext(), "Error, device id tidak ditemukan", Toast.LENGTH_SHORT).show();
        }

        // Get trx id from intent
        try {
            // getExtras returns null when the intent has no extras, and getString then throws, so
            // the catch closes the screen. Extras that lack the key give a null tracking_id
            // without any exception.
            Bundle bundle = getIntent().getExtras();
            tracking_id = bundle.getString("tracking_id");
        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(), "Transaksi tidak ditemukan", Toast.LENGTH_SHORT).show();
            finish();
            // Returning here stops onCreate before any Firebase query is built with a missing id.
            return;
        }

        // Get trx info
        Firebase refTrx = new Firebase("https://ride-app.example/customer_history/" + customer_id + "/" + tracking_id);
        // A single-value listener fires once, so later edits to the record do not refresh the
        // screen. If the record does not exist, nothing is filled in and driver_id stays null.
        refTrx.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()){
                    // Set tracking ID
                    trackingID.setText(tracking_id);

                    // Set total fare
                    int total_fare = Integer.parseInt(snapshot.child("total_fare").getValue().toString());
                    // Locale.ITALY groups thousands with dots, so a fare of 15000 is shown as "Rp
                    // 15.000". The stored value must parse as an int, because "15000.5" would
                    // throw NumberFormatException.
                    String stringTotalFare = NumberFormat.getNumberInstance(Locale.ITALY).format(total_fare);
                    totalFare.setText("Rp " + stringTotalFare);

                    // Set distance
                    totalDistance.setText("Jarak tempuh " + snapshot.child("distance_in_km").getValue().toString());

                    // Set driver name
                    driverName.setText(ArgoUtils.capitalizeWords(snapshot.child("driver_name").getValue().toString()));

                    // Set driver avatar
                    driver_id = snapshot.child("driver_id").getValue().toString();
                    // Both nested reads need driver_id from this record, so they start only after
                    // it loads. They run independently and may finish in either order.
                    Firebase refDriverAvatar = new Firebase("https://ride-app.example/drivers/" + driver_id + "/avatar");
                    refDriverAvatar.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.exists()){
                                // The avatar value is used as an image URL and downloaded off the
                                // main thread.
                                new DisplayBitmapFromURL(driverAvatar).execute(snapshot.getValue().toString());
                            }
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {

                        }
                    });

                    // Load existing driver rating (if any)
                    Firebase refDriverRating = new Firebase("https://ride-app.example/driver_ratings/" + driver_id + "/" + customer_id);
                    refDriverRating.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // give_rating stores the rating as a string, which is parsed back
                            // here, e.g. "4.0" becomes 4.0f.
                            if (snapshot.exists() && !snapshot.getValue().toString().isEmpty()){
                                driver_rating = Float.parseFloat(snapshot.getValue().toString());
                                ratingDriver.setRating(driver_rating);
                            }
                            else {
                                ratingDriver.setRating(2.5f);
                            }
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {

                        }
                    });
                }
            }

            // A failed read leaves the views as the layout defines them.
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_argo_finished, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the bar's current value as this customer's rating for the driver, replacing any
     * earlier one. It is stored as a string, e.g. 3.5f becomes "3.5". Nothing happens until
     * driver_id has loaded.
     */
    public void give_rating (View view){

        user_rating = ratingDriver.getRating();
        if (driver_id != null && !driver_id.isEmpty() && !customer_id.isEmpty()){
            Firebase refDriverRatings = new Firebase("https://ride-app.example/driver_ratings/" + driver_id + "/" + customer_id);
            // The write is not awaited, so the toast and finish run at once, whatever the outcome.
            refDriverRatings.setValue(String.valueOf(user_rating));
            Toast.makeText(getApplicationContext(), "Rating telah diberikan. Terima kasih", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    public void see_details (View view){
        // The details screen gets the owner role, the customer id and the trip id.
        Intent intent = new Intent(this, HistoryDetailsActivity.class);
        intent.putExtra("owner", "customer");
        intent.putExtra("owner_id", customer_id);
        intent.putExtra("trx_id", tracking_id);
        startActivity(intent);
    }


    /**
     * Downloads one image in the background and sets it on the given view. The "ok" or "not ok"
     * result tells onPostExecute, which runs on the UI thread, whether a drawable is ready.
     */
    private class DisplayBitmapFromURL extends AsyncTask<String, Integer, String> {
        ImageView image;
        String url;
        Drawable drawable;

        public DisplayBitmapFromURL(ImageView image) {
            this.image = image;
        }

        @Override
        protected String doInBackground(String... param) {
            url = param[0];
            try {
                URL mURL = new URL(url);
                // Any exception while opening or decoding the stream is logged and turned into
                // "not ok".
                InputStream str = (InputStream) mURL.getContent();
                drawable = Drawable.createFromStream(str, "src name");
                str.close();
            } catch (Exception e) {
                Log.e("OA - Argo Finished", "Error fetching image:" + e.toString());
                return "not ok";
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // Only a successful download changes the view, so a failure keeps the current image.
            if (result.equals("ok")) {
                image.setImageDrawable(drawable);
            }
        }
    }
}
