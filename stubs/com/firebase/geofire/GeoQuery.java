// Stand-in for GeoFire 1.x: the keys within a great-circle distance of a point, followed as the
// data changes (built on a value listener of the GeoFire reference).
package com.firebase.geofire;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeoQuery {
    private final Firebase ref;
    private final GeoLocation center;
    private final double radiusKm;
    private final List<Watcher> watchers = new ArrayList<Watcher>();

    GeoQuery(Firebase ref, GeoLocation center, double radiusKm) {
        this.ref = ref;
        this.center = center;
        this.radiusKm = radiusKm;
    }

    public void addGeoQueryEventListener(GeoQueryEventListener listener) {
        Watcher watcher = new Watcher(listener);
        // Adding the same listener twice makes two watchers here, where GeoFire throws
        // IllegalArgumentException.
        watchers.add(watcher);
        // Listens to the whole reference and checks each key's distance, where GeoFire queries
        // only the geohash ranges around the area.
        ref.addValueEventListener(watcher);
    }

    public void removeAllListeners() {
        for (Watcher watcher : watchers) {
            watcher.active = false;
            ref.removeEventListener(watcher);
        }
        watchers.clear();
    }

    private boolean inside(GeoLocation l) {
        double dLat = Math.toRadians(l.latitude - center.latitude);
        double dLng = Math.toRadians(l.longitude - center.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(center.latitude)) * Math.cos(Math.toRadians(l.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a))) <= radiusKm;
    }

    /** Turns each value of the reference into entered / moved / exited events for one listener. */
    private class Watcher implements ValueEventListener {
        final GeoQueryEventListener listener;
        Map<String, GeoLocation> keys = new HashMap<String, GeoLocation>();
        boolean ready;
        boolean active = true;

        Watcher(GeoQueryEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Map<String, GeoLocation> now = new LinkedHashMap<String, GeoLocation>();
            for (DataSnapshot child : snapshot.getChildren()) {
                GeoLocation l = GeoFire.location(child);
                if (l != null && inside(l)) {
                    now.put(child.getKey(), l);
                }
            }
            Map<String, GeoLocation> before = keys;
            keys = now;
            for (String key : before.keySet()) {
                if (active && !now.containsKey(key)) {
                    listener.onKeyExited(key);
                }
            }
            for (Map.Entry<String, GeoLocation> e : now.entrySet()) {
                GeoLocation old = before.get(e.getKey());
                if (active && old == null) {
                    listener.onKeyEntered(e.getKey(), e.getValue());
                } else if (active && (old.latitude != e.getValue().latitude || old.longitude != e.getValue().longitude)) {
                    listener.onKeyMoved(e.getKey(), e.getValue());
                }
            }
            if (active && !ready) {
                ready = true;
                listener.onGeoQueryReady();
            }
        }

        @Override
        public void onCancelled(FirebaseError error) {
            if (active) {
                listener.onGeoQueryError(error);
            }
        }
    }
}
