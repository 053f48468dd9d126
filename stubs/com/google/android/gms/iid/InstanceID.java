// Stand-in for Google Play services' InstanceID: answers a token of its own for a sender id,
// made from the sender id and a random UUID kept for the instance.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;

    private final String id = UUID.randomUUID().toString();

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String senderId, String scope, Bundle extras) throws IOException {
        // Scope, extras ignored; never blocks or throws.
        return senderId + ":" + id;
    }
}
