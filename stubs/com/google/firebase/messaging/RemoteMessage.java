// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging), which Maven
// Central does not serve: one push as the service is handed it, read from the Intent extras.
// Extras "from", "message_id", "sent_time" (long) and "notification_title"/"notification_body" (the
// notification part, present when either is set); every other String extra is a data entry.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle extras;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
        for (String key : this.extras.keySet()) {
            Object value = this.extras.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("message_id")
                    && !key.startsWith("notification_")) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getMessageId() {
        return extras.getString("message_id");
    }

    public long getSentTime() {
        return extras.getLong("sent_time");
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        if (!extras.containsKey("notification_title") && !extras.containsKey("notification_body")) {
            return null;
        }
        return new Notification(extras.getString("notification_title"), extras.getString("notification_body"));
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
