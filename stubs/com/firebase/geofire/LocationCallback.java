// Stand-in for GeoFire 1.x: receives the stored location of one key (null when there is none).
package com.firebase.geofire;

import com.firebase.client.FirebaseError;

public interface LocationCallback {
    void onLocationResult(String key, GeoLocation location);

    void onCancelled(FirebaseError error);
}
