// Stand-in for the Firebase Realtime Database client: listener for the whole value at a location.
package com.firebase.client;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}
