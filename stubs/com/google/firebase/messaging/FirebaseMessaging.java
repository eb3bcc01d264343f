// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging), which
// Maven Central does not serve: topic subscriptions, written to the log; nothing is sent.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void subscribeToTopic(String topic) {
        Log.d("firebase", "subscribe " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        Log.d("firebase", "unsubscribe " + topic);
    }
}
