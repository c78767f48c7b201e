// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a push read
// from the extras of its intent. String extras are its data; the extras gcm.notification.title,
// .body and .android_channel_id, when present, make its notification part.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private static final String NOTIFICATION = "gcm.notification.";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only gcm.notification. keys are held back; the library also leaves reserved keys,
            // such as from and keys starting with google., out of the data.
            if (value instanceof String && !key.startsWith(NOTIFICATION)) data.put(key, (String) value);
        }
        String title = bundle.getString(NOTIFICATION + "title");
        String body = bundle.getString(NOTIFICATION + "body");
        notification = title == null && body == null ? null
                : new Notification(title, body, bundle.getString(NOTIFICATION + "android_channel_id"));
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String title;
        private final String body;
        private final String channelId;

        Notification(String title, String body, String channelId) {
            this.title = title;
            this.body = body;
            this.channelId = channelId;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getChannelId() {
            return channelId;
        }
    }
}
