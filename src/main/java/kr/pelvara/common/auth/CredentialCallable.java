package kr.pelvara.common.auth;

import android.widget.EditText;

import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.Callable;

import kr.pelvara.common.ViewIds;

/**
 * Builds a credential from the stored verification id and the code currently in the text field,
 * read when the Single is subscribed.
 */
final class CredentialCallable<V> implements Callable<PhoneAuthCredential> {
    final String code;
    final VerifyClickListener listener;

    CredentialCallable(String code, VerifyClickListener listener) {
        this.code = code;
        this.listener = listener;
    }

    @Override
    public final PhoneAuthCredential call() {
        return PhoneAuthProvider.getCredential(this.code, ((EditText) this.listener.dialog.findViewCached(ViewIds.editTextVerifyCode)).getText().toString());
    }
}
