// Stands in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging; not served here).
// A message is a Bundle of string fields: the data fields, plus the notification part under the keys
// "gcm.n.*" (or the older "gcm.notification.*"), present when "gcm.n.e" is "1" - as the real library
// reads them. Builder: addData(key, value) fields, build() makes the message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    // the data fields (without the reserved "google."/"gcm." keys and from/message_type/collapse_key)
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!(value instanceof String)) continue;
            if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                    || key.equals("message_type") || key.equals("collapse_key")) continue;
            data.put(key, (String) value);
        }
        return data;
    }

    // the notification part, or null when the message has none
    public Notification getNotification() {
        if ("1".equals(field("e"))) {
            return new Notification(field("title"), field("body"), field("android_channel_id"));
        }
        return null;
    }

    private String field(String name) {
        String value = bundle.getString("gcm.n." + name);
        if (value == null) value = bundle.getString("gcm.notification." + name);
        return value;
    }

    public static class Notification {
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

    public static class Builder {
        private final Bundle bundle = new Bundle();
        private final Map<String, String> data = new HashMap<String, String>();

        public Builder(String to) {
            if (to == null || to.isEmpty()) {
                throw new IllegalArgumentException("Invalid to: " + to);
            }
            bundle.putString("google.to", to);
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            Bundle b = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                b.putString(entry.getKey(), entry.getValue());
            }
            b.putAll(bundle);
            return new RemoteMessage(b);
        }
    }
}
