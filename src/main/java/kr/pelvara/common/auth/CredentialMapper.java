/*
 * Maps a credential to the Completable returned by PhoneAuthDialog.signInWithCredential. The
 * flatMapCompletable in VerifyClickListener therefore finishes only when sign-in and the token
 * refresh succeed.
 */
package kr.pelvara.common.auth;

import com.google.firebase.auth.PhoneAuthCredential;

import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.functions.Function;

final class CredentialMapper implements Function<PhoneAuthCredential, CompletableSource> {
    final VerifyClickListener listener;

    CredentialMapper(VerifyClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final CompletableSource apply(PhoneAuthCredential credential) {
        return PhoneAuthDialog.signInWithCredential(this.listener.dialog, credential);
    }
}
