// Stand-in for Firebase Auth's PhoneAuthProvider: "sends" a code by answering onCodeSent with a
// new verification id (no SMS goes out, so onVerificationCompleted is never called), and builds
// credentials from an id and a typed code.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

public final class PhoneAuthProvider {

    private PhoneAuthProvider() {
    }

    /**
     * Answers on the main thread: onCodeSent for a number of the form +digits (8 to 15 digits),
     * onVerificationFailed with FirebaseAuthInvalidCredentialsException otherwise.
     */
    public static void verifyPhoneNumber(final PhoneAuthOptions options) {
        final OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        final String number = options.phoneNumber;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (number != null && number.matches("\\+[0-9]{8,15}")) {
                    callbacks.onCodeSent(options.auth.newVerificationId(), new ForceResendingToken());
                } else {
                    callbacks.onVerificationFailed(
                            new FirebaseAuthInvalidCredentialsException("invalid phone number: " + number));
                }
            }
        });
    }

    /** The code is checked when the credential is used to sign in. */
    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }

    /** Handed to onCodeSent; nothing here reads it. */
    public static final class ForceResendingToken {
        ForceResendingToken() {
        }
    }
}
