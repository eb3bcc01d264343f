// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid), which Maven Central does not
// serve: the push token of this installation, made once per process (a random id), no network.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
