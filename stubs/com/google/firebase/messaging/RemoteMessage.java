// Stand-in for Firebase Messaging's RemoteMessage: a push's data pairs. The Builder lets a run or
// a test make one to deliver to the app's service.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {
        private final Map<String, String> data = new HashMap<>();

        /** The address is not used: nothing is sent. */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data);
        }
    }
}
