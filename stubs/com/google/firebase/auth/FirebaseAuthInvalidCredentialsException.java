// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: a code or phone number
// of the wrong shape, or an unknown verification id.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
