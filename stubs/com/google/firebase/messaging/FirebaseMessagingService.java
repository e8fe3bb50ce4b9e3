// Stand-in for Firebase Messaging's FirebaseMessagingService: the app's push service extends it.
// No push service runs here; a run or a test delivers a push by calling onMessageReceived (or
// onNewToken) on the app's service, as the push service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** A push arrived; the app overrides this. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The push token changed; the app overrides this. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
