/*
 * Collects a driver's typed details and five camera photos, checks that the entered driver id is
 * not yet present under a "drivers/" node in a Firebase database, and on success hands everything
 * to RegisterProgressActivity as intent extras. Each take* button handler asks createImageFile for
 * a target file, which records its path both in a per-photo field and in the shared image_path,
 * and then launches the camera. onActivityResult reads image_path back, builds a scaled,
 * EXIF-rotated thumbnail through getBitmap and sets the matching taken flag. registerDriver goes
 * ahead only when every required text field is non-empty and all five flags are set. The photo
 * paths are carried across recreation by onSaveInstanceState and onCreate.
 */
package valronix.ojekargo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.io.File;
import java.io.IOException;

public class RegisterDriverActivity extends AppCompatActivity {
    EditText driverID, driverFullName, driverPhone, driverPIN, driverSIM, referenceID;
    Button btnRegisterDriver;
    String driver_id, driver_full_name, driver_phone, driver_pin, driver_sim, reference_id;
    String device_id,device_imei;
    /**
     * image_path is overwritten by every createImageFile call and is the only path
     * onActivityResult decodes, so the thumbnail shown always comes from the file of the latest
     * capture launch; the five per-type paths are what registerDriver forwards.
     */
    String image_path, image_selfie_path, image_ktp_path, image_sim_path, image_stnk_path, image_kk_path;
    /**
     * These codes serve both as startActivityForResult request codes and as the photoType selector
     * in createImageFile, so each value must stay distinct.
     */
    static final int REQUEST_SELFIE = 1;
    static final int REQUEST_KTP = 2;
    static final int REQUEST_SIM = 3;
    static final int REQUEST_STNK = 4;
    static final int REQUEST_KK = 5;
    /**
     * Checked by the Firebase callback before it acts; in this class it is only ever set to false.
     */
    boolean isRegistered=false;
    /**
     * Each flag is set only after its thumbnail decodes without an exception in onActivityResult,
     * and registerDriver requires all five.
     */
    boolean isSelfieTaken=false, isKTPtaken=false, isSIMtaken=false, isKKTaken=false, isSTNKTaken=false;
    Activity thisActivity;
    Uri picUri;
    ImageButton imageSelfie, imageKTP, imageSIM, imageSTNK ,imageKK;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_driver);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // The Firebase client needs a context before registerDriver creates a Firebase reference.
        Firebase.setAndroidContext(RegisterDriverActivity.this);
        // The same typeface is applied to the register button and the two title views below.
        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");

        driverID= findViewById(R.id.id_driver_id);
        driverFullName= findViewById(R.id.id_driver_full_name);
        driverPhone= findViewById(R.id.id_driver_phone);
        driverPIN= findViewById(R.id.id_driver_pin);
        driverSIM= findViewById(R.id.id_driver_sim);
        referenceID= findViewById(R.id.id_reference_id);
        btnRegisterDriver= findViewById(R.id.button_register_driver);
        btnRegisterDriver.setTypeface(font);

        TextView title= findViewById(R.id.titleDesc);
        title.setTypeface(font);
        TextView title2= findViewById(R.id.titleFill);
        title2.setTypeface(font);

        imageSelfie= findViewById(R.id.button_selfie);
        imageKTP= findViewById(R.id.button_ktp);
        imageSIM= findViewById(R.id.button_sim);
        imageSTNK=findViewById(R.id.button_stnk);
        imageKK= findViewById(R.id.button_kk);


        // ANDROID_ID and the IMEI below are both forwarded to RegisterProgressActivity; if either
        // is empty the user gets a toast and finish() is called.
        device_id = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
        if(device_id.isEmpty()){
            Toast.makeText(getApplicationContext(),"Error, device id tidak ditemukan",Toast.LENGTH_LONG).show();
            finish();
        }

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId throws SecurityException when the phone-state permission is missing; that
        // case is folded into null so it takes the same toast-and-finish path as an empty value.
        try{
            device_imei = tm.getDeviceId();
        }catch(SecurityException e){
            device_imei = null;
        }
        if(device_imei == null || device_imei.isEmpty()){
            Toast.makeText(getApplicationContext(),"Error, device IMEI tidak ditemukan",Toast.LENGTH_LONG).show();
            finish();
        }
        isRegistered=false;
        thisActivity=this;

        // Restores the paths when the system recreates the activity, for example while the camera
        // app is in front; without image_path, onActivityResult would have no file to decode.
        if(savedInstanceState!=null){
            image_path=savedInstanceState.getString("image_path");
            image_selfie_path=savedInstanceState.getString("image_selfie_path");
            image_ktp_path=savedInstanceState.getString("image_ktp_path");
            image_sim_path=savedInstanceState.getString("image_sim_path");
            image_stnk_path=savedInstanceState.getString("image_stnk_path");
            image_kk_path=savedInstanceState.getString("image_kk_path");
        }
    }

    /**
     * The keys written here must match the ones onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("image_path", image_path);
        outState.putString("image_selfie_path", image_selfie_path);
        outState.putString("image_ktp_path", image_ktp_path);
        outState.putString("image_sim_path", image_sim_path);
        outState.putString("image_stnk_path", image_stnk_path);
        outState.putString("image_kk_path", image_kk_path);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_register_driver, menu);
        return true;
    }

    /**
     * No menu item is handled here; every selection goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bound as the register button's click handler. reference_id is optional; the other five text
     * fields and all five photos are required. All inputs are disabled before the asynchronous
     * lookup so nothing can be edited or tapped twice while it runs; the exists branch and
     * onCancelled re-enable them, and the success branch finishes the activity.
     */
    public void registerDriver(View view){
        driver_id= driverID.getText().toString();
        driver_full_name=driverFullName.getText().toString();
        driver_phone=driverPhone.getText().toString();
        driver_pin=driverPIN.getText().toString();
        driver_sim=driverSIM.getText().toString();
        reference_id=referenceID.getText().toString();

        if(!driver_id.equals("") && !driver_full_name.equals("") &&
                !driver_phone.equals("")&& !driver_pin.equals("") &&
                !driver_sim.equals("") && isSelfieTaken && isKTPtaken && isSIMtaken && isSTNKTaken && isKKTaken){
            driverID.setEnabled(false);
            driverFullName.setEnabled(false);
            driverPhone.setEnabled(false);
            driverPIN.setEnabled(false);
            driverSIM.setEnabled(false);
            imageSelfie.setEnabled(false);
            imageKTP.setEnabled(false);
            imageSIM.setEnabled(false);
            imageSTNK.setEnabled(false);
            imageKK.setEnabled(false);
            referenceID.setEnabled(false);
            btnRegisterDriver.setEnabled(false);
            // Trimming happens after validation; full name and phone are trimmed later, when they
            // are put into the intent.
            driver_pin=driver_pin.trim();
            driver_sim=driver_sim.trim();
            driver_id=driver_id.trim();
            if(!reference_id.isEmpty()){
                reference_id=reference_id.trim();
            }
            //Check if the driver id already exists in Firebase
            final String firebase_url = "https://app-backend.example/";
            // Reads the child at drivers/<trimmed id>, so an entered id of "123 " is looked up as
            // drivers/123. A single-value listener fires once with the current data and then
            // detaches.
            Firebase ref = new Firebase(firebase_url+"drivers/"+driver_id);
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Get driver data from the database
                    if(!isRegistered) {
                        // An existing node means this id is already registered, so the form is
                        // unlocked for the user to change it.
                        if (snapshot.exists()) {
                            Toast toast = Toast.makeText(getApplicationContext(), "Nomor KTP sudah terdaftar. Tunggu proses verifikasi data anda terlebih dahulu", Toast.LENGTH_LONG);
                            toast.show();
                            driverID.setEnabled(true);
                            driverFullName.setEnabled(true);
                            driverPhone.setEnabled(true);
                            driverPIN.setEnabled(true);
                            driverSIM.setEnabled(true);
                            imageSelfie.setEnabled(true);
                            imageKTP.setEnabled(true);
                            imageSIM.setEnabled(true);
                            imageSTNK.setEnabled(true);
                            imageKK.setEnabled(true);
                            referenceID.setEnabled(true);
                            btnRegisterDriver.setEnabled(true);
                        } else {

                            // The photo extras are absolute file paths, not image data. The full
                            // name is trimmed and passed through ArgoUtils.capitalizeWords. Inside
                            // the listener, this refers to the anonymous class, which is why the
                            // activity is finished through thisActivity.
                            Intent j= new Intent(RegisterDriverActivity.this, RegisterProgressActivity.class);
                            j.putExtra("driver_id",driver_id);
                            j.putExtra("full_name", ArgoUtils.capitalizeWords(driver_full_name.trim()));
                            j.putExtra("phone", driver_phone.trim());
                            j.putExtra("pin",driver_pin);
                            j.putExtra("device_id",device_id);
                            j.putExtra("device_imei",device_imei);
                            j.putExtra("avatar", image_selfie_path);
                            j.putExtra("ktp", image_ktp_path);
                            j.putExtra("sim_no", driver_sim);
                            j.putExtra("sim", image_sim_path);
                            j.putExtra("stnk", image_stnk_path);
                            j.putExtra("kk",image_kk_path);
                            j.putExtra("reference_id",reference_id);
                            startActivity(j);
                            thisActivity.finish();
                        }
                    }

                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    // A failed read shows the error message and unlocks exactly the same controls
                    // as the exists branch.
                    Toast.makeText(getApplicationContext(), "Error: " + firebaseError.getMessage(), Toast.LENGTH_LONG).show();
                    driverID.setEnabled(true);
                    driverFullName.setEnabled(true);
                    driverPhone.setEnabled(true);
                    driverPIN.setEnabled(true);
                    driverSIM.setEnabled(true);
                    imageSelfie.setEnabled(true);
                    imageKTP.setEnabled(true);
                    imageSIM.setEnabled(true);
                    imageSTNK.setEnabled(true);
                    imageKK.setEnabled(true);
                    referenceID.setEnabled(true);
                    btnRegisterDriver.setEnabled(true);
                }
            });
        }else{
            // Reached when any required text field is empty or any of the five photos is missing.
            Toast toast= Toast.makeText(getApplicationContext(),"Data belum lengkap di isi",Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * The five take* methods differ only in request code and error text. If no app handles
     * ACTION_IMAGE_CAPTURE, the tap does nothing. If createImageFile throws, a toast is shown and
     * the camera is not started. EXTRA_OUTPUT makes the camera write the full-size image into that
     * file, so onActivityResult works from the stored path, not from the returned Intent.
     */
    public void takeSelfie(View view){
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (i.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile(REQUEST_SELFIE);
            } catch (IOException ex) {
                Toast toast= Toast.makeText(getApplicationContext(),"Kamera error:"+ex,Toast.LENGTH_SHORT);
                toast.show();
            }
            if (photoFile != null) {
                picUri = Uri.fromFile(photoFile);
                i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(i, REQUEST_SELFIE);
            }
        }
    }

    /**
     * Same flow as takeSelfie, for REQUEST_KTP.
     */
    public void takeKTP(View view){
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (i.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile(REQUEST_KTP);
            } catch (IOException ex) {
                Toast toast= Toast.makeText(getApplicationContext(),"Kamera error",Toast.LENGTH_SHORT);
                toast.show();
            }
            if (photoFile != null) {
                picUri = Uri.fromFile(photoFile);
                i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(i, REQUEST_KTP);
            }
        }
    }

    /**
     * Same flow as takeSelfie, for REQUEST_SIM.
     */
    public void takeSIM(View view){
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (i.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile(REQUEST_SIM);
            } catch (IOException ex) {
                Toast toast= Toast.makeText(getApplicationContext(),"Kamera error",Toast.LENGTH_SHORT);
                toast.show();            }
            if (photoFile != null) {
                picUri = Uri.fromFile(photoFile);
                i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(i, REQUEST_SIM);
            }
        }
    }

    /**
     * Same flow as takeSelfie, for REQUEST_STNK.
     */
    public void takeSTNK(View view){
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (i.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile(REQUEST_STNK);
            } catch (IOException ex) {
                Toast toast= Toast.makeText(getApplicationContext(),"Kamera error",Toast.LENGTH_SHORT);
                toast.show();
            }
            if (photoFile != null) {
                picUri = Uri.fromFile(photoFile);
                i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(i, REQUEST_STNK);
            }
        }
    }

    /**
     * Same flow as takeSelfie, for REQUEST_KK.
     */
    public void takeKK(View view){
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (i.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile(REQUEST_KK);
            } catch (IOException ex) {
                Toast toast= Toast.makeText(getApplicationContext(),"Kamera error:"+ex,Toast.LENGTH_SHORT);
                toast.show();
            }
            if (photoFile != null) {
                picUri = Uri.fromFile(photoFile);
                i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(i, REQUEST_KK);
            }
        }
    }

    /**
     * Results other than RESULT_OK are ignored, which leaves the flag as it was. Each branch
     * decodes image_path at the button's current width and passes a target height of 0, so
     * getBitmap derives the height from the photo's aspect ratio. Any exception shows a toast and
     * leaves that photo's flag unset.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (resultCode == Activity.RESULT_OK) {
            // Show the thumbnail on ImageView
            if(requestCode == REQUEST_SELFIE){
                try{
                    Bitmap bmp = getBitmap(image_path,imageSelfie.getWidth(),0);
                    imageSelfie.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageSelfie.setImageBitmap(bmp);
                    isSelfieTaken=true;
                }catch(Exception ex){
                    Toast.makeText(getApplicationContext(),"Camera error:"+ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }else if(requestCode==REQUEST_KTP){
                try{
                    Bitmap bmp = getBitmap(image_path,imageKTP.getWidth(),0);
                    imageKTP.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageKTP.setImageBitmap(bmp);
                    isKTPtaken=true;
                }catch(Exception ex){
                    Toast.makeText(getApplicationContext(),"Camera error:"+ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }else if(requestCode==REQUEST_SIM){
                try{
                    Bitmap bmp = getBitmap(image_path,imageSIM.getWidth(),0);
                    imageSIM.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageSIM.setImageBitmap(bmp);
                    isSIMtaken=true;
                }catch(Exception ex){
                    Toast.makeText(getApplicationContext(),"Camera error:"+ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }else if(requestCode==REQUEST_STNK){
                try{
                    Bitmap bmp = getBitmap(image_path,imageSTNK.getWidth(),0);
                    imageSTNK.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageSTNK.setImageBitmap(bmp);
                    isSTNKTaken=true;
                }catch(Exception ex){
                    Toast.makeText(getApplicationContext(),"Camera error:"+ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }else if(requestCode==REQUEST_KK){
                try{
                    Bitmap bmp = getBitmap(image_path,imageKK.getWidth(),0);
                    imageKK.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageKK.setImageBitmap(bmp);
                    isKKTaken=true;
                }catch(Exception ex){
                    Toast.makeText(getApplicationContext(),"Camera error:"+ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Uses the public Pictures directory, or the app's internal files directory when that is not
     * writable. createTempFile builds the name as "OA_" plus the current millisecond count, then a
     * random part of its own, then ".jpg". A photoType matching none of the five codes sets only
     * image_path.
     */
    private File createImageFile(int photoType) throws IOException {
        // Create an image file name
        String timeStamp = "OA_" + String.valueOf(System.currentTimeMillis());
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        if(!storageDir.canWrite()){
            storageDir = getApplicationContext().getFilesDir();
        }
        Log.d("OA - Register Driver", "Image storage dir:"+storageDir.toString());
        File image = File.createTempFile(
                timeStamp,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        if(photoType==REQUEST_SELFIE) {
            image_selfie_path=image.getAbsolutePath();
        }else if(photoType==REQUEST_KTP){
            image_ktp_path=image.getAbsolutePath();
        }else if(photoType==REQUEST_SIM){
            image_sim_path=image.getAbsolutePath();
        }else if(photoType==REQUEST_STNK){
            image_stnk_path=image.getAbsolutePath();
        }else if(photoType==REQUEST_KK){
            image_kk_path=image.getAbsolutePath();
        }
        Log.d("OA - Register Driver", "Image absolute path:"+image.getAbsolutePath());

        image_path=image.getAbsolutePath();

        return image;
    }

    /**
     * Decodes twice: the first pass, with inJustDecodeBounds set, only fills outWidth and
     * outHeight, and the second pass decodes the pixels subsampled. When one target dimension is 0
     * it is derived from the other by keeping the photo's aspect ratio.
     */
    private Bitmap getBitmap(String path, int targetW, int targetH){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        float scale=0;
        BitmapFactory.decodeFile(path, options);
        int photoW=options.outWidth;
        int photoH=options.outHeight;
        int scaleFactor=0;
        Log.d("OA - Register Driver","Photo path:"+path);
        Log.d("OA - Register Driver","Original width:"+String.valueOf(photoW)+"|height:"+String.valueOf(photoH));
        if(targetH==0){
            Log.d("OA - Register Driver","targetW:"+String.valueOf(targetW)+"|photoW:"+String.valueOf(photoW));
            // Example: a 4000x3000 photo with targetW 200 gives scale 0.05 and targetH
            // round(3000*0.05) = 150.
            scale=(float)targetW/(float)photoW;
            targetH=Math.round(photoH*scale);
            Log.d("OA - Register Driver","scale:"+String.valueOf(scale)+"|targetH:"+String.valueOf(targetH));
        }
        if(targetW==0){
            scale=(float)targetH/(float)photoH;
            targetW=Math.round(photoW*scale);
            Log.d("OA - Register Driver","scale:"+String.valueOf(scale)+"|targetW:"+String.valueOf(targetW));

        }
        // Integer division floors each ratio; for the example, min(4000/200, 3000/150) = 20.
        // BitmapFactory rounds inSampleSize down to a power of two, so 20 decodes as 16, about
        // 250x187, and any value of 1 or less decodes at full size.
        scaleFactor=Math.min(photoW/targetW, photoH/targetH);

        options.inJustDecodeBounds=false;
        options.inSampleSize=scaleFactor;
        options.inPurgeable = true;

        Bitmap bmp=BitmapFactory.decodeFile(path,options);
        // decodeFile does not apply the EXIF orientation tag, so the rotation is read separately
        // and applied to the decoded bitmap.
        int ori = getImageOrientation(path);
        Log.d("OA - Register Driver","Bitmap orientation is :"+String.valueOf(ori));
        if(ori!=0){
            bmp=rotateImage(bmp,ori);
        }
        return bmp;
    }


    /**
     * Builds a new bitmap by applying the rotation matrix to the whole source, with filtering on
     * for smoother edges; a 90 or 270 degree angle swaps the output's width and height.
     */
    private Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: 90, 180 or 270. FLIP_VERTICAL is treated
     * as a 180-degree turn with no mirroring, and every other value, including a missing tag read
     * as NORMAL, gives 0. An IOException is printed and 0 is returned, so a file whose EXIF cannot
     * be read is shown unrotated. It uses no activity state, which is why it can be static.
     */
    public static int getImageOrientation(String imagePath){
        int rotate = 0;
        try {

            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }


}
