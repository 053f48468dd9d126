// Stand-in for the Firebase Realtime Database client: an error reported to a listener.
package com.firebase.client;

/**
 * Has no getCode(), unlike the real class.
 */
public class FirebaseError {
    private final int code;
    private final String message;

    public FirebaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FirebaseError(" + code + "): " + message;
    }
}
