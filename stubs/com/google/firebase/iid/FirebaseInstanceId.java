// Stand-in for Firebase Instance ID: a per-install token, made once and kept in the app's
// SharedPreferences; no Firebase server issues it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Needs FirebaseApp.initializeApp to have run, for the app's context. */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /** The install's token; the first call makes it and stores it. */
    public synchronized String getToken() {
        // Never null, unlike Firebase's getToken, which is null until a token arrives.
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
