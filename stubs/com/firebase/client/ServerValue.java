// Stand-in for the Firebase Realtime Database client: placeholder values filled in when written.
package com.firebase.client;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /** Replaced by the write's time in milliseconds wherever it appears in a written value. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
