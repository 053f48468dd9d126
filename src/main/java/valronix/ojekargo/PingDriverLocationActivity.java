/*
 * Shows one driver's last reported position on a map and keeps it current. onCreate finishes with
 * a toast when the driver_id extra is null or empty. Otherwise it waits for the map, then attaches
 * a listener on the driver's node that parses last_lat and last_lng and redraws a single marker,
 * moving the camera to it. onDestroy removes that listener when one was attached.
 */
package valronix.ojekargo;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class PingDriverLocationActivity extends AppCompatActivity {

    String driver_id;
    GoogleMap googleMap;
    /**
     * Last parsed coordinates; they are drawn only after both children have been read together.
     */
    double driver_last_lat;
    double driver_last_lng;
    Firebase refLastDriverLocation;
    /**
     * Set only inside onMapReady, so it stays null if the screen closes before the map loads,
     * which is why onDestroy checks it.
     */
    ValueEventListener driverLocationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping_driver_location);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Firebase.setAndroidContext(this);

        //Ambil data typeface
        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");
        ((Button) findViewById(R.id.buttonClose)).setTypeface(tf);


        //Ambil id driver dari intent
        driver_id = getIntent().getExtras().getString("driver_id");
        if (driver_id == null) {
            Toast.makeText(getApplicationContext(), "Driver tidak ditemukan", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (driver_id.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Driver tidak ditemukan", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap initMap) {

                googleMap = initMap;
                // Both methods return null, so the map falls back to its default info window for
                // the marker.
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    // Defines the contents of the InfoWindow
                    @Override
                    public View getInfoContents(Marker marker) {

                        return null;
                    }
                });
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                // Shows the device's own position on the map alongside the driver's marker.
                googleMap.setMyLocationEnabled(true);


                // The listener covers the whole driver node, so a write to any of its children
                // also triggers the callback.
                refLastDriverLocation = new Firebase("https://your-firebase-app.firebaseio.com/drivers/" + driver_id);
                // A continuous listener, so every write of last_lat or last_lng redraws the
                // marker until the screen is destroyed.
                driverLocationListener = refLastDriverLocation.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // A node lacking either coordinate leaves the map unchanged. Both
                            // values are strings parsed as doubles, the form PickupProgressTracker
                            // writes.
                            if (dataSnapshot.child("last_lat").exists() && dataSnapshot.child("last_lng").exists()) {
                                driver_last_lat = Double.parseDouble(dataSnapshot.child("last_lat").getValue().toString());
                                driver_last_lng = Double.parseDouble(dataSnapshot.child("last_lng").getValue().toString());
                                // Clearing first leaves exactly one marker, at the newest
                                // position.
                                googleMap.clear();
                                googleMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(driver_last_lat, driver_last_lng))
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_big))
                                );
                                // moveCamera centres on the driver at zoom 15 after the animated
                                // zoom to 16 has been started. Any exception from the camera calls
                                // is ignored so the marker stays drawn.
                                try {
                                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(driver_last_lat, driver_last_lng), 15));
                                } catch (Exception e) {

                                }
                            }

                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });


            }
        });

    }

    @Override
    protected void onDestroy() {
        // The listener is detached here so that no map updates arrive after the screen is gone.
        super.onDestroy();
        if (driverLocationListener != null) {
            refLastDriverLocation.removeEventListener(driverLocationListener);
        }
    }

    /**
     * Closes the screen; onDestroy then detaches the location listener.
     */
    public void close_activity(View view) {
        finish();
    }
}
