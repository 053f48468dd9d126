// Stand-in for Google Play services' fused location API: hands on to Android's LocationManager
// (GPS_PROVIDER) of the client's context, so a run sets the position the way Robolectric does
// (ShadowLocationManager.setLastKnownLocation / simulateLocation).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    // The Android listener registered for each app listener, so it can be removed again.
    private final Map<LocationListener, android.location.LocationListener> adapters =
            new HashMap<LocationListener, android.location.LocationListener>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        LocationManager lm = locationManager(client);
        android.location.LocationListener old;
        android.location.LocationListener adapter = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        synchronized (adapters) {
            old = adapters.put(listener, adapter);
        }
        // Asking again with the same listener replaces its earlier request.
        if (old != null) {
            lm.removeUpdates(old);
        }
        // Drops priority and fastest interval and calls back on the main looper; the real API
        // honours both and uses the caller's looper.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
                request.smallestDisplacement, adapter, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener adapter;
        synchronized (adapters) {
            adapter = adapters.remove(listener);
        }
        if (adapter != null) {
            locationManager(client).removeUpdates(adapter);
        }
    }
}
