/*
 * Registers a driver as a fixed sequence of remote writes and shows each step's result as a
 * checkbox. onCreate writes the personal fields to the Firebase drivers node, and only after that
 * succeeds does it start the first UploadBitmap task. Each photo upload, once its returned value
 * has been stored in Firebase, starts the next one: avatar, selfie, ktp, sim, stnk, then kk. The
 * first failure breaks the chain and sets progressError. check_if_completed reads the checkboxes
 * and flags after each step to enable Done or Retry/Cancel. Retry and Cancel both delete the
 * partially written driver and photo nodes.
 */
package valronix.ojekargo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;

/**
 * Upload callbacks and background tasks read and write the fields below, so a step's results stay
 * visible until the Done, Retry or Cancel handler ends the activity.
 */
public class RegisterProgressActivity extends AppCompatActivity {
    String serverBaseURL;
    /**
     * Copied once from the launching intent's extras. A missing extra stays null and is sent that
     * way to Firebase or the upload URL.
     */
    String device_id, device_imei, driver_id, full_name, phone, pin;
    ProgressBar progressBar;
    Firebase ref, refPhotos;
    String avatar, ktp, sim_no, sim, stnk, kk, reference_id;
    Button btnDone, btnRetry, btnCancel;
    /**
     * progressError marks any failed step and enables Retry/Cancel. error_picture is set only when
     * the background upload throws, and it makes Retry return to the driver form instead of
     * restarting this screen.
     */
    Boolean progressError = false, error_picture = false;

