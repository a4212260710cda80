// Stand-in for FirebaseInstanceId of the Firebase SDK, which this build can't have. It hands out a
// token made here (a random UUID) instead of one registered with Firebase; the token stays the
// same until FirebaseInstanceIdService is started, which makes a new one and reports it.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The current token, made on first use. */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    /** Replaces the token with a new one (FirebaseInstanceIdService does this when started). */
    synchronized String refreshToken() {
        token = UUID.randomUUID().toString();
        return token;
    }
}
