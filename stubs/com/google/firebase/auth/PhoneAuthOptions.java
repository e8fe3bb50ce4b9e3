// Stand-in for Firebase Auth's PhoneAuthOptions: the number to verify and who hears the answer.
package com.google.firebase.auth;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

public final class PhoneAuthOptions {
    final FirebaseAuth auth;
    final String phoneNumber;
    final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    private PhoneAuthOptions(Builder builder) {
        auth = builder.auth;
        phoneNumber = builder.phoneNumber;
        callbacks = builder.callbacks;
    }

    public static Builder newBuilder(FirebaseAuth auth) {
        return new Builder(auth);
    }

    public static final class Builder {
        private final FirebaseAuth auth;
        private String phoneNumber;
        private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

        private Builder(FirebaseAuth auth) {
            this.auth = auth;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        /** Not used: no SMS is waited for here, so nothing times out. */
        public Builder setTimeout(long timeout, TimeUnit unit) {
            return this;
        }

        /** Not used: the answer is posted to the main thread. */
        public Builder setActivity(Activity activity) {
            return this;
        }

        public Builder setCallbacks(PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public PhoneAuthOptions build() {
            // Only auth and callbacks are checked here; Firebase also requires a non-empty phone
            // number and a timeout.
            if (auth == null || callbacks == null) {
                throw new IllegalArgumentException("auth and callbacks are required");
            }
            return new PhoneAuthOptions(this);
        }
    }
}