    /**
     * The checked state of these boxes decides completion. Green text marks a step that succeeded
     * and red text marks one that failed.
     */
    CheckBox checkPersonalData, checkAvatar, checkSelfie, checkSIM, checkKTP, checkSTNK, checkKK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_progress);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run before the first Firebase reference below is created.
        Firebase.setAndroidContext(this);

        // load fonts
        Typeface typeBebasNeueBold = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");

        // check shared preferences
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_shared_preference), MODE_PRIVATE);
        // Falls back to an empty string, which would leave only a relative path in the upload URL
        // built later.
        serverBaseURL = settings.getString("server_base_url", "");

        // load from intent
        device_id = getIntent().getExtras().getString("device_id");
        device_imei = getIntent().getExtras().getString("device_imei");
        driver_id = getIntent().getExtras().getString("driver_id");
        full_name = getIntent().getExtras().getString("full_name");
        phone = getIntent().getExtras().getString("phone");
        pin = getIntent().getExtras().getString("pin");
        avatar = getIntent().getExtras().getString("avatar");
        ktp = getIntent().getExtras().getString("ktp");
        sim_no = getIntent().getExtras().getString("sim_no");
        sim = getIntent().getExtras().getString("sim");
        stnk = getIntent().getExtras().getString("stnk");
        kk = getIntent().getExtras().getString("kk");
        reference_id = getIntent().getExtras().getString("reference_id");

        // progress bar
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // All three buttons start disabled. check_if_completed is the only place that enables
        // them.
        btnDone = (Button)findViewById(R.id.buttonDone);
        btnDone.setEnabled(false);
        btnDone.setTypeface(typeBebasNeueBold);

        btnRetry = (Button)findViewById(R.id.buttonRetry);
        btnRetry.setEnabled(false);
        btnRetry.setTypeface(typeBebasNeueBold);

        btnCancel = (Button)findViewById(R.id.buttonCancel);
        btnCancel.setEnabled(false);
        btnCancel.setTypeface(typeBebasNeueBold);

        // checking status
        TextView titleDesc = (TextView)findViewById(R.id.titleDesc);
        TextView titleWait = (TextView)findViewById(R.id.titleWait);
        titleDesc.setTypeface(typeBebasNeueBold);
        titleWait.setTypeface(typeBebasNeueBold);
        checkPersonalData = (CheckBox)findViewById(R.id.checkPersonalData);
        checkAvatar = (CheckBox)findViewById(R.id.checkAvatar);
        checkSelfie = (CheckBox)findViewById(R.id.checkSelfie);
        checkKTP = (CheckBox)findViewById(R.id.checkKTP);
        checkSIM = (CheckBox)findViewById(R.id.checkSIM);
        checkSTNK = (CheckBox)findViewById(R.id.checkSTNK);
        checkKK = (CheckBox)findViewById(R.id.checkKK);

        // load firebase reference
        ref = new Firebase("https://rideshare-db.example/drivers/" + driver_id);
        refPhotos = new Firebase("https://rideshare-db.example/driver_photos/" + driver_id);

        // update child
        Map<String, Object> userData = new HashMap<String, Object>();
        userData.put("device_id", device_id);
        userData.put("device_imei", device_imei);
        userData.put("full_name", full_name);
        userData.put("phone", phone);
        userData.put("pin", pin);
        userData.put("sim_no", sim_no);
        // Stored as the string "false", not a boolean.
        userData.put("active", "false");
        userData.put("reference_id", reference_id);
        // The whole chain starts from this callback, so nothing is uploaded until the personal
        // data write is confirmed.
        ref.updateChildren(userData, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    progressError = true;
                    checkPersonalData.setTextColor(Color.parseColor("#cd0000"));
                    check_if_completed();
                    return;
                }
                // Fire-and-forget: the server fills in its own timestamp, and the chain does not
                // wait for this write to finish.
                ref.child("register_date").setValue(ServerValue.TIMESTAMP);

                checkPersonalData.setChecked(true);
                checkPersonalData.setTextColor(Color.parseColor("#378311"));

                // start avatar photo upload
                UploadBitmap ub = new UploadBitmap();
                ub.execute(driver_id, "avatar", avatar, "200");
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_register_progress, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    /////////   UPLOAD BITMAP ///////////////////////

    private class UploadBitmap extends AsyncTask<String, Integer, String> {
        /**
         * Each task handles exactly one field. Its params are [driver id, field name, image file
         * path, max dimension], and these fields keep the first and second for onPostExecute. This
         * driver_id shadows the activity's field of the same name.
         */
        String driver_id;
        String field_name;
        int max_dimension;


        /**
         * Runs off the UI thread. It returns the raw server reply, null when multipost got no 200
         * response, or a "NOT OK|..." string when anything in the try block throws.
         */
        @Override
        protected String doInBackground(String... params) {
            String buffer = null;

            driver_id = params[0];
            field_name = params[1]; // avatar,selfie,ktp,sim,stnk,kk
            // A non-numeric value throws NumberFormatException here, outside the try block, and
            // that fails the task.
            max_dimension = Integer.parseInt(params[3]);

            // proceed
            try {
                // load bitmap from file
                Bitmap bitmap = getBitmap(params[2], max_dimension);
                // compress bitmap to png
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG ignores the quality argument, so 100 has no effect. Only the decode-time
                // scaling in getBitmap limits the size.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteArrayPhoto = baos.toByteArray();

                // create multipart entity
                ByteArrayBody bab = new ByteArrayBody(byteArrayPhoto, "avatar.png");
                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                reqEntity.addPart("image", bab);

                // post data
                buffer = multipost(serverBaseURL + "/register.php?submit=true&hash=" + Constants.getHash() + "&id=" + driver_id + "&for=" + field_name, reqEntity);
                // The server's reply is expected as "OK|value" or "NOT OK|message". readStream
                // joins its lines with no separators.
                Log.e("OA - Register Progress", "Failed to upload image:" + buffer);
            }catch (Exception e){
                // Any throw, including a null bitmap when the file can't be decoded, counts as a
                // picture error, so Retry returns the user to the form.
                error_picture = true;
                Log.e("OA - Register Progress", "Failed to upload image:" + e);
                buffer = "NOT OK|" + "Foto hasil kamera tidak bisa di akses";
            }

            // buffer stays null if multipost returned null, and onPostExecute turns that into a
            // connection message.
            return buffer;
        }

        /**
         * Runs on the UI thread, so the checkbox and Toast updates here are allowed.
         */
        @Override
        protected void onPostExecute(String result) {
            // response
            if(result == null)
                result = "NOT OK|Koneksi terputus atau tersendat. Gunakan WIFI bila perlu";

            // Null and empty replies both get the same connection-failure message, so a reply
            // never reaches the split step without content.
            if(result.isEmpty())
                result = "NOT OK|Koneksi terputus atau tersendat. Gunakan WIFI bila perlu";

            // splitter
            String[] stringParts = result.split(Pattern.quote("|"));

            // error checking
            if(stringParts.length < 2)
                stringParts = ("NOT OK|Data tidak valid").split(Pattern.quote("|"));

            // if its OK
            if(stringParts[0].equals("OK")){
                // On OK, the second part of the reply is stored in Firebase for this field, and
                // only that write's success callback starts the next upload. The avatar goes under
                // the driver node, and the other photos go under refPhotos.
                if(field_name.equals("avatar")){
                    ref.child("avatar").setValue(stringParts[1], new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            if (firebaseError != null) {
                                // The box is checked even on failure here, with red text, so it
                                // counts toward the all-checked test in check_if_completed.
                                checkAvatar.setChecked(true);
                                checkAvatar.setTextColor(Color.parseColor("#cd0000"));
                                Log.e("OA - Register Progress", "Error saving avatar to db");
                                progressError = true;
                                check_if_completed();
                            } else {
                                checkAvatar.setChecked(true);
                                checkAvatar.setTextColor(Color.parseColor("#378311"));

                                // start selfie photo upload
                                UploadBitmap ub = new UploadBitmap();
                                // The selfie step is given the avatar file path, with the larger
                                // 600 bound.
                                ub.execute(driver_id, "selfie", avatar, "600");
                            }
                        }
                    });
                }else if(field_name.equals("selfie")){
                    // The selfie and avatar branches check their box on a failed write as well.
                    // The ktp, sim, stnk and kk branches below leave the box unchecked and return
                    // early instead.
                    refPhotos.child("photo_selfie").setValue(stringParts[1], new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            if (firebaseError != null) {
                                checkSelfie.setChecked(true);
                                checkSelfie.setTextColor(Color.parseColor("#cd0000"));
                                progressError = true;
                                check_if_completed();
                            } else {
                                checkSelfie.setChecked(true);
                                checkSelfie.setTextColor(Color.parseColor("#378311"));

                                // start ktp photo upload
                                UploadBitmap ub = new UploadBitmap();
                                ub.execute(driver_id, "ktp", ktp, "600");
                            }
                        }
                    });

                }else if(field_name.equals("ktp")){
                    // Same pattern as the branches above, each moving one step along: ktp to sim,
                    // sim to stnk, stnk to kk.
                    refPhotos.child("photo_ktp").setValue(stringParts[1], new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            if (firebaseError != null) {
                                progressError = true;
                                checkKTP.setTextColor(Color.parseColor("#cd0000"));
                                check_if_completed();
                                return;
                            }
                            checkKTP.setChecked(true);
                            checkKTP.setTextColor(Color.parseColor("#378311"));

                            // start sim photo upload
                            UploadBitmap ub = new UploadBitmap();
                            ub.execute(driver_id, "sim", sim, "600");
                        }
                    });
                }else if(field_name.equals("sim")){
                    refPhotos.child("photo_sim").setValue(stringParts[1], new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            if (firebaseError != null) {
                                progressError = true;
                                checkSIM.setTextColor(Color.parseColor("#cd0000"));
                                check_if_completed();
                                return;
                            }
                            checkSIM.setChecked(true);
                            checkSIM.setTextColor(Color.parseColor("#378311"));

                            // start stnk photo upload
                            UploadBitmap ub = new UploadBitmap();
                            ub.execute(driver_id, "stnk", stnk, "600");
                        }
                    });
                }else if(field_name.equals("stnk")){
                    refPhotos.child("photo_stnk").setValue(stringParts[1], new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            if (firebaseError != null) {
                                progressError = true;
                                checkSTNK.setTextColor(Color.parseColor("#cd0000"));
                                check_if_completed();
                                return;
                            }
                            checkSTNK.setChecked(true);
                            checkSTNK.setTextColor(Color.parseColor("#378311"));

                            // start kk photo upload
                            UploadBitmap ub = new UploadBitmap();
                            ub.execute(driver_id, "kk", kk, "600");
                        }
                    });
                }else if(field_name.equals("kk")){
                    // kk is the last link, so it starts no new task and only re-evaluates
                    // completion once its write succeeds.
                    refPhotos.child("photo_kk").setValue(stringParts[1], new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            if (firebaseError != null) {
                                progressError = true;
                                checkKK.setTextColor(Color.parseColor("#cd0000"));
                                check_if_completed();
                                return;
                            }
                            checkKK.setChecked(true);
                            checkKK.setTextColor(Color.parseColor("#378311"));

                            // done photo upload
                            check_if_completed();
                        }
                    });
                }

            }else{

                // not ok
                Toast.makeText(getApplicationContext(), "Error upload foto " + field_name + ": " + stringParts[1], Toast.LENGTH_LONG).show();
                // A rejected or failed upload stops the chain, because no next task is started on
                // this path. The offending field is shown in red.
                progressError = true;

                // Unlike a failed Firebase write, a failed upload never checks the box, so Done
                // can't become enabled.
                if(field_name.equals("avatar")){
                    checkAvatar.setTextColor(Color.parseColor("#cd0000"));
                }else if(field_name.equals("selfie")){
                    checkSelfie.setTextColor(Color.parseColor("#cd0000"));
                }else if(field_name.equals("ktp")){
                    checkKTP.setTextColor(Color.parseColor("#cd0000"));
                }else if(field_name.equals("sim")){
                    checkSIM.setTextColor(Color.parseColor("#cd0000"));
                }else if(field_name.equals("stnk")){
                    checkSTNK.setTextColor(Color.parseColor("#cd0000"));
                }else if(field_name.equals("kk")){
                    checkKK.setTextColor(Color.parseColor("#cd0000"));
                }
            }

            // check done or not
            check_if_completed();
        }

    }

    /**
     * Decodes the file at a reduced size so that its longer side lands near max_dimension, then
     * rotates it to match the EXIF orientation. Example: a 4000x3000 photo with max 600 is
     * landscape, so scale is 0.15 and targetH is 450. That gives scaleFactor min(4000/600,
     * 3000/450) = min(6, 6) = 6.
     */
    private Bitmap getBitmap(String pathToFile, int max_dimension) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass reads only the width and height, without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathToFile, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        Log.d("OA - Register Progress", "Original width:" + String.valueOf(photoW) + "|height:" + String.valueOf(photoH));

        // Determine how much to scale down the image
        int targetW = max_dimension;
        int targetH = max_dimension;
        // Square images take the else branch. Example: 3000x4000 with max 200 gives scale 0.05 and
        // targetW 150, so scaleFactor is min(20, 20) = 20.
        if(photoW > photoH)
        {
            // calculate landscape
            float scale = (float)max_dimension / photoW;
            targetH = Math.round(photoH * scale);
            Log.d("OA - Register Progress", "scale:" + String.valueOf(scale) + "|targetH:" + String.valueOf(targetH));
        }else {
            // calculate vertical
            float scale = (float)max_dimension / photoH;
            targetW = Math.round(photoW * scale);
            Log.d("OA - Register Progress", "scale:" + String.valueOf(scale) + "|targetW:" + String.valueOf(targetW));
        }
        // Integer division truncates, and a photo already smaller than the bound yields 0 or 1,
        // which the decoder treats as no downsampling. The decoder may also round the factor down
        // to a power of two, so the result can be larger than max_dimension.
        int scaleFactor = Math.min(photoW / targetW,
                photoH / targetH);

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        // The second decode uses the sample size computed above, so the full-resolution image is
        // never held in memory.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(pathToFile, bmOptions);
        // Rotation happens after decoding, so a portrait photo stored sideways comes out with its
        // true width and height.
        int angle = getImageOrientation(pathToFile);
        Log.d("OA - Register Progress", "Bitmap orientation is :" + String.valueOf(angle));
        if(angle != 0)
            bitmap = rotateImage(bitmap, angle);
        return bitmap;
    }

    /**
     * Returns a new bitmap rotated by degree about its origin, with filtering on. Its dimensions
     * swap for 90 and 270.
     */
    private Bitmap rotateImage(Bitmap src, int degree) {

        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);

        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Maps the EXIF orientation tag to a clockwise angle. An unreadable file or tag, and any
     * orientation not listed, give 0, so no rotation is applied.
     */
    public static int getImageOrientation(String path){
        int degree = 0;
        try {
            File imageFile = new File(path);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only pure rotations are handled. A vertical flip is treated as a 180 degree turn,
            // and the other mirrored or transposed values fall through to 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return degree;
    }

    /**
     * Reads the whole stream as text in the platform charset. Line breaks are dropped, so a
     * multi-line reply comes back as one joined line.
     */
    private static String readStream(InputStream is ) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                // Dropping line terminators means a reply such as "OK|x\n" reaches the caller as
                // "OK|x", with no trailing newline to break the equals checks.
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (br != null ) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Any read error is only printed, and whatever was read before it is still returned.
        return sb.toString();
    }

    /**
     * Posts the multipart body and returns the response text only for HTTP 200. Any other status,
     * or any exception, returns null.
     */
    private static String multipost(String urlString, MultipartEntity reqEntity) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 180000 ms, three minutes each, so a stalled upload holds the
            // background task for a long time before failing.
            conn.setReadTimeout(180000);
            conn.setConnectTimeout(180000);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setRequestProperty("Connection", "Keep-Alive");
            // The length and type come from the entity itself. The content type carries the
            // multipart boundary the body was written with.
            conn.addRequestProperty("Content-length", reqEntity.getContentLength()+"");
            conn.addRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());

            // Create the form content
            OutputStream out = conn.getOutputStream();
            // The body is written before the response code is read, and reading the code is what
            // sends the request and waits for the reply.
            reqEntity.writeTo(conn.getOutputStream());
            out.close();
            conn.connect();

            // handle the response
            int status = conn.getResponseCode();

            // A non-200 status falls through to the null return, and the caller shows that as a
            // connection problem.
            if (status == HttpURLConnection.HTTP_OK) {
                return readStream(conn.getInputStream());
            }

        } catch (Exception e) {
            Log.e("OA - Register Progress", "multipart post error " + e);
        }
        return null;
    }

    /**
     * Bound from the layout as the Done button's handler. It is reachable only after
     * check_if_completed has enabled the button.
     */
    public void register_done(View view){
        Intent intent = new Intent(this, HowToActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * Deletes both remote nodes first, so a rerun starts from empty paths. It then chooses where
     * to go based on error_picture.
     */
    public void register_retry(View view){
        // remove the partially saved driver data
        if(!driver_id.isEmpty()) {
            ref.removeValue();
            refPhotos.removeValue();
        }

        // A picture error goes back to the driver form with no extras. Otherwise this screen is
        // restarted with the same extras, which repeats every step from the personal data write.
        if(error_picture){
            Intent intent = new Intent(this, RegisterDriverActivity.class);
            startActivity(intent);
        }else{
            Intent intent = new Intent(this, RegisterProgressActivity.class);
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
        }

        finish();
    }

    /**
     * Returns without feedback when there is no driver id. Otherwise it deletes the driver and
     * photo nodes and closes the screen.
     */
    public void register_cancel(View view){
        // nothing to cancel without a driver id
        if(driver_id == null || driver_id.isEmpty())
            return;

        // clear firebase paths
        Firebase refDriver = new Firebase("https://rideshare-db.example/drivers/" + driver_id);
        // refDriver points to the same path as ref. Neither removal is awaited before finish().
        refDriver.removeValue();
        refPhotos.removeValue();

        // feedback
        Toast.makeText(getApplicationContext(), "Registrasi telah dibatalkan", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Called after each step and after each failure, sometimes twice for one step. Both checks run
     * independently, so the buttons can only ever become enabled here, never disabled again.
     */
    private void check_if_completed(){
        // check done / not
        if(checkPersonalData.isChecked() && checkAvatar.isChecked() && checkSelfie.isChecked() && checkKTP.isChecked() && checkSIM.isChecked() && checkSTNK.isChecked() && checkKK.isChecked()) {
            progressBar.setVisibility(View.GONE);
            btnDone.setEnabled(true);
        }

        // show retry/cancel button
        if(progressError){
            // On any error the spinner is hidden and Retry and Cancel are offered, even while a
            // Firebase write issued just before may still be pending.
            progressBar.setVisibility(View.GONE);
            btnRetry.setEnabled(true);
            btnCancel.setEnabled(true);
        }
    }

}
