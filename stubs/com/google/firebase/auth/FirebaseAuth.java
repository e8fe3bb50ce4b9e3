// Stand-in for Firebase Auth's FirebaseAuth: a plain phone sign-in. Any code of six digits signs
// in, for a verification id that verifyPhoneNumber issued; no SMS is sent, no server is asked.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Set<String> verificationIds = ConcurrentHashMap.newKeySet();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        // This needs no FirebaseApp; Firebase's getInstance throws when the default app is not
        // initialized.
        return INSTANCE;
    }

    /** Succeeds with a new user, or fails with FirebaseAuthInvalidCredentialsException. */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        if (!verificationIds.contains(credential.getVerificationId())) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("unknown verification id"));
        }
        String code = credential.getSmsCode();
        if (code == null || !code.matches("[0-9]{6}")) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("the code must be six digits"));
        }
        return Tasks.forResult(new AuthResult(new FirebaseUser()));
    }

    /** Called by PhoneAuthProvider when a code is "sent". */
    String newVerificationId() {
        String id = UUID.randomUUID().toString();
        verificationIds.add(id);
        return id;
    }
}
