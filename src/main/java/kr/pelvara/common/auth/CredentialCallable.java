/*
 * Builds a phone-auth credential from the stored verification id and the code currently typed in
 * the dialog's verify-code field. It runs when the Single that VerifyClickListener creates is
 * subscribed, so the code is read at click time.
 */
package kr.pelvara.common.auth;

import android.widget.EditText;

import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.Callable;

import kr.pelvara.common.ViewIds;

final class CredentialCallable implements Callable<PhoneAuthCredential> {
    final String verificationId;
    final VerifyClickListener listener;

    CredentialCallable(String verificationId, VerifyClickListener listener) {
        this.verificationId = verificationId;
        this.listener = listener;
    }

    @Override
    public final PhoneAuthCredential call() {
        // Reads the field through the dialog's view cache; the text is converted to a plain String
        // before it is passed to getCredential.
        return PhoneAuthProvider.getCredential(this.verificationId, ((EditText) this.listener.dialog.findViewCached(ViewIds.editTextVerifyCode)).getText().toString());
    }
}
