// Stand-in for Firebase Auth's FirebaseUser: a signed-in user whose ID token is a random string
// made here, not one signed by Firebase.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseUser {
    private String idToken;

    FirebaseUser() {
    }

    /** A new token when forceRefresh is true or none was made yet, else the last one. */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh || idToken == null) {
            idToken = UUID.randomUUID().toString();
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
