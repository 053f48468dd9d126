// Stand-in for GeoFire 1.x: stores each key's location under <ref>/<key>/l = [lat, lng]
// in the Firebase stand-in's database.
package com.firebase.geofire;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GeoFire {

    public interface CompletionListener {
        void onComplete(String key, FirebaseError error);
    }

    final Firebase ref;

    public GeoFire(Firebase ref) {
        this.ref = ref;
    }

    public void setLocation(String key, GeoLocation location) {
        setLocation(key, location, null);
    }

    public void setLocation(final String key, GeoLocation location, final CompletionListener listener) {
        List<Double> l = Arrays.asList(location.latitude, location.longitude);
        Firebase.CompletionListener done = null;
        if (listener != null) {
            done = new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError error, Firebase firebase) {
                    listener.onComplete(key, error);
                }
            };
        }
        // Writes only l, where GeoFire also stores the geohash under g and as the node's priority.
        ref.child(key).setValue(Collections.singletonMap("l", l), done);
    }

    public void removeLocation(String key) {
        ref.child(key).removeValue();
    }

    public void getLocation(final String key, final LocationCallback callback) {
        ref.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                callback.onLocationResult(key, location(snapshot));
            }

            @Override
            public void onCancelled(FirebaseError error) {
                callback.onCancelled(error);
            }
        });
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radiusKm) {
        return new GeoQuery(ref, center, radiusKm);
    }

    /** The location stored in a key's snapshot, or null. */
    static GeoLocation location(DataSnapshot keySnapshot) {
        Object lat = keySnapshot.child("l/0").getValue();
        Object lng = keySnapshot.child("l/1").getValue();
        if (lat instanceof Number && lng instanceof Number) {
            return new GeoLocation(((Number) lat).doubleValue(), ((Number) lng).doubleValue());
        }
        return null;
    }
}
