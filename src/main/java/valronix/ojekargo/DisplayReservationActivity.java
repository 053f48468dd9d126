/*
 * Shows on a Google map the reservations stored in Firebase within 5 km of the device, and opens a
 * details screen when an open reservation is tapped. Once Play Services is confirmed, a
 * GoogleApiClient is built. Each connection starts high-accuracy location updates and a chain of
 * UpdateAccuracy tasks that poll the last known location about once a second. When a fix is
 * accurate enough, or the retry budget runs out, displayReservations centres the map, draws the
 * search circle and runs a one-shot GeoFire query that adds a marker for each reservation key.
 * Pausing disconnects the client and detaches the query; resuming reconnects and starts the chain
 * again.
 */
package valronix.ojekargo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * An activity that displays a map of the reservations around the device's current location.
 */
public class DisplayReservationActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Set asynchronously in onMapReady; displayReservations assumes it has already been set.
	 */
	GoogleMap googleMap;

	LocationRequest locationRequest;
	/**
	 * Written by UpdateAccuracy's background step and read on the UI thread in onPostExecute and
	 * displayReservations; null means no fix yet.
	 */
	Location userLocation = null;
	/**
	 * Null until displayReservations reads a fix; the null check there gates all map drawing.
	 */
	Double currLat = null;
	Double currLng = null;
	/**
	 * True between onResume and onPause; UpdateAccuracy checks it, so its retry chain stops once
	 * the activity is paused.
	 */
	Boolean is_activity_active = false;

	/**
	 * Kept so onPause and onGeoQueryReady can detach its listeners.
	 */
	GeoQuery geoQuery;
	GoogleApiClient mGoogleApiClient;
	/**
	 * Accuracy of userLocation, compared against Constants.GPS.MAX_LOCATION_ACCURACY; null
	 * whenever reading the fix failed.
	 */
	Float current_accuracy = null;
	/**
	 * Number of finished UpdateAccuracy runs since the last onConnected; it caps retries at 20
	 * with a fix and 60 without.
	 */
	int get_accuracy_tries;
	/**
	 * Maps each GeoFire key to its marker so that onKeyExited can remove it; the same key is also
	 * stored as the marker snippet.
	 */
	Map<String, Marker> markers = new HashMap<String, Marker>(1000);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_reservation);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Must run before any Firebase reference is built later in displayReservations.
		Firebase.setAndroidContext(this);

		Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/BebasNeueBold.ttf");

		Button buttonRefresh = (Button)findViewById(R.id.buttonRefresh);
		buttonRefresh.setTypeface(font);


		// exit if using old device
		if(checkPlayServices()) {
			buildGoogleApiClient();
		}else{

			if(is_activity_active) {
				Toast.makeText(getApplicationContext(), "Tidak bisa mengakses GPS. Pastikan GPS dan paket data dalam keadaan hidup", Toast.LENGTH_LONG).show();
			}
			// Calling finish inside onCreate makes Android skip onStart and onResume, so
			// mGoogleApiClient, which is never built on this path, is not used.
			finish();
			return;
		}


		// get reference to the map fragment in activity layout and set up
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// set map reference
				DisplayReservationActivity.this.googleMap = googleMap;

				// set google map layout adapter
				googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					// custom info window appearance
					@Override
					public View getInfoContents(Marker marker) {
						// Returning null from both methods makes the map use its default info
						// window.
						return null;
					}

					@Override
					public View getInfoWindow(Marker marker) {
						return null;
					}
				});

				// default display config
				// enable and move to user location
				googleMap.getUiSettings().setZoomControlsEnabled(true);
				googleMap.setMyLocationEnabled(true);
				// Starting view, shown until displayReservations recentres on the user's fix.
				LatLng center_pos = new LatLng(-6.218347, 106.802572); // default
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(center_pos));
				// Insets the map's controls and camera centre by 50 at the top and bottom,
				// converted through Constants.getPixelInDP.
				googleMap.setPadding(0, Constants.getPixelInDP(DisplayReservationActivity.this,50), 0, Constants.getPixelInDP(DisplayReservationActivity.this,50));
				googleMap.getMyLocation();
			}
		});


	}

	@Override
	protected void onStart() {
		super.onStart();

		// Connect the client
		mGoogleApiClient.connect();
	}

	@Override
	public void onPause() {
		super.onPause();

		is_activity_active = false;
		// The next onResume reconnects, which reruns onConnected and the whole location-and-query
		// chain.
		mGoogleApiClient.disconnect();

		// remove location listener
		stopLocationUpdates();

		// a query not yet ready stops adding markers; the next resume runs a new one
		if (geoQuery != null) {
			geoQuery.removeAllListeners();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		is_activity_active = true;
		mGoogleApiClient.connect();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// restart activity to refresh all data
		finish();
		// getIntent still returns the intent that first launched the activity, because setIntent
		// is not called, so the restart reuses it and the new intent's extras are not read.
		startActivity(getIntent());
	}

	/**
	 * Show the reservations around the user's current location
	 */
	private void displayReservations() {
		// Reset first, so a failed read below leaves both null and drawing is skipped.
		currLat = null;
		currLng = null;

		// If userLocation is null the getter throws, the catch shows a toast, and both coordinates
		// stay null.
		try {
			currLat = userLocation.getLatitude();
			currLng = userLocation.getLongitude();
		} catch(Exception e) {
			Toast.makeText(getApplicationContext(), "Tidak dapat mengambil kordinat GPS anda. Silahkan coba lagi", Toast.LENGTH_LONG).show();
		}

		// continue only when the user's coordinates are available
		if (currLat != null && currLng != null) {
			// Removes the previous circle and markers before a new set is drawn; the camera then
			// zooms to level 14 on the fix.
			googleMap.clear();
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currLat, currLng),14));

			// display radius
			CircleOptions rad = new CircleOptions()
					.center(new LatLng(userLocation.getLatitude(),userLocation.getLongitude()))
					.radius(5000)
					.fillColor(0x30800000)
					.strokeColor(0x10000000)
					.strokeWidth(5);
			// The radius of 5000 metres matches the 5 km GeoFire query below, so the markers it
			// adds fall inside the circle.
			googleMap.addCircle(rad);
			googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(final Marker marker_selected) {
					/// open info activity
					final String rsv_id =  marker_selected.getSnippet();
					// The marker snippet carries the GeoFire key, which is used here as the
					// reservation id.
					Firebase rsv_ref = new Firebase("https://app-db.example/reservations/"+rsv_id);
					rsv_ref.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot snapshot) {

							if(snapshot.exists()) {
								// Only a status of "open" leads to the details screen; any other
								// status, or a missing record, removes the marker so it cannot be
								// tapped again.
								if(snapshot.child("status").getValue().toString().equals("open")) {
									// reservation exists, open details activity
									Intent rsvIntent = new Intent(getApplicationContext(), ReservationDetailsActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("rsv_id", rsv_id);
									rsvIntent.putExtras(bundle);
									startActivity(rsvIntent);
								}else{
									Toast.makeText(getApplicationContext(),"Reservasi sudah ditutup", Toast.LENGTH_LONG).show();
									marker_selected.remove();
								}
							}else{
								Toast.makeText(getApplicationContext(),"Reservasi tidak ditemukan", Toast.LENGTH_LONG).show();
								marker_selected.remove();
							}

						}

						@Override
						public void onCancelled(FirebaseError firebaseError) {
							Toast.makeText(getApplicationContext(),"Coba lagi beberapa saat", Toast.LENGTH_LONG).show();
						}
					});



					// Returning false lets the map run its default click behaviour, centring on
					// the marker and opening its info window, while the lookup above completes
					// asynchronously.
					return false;
				}
			});

			// setup query to list reservation locations
			// Create a new GeoFire instance at the reservation_coordinates reference
			GeoFire geoFire = new GeoFire(new Firebase("https://app-db.example/reservation_coordinates"));
			// query within a 5 km radius of the user's location
			geoQuery = geoFire.queryAtLocation(
					new GeoLocation(userLocation.getLatitude(),
							userLocation.getLongitude()), 5);
			// GeoFire reads the radius of 5 in kilometres; each key inside it fires onKeyEntered
			// during the initial load.
			geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
				@Override
				public void onKeyEntered(String key, GeoLocation location) {

					// Add a new marker to the map
					Log.d("OA - Reservation", String.format("Key %s entered the search area at [%f,%f]", key, location.latitude, location.longitude));


					// add marker to screen
					Marker rsv_marker = googleMap.addMarker(
					new MarkerOptions()
							.position(new LatLng(location.latitude, location.longitude))
							.snippet(key)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_rsv))
					);

					// Indexed by key so that onKeyExited can find and remove this same marker.
					markers.put(key,rsv_marker);

				}

				@Override
				public void onKeyExited(String key) {
					// Only tracked keys have a marker to remove; unknown keys are just logged.
					if(markers.containsKey(key)) {
						markers.get(key).remove();
						markers.remove(key);
					}

					Log.d("OA - Reservation", String.format("Key %s is no longer in the search area", key));
				}

				@Override
				public void onKeyMoved(String key, GeoLocation location) {
					Log.d("OA - Reservation", String.format("Key %s moved within the search area to [%f,%f]", key, location.latitude, location.longitude));
				}

				@Override
				public void onGeoQueryReady() {
					// Once the initial load is done, all listeners are detached, so later entries,
					// exits and moves are not shown until a refresh reruns the query.
					Log.d("OA - Reservation", "All initial data has been loaded and events have been fired!");

					// stop query
					geoQuery.removeAllListeners();
				}

				@Override
				public void onGeoQueryError(FirebaseError error) {
					Log.d("OA - Reservation", "There was an error with this query: " + error);
				}
			});
		}

	}


	@Override
	public void onConnected(Bundle bundle) {

		// onLocationChanged ignores the delivered locations; the request keeps high-accuracy fixes
		// coming, which UpdateAccuracy reads through getLastLocation.
		startLocationUpdates();

		// get location accuracy
		get_accuracy_tries = 0;
		// Starts a fresh polling chain, bounded by the counter reset above.
		new UpdateAccuracy().execute("");
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Implementation not necessary
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stub method required by LocationListener
	}

	// Check for existence of Google Play Services.
	private boolean checkPlayServices() {

		// Returns true only on SUCCESS. A recoverable error shows the Play Services dialog with
		// request code 1000 and still returns false, so onCreate finishes anyway. An unrecoverable
		// error shows a toast and finishes here.
		boolean modern_device = false;

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1000).show();
			} else {
				Toast.makeText(getApplicationContext(), "GPS tidak tersedia, aplikasi tidak dapat dijalankan.", Toast.LENGTH_LONG).show();
				modern_device = false;
				finish();
			}

		} else {
			modern_device = true;
		}

		return modern_device;
	}

	// Obtain an instance of the GoogleApiClient object used as an entry point to the Google Play API
	protected synchronized void buildGoogleApiClient() {
		// The activity receives the connection callbacks, and onConnected drives all the location
		// work.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		mGoogleApiClient.connect();
	}

	// manually refresh activity screen to force reservations to load at new locations
	public void refresh_result(View v) {
		// Restarting with the same intent reruns onCreate, so a new fix is polled and the query is
		// run again. The View parameter fits the signature of a layout click handler.
		finish();
		startActivity(getIntent());
	}

	protected void startLocationUpdates() {

		// Any exception from the request is swallowed, leaving the activity running without
		// updates.
		try {
			Log.d("OA - Reservation","Location update listener started");
			locationRequest = new LocationRequest();
			// The one-second interval and zero smallest displacement ask for a fix every second
			// even when the device has not moved.
			locationRequest.setInterval(1000L);
			locationRequest.setSmallestDisplacement(0.0F);
			locationRequest.setFastestInterval(1000L);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, locationRequest, this);
		}catch(Exception ex) {

		}
	}

	protected void stopLocationUpdates() {

		// Failures are swallowed so that pausing never throws.
		try {
			LocationServices.FusedLocationApi.removeLocationUpdates(
					mGoogleApiClient, this);
		}catch(Exception ex) {

		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Implementation not necessary
	}

	/**
	 * Polls the last known location once. The background step sleeps one second, then reads the
	 * fix and its accuracy into the shared fields, setting both to null on any failure.
	 * onPostExecute, on the UI thread, decides whether to show reservations or launch another
	 * instance.
	 */
	private class UpdateAccuracy extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String ... params) {


			try {
				Thread.sleep(1000L);
				userLocation = LocationServices.FusedLocationApi.getLastLocation(
						mGoogleApiClient);
				// If getLastLocation returns null, getAccuracy throws and the catch clears both
				// fields.
				current_accuracy = userLocation.getAccuracy();
			} catch (Exception ex) {
				userLocation = null;
				current_accuracy = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String param) {

			// While paused the task does nothing, ending the chain; onResume reconnects, and
			// onConnected starts a new chain.
			if (is_activity_active) {
				// Counts attempts of both kinds; each connect resets the counter in onConnected.
				get_accuracy_tries++;

				Log.d("OA - Reservation", "Get customer location tries: " + get_accuracy_tries + "x");

				// With a fix, runs 1 to 20 wait for accuracy within the limit, and any later run
				// shows results with whatever accuracy it has. Example: if runs 1 to 25 had no fix
				// and run 26 gets one, 26 exceeds 20, so results show at once without the accuracy
				// check.
				if (userLocation != null && current_accuracy != null) {
					// check accuracy
					if (get_accuracy_tries <= 20) {
						if (current_accuracy <= Constants.GPS.MAX_LOCATION_ACCURACY) {
							Log.d("OA - Reservation", "Current accuracy: " + current_accuracy);

							// populate results using updated data
							displayReservations();
						} else new UpdateAccuracy().execute("");
					}else{
						Log.d("OA - Reservation", "Maximum get location try exhausted. continuing with accuracy of " + current_accuracy);

						// populate results using updated data
						displayReservations();
					}
				}else{
					// custom location is not ready
					Log.d("OA - Reservation", "GPS is not ready...");

					// Without a fix, runs 1 to 60 each start another task, so polling lasts
					// roughly a minute at one second per run before the toast.
					if (get_accuracy_tries <= 60) {
						new UpdateAccuracy().execute("");
					}else{
						// max tries exceeded
						Toast.makeText(getApplicationContext(), "Tidak dapat mengambil kordinat GPS anda. Silahkan coba lagi", Toast.LENGTH_LONG).show();
					}

				}
			}

		}
	}

}
