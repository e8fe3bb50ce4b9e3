/*
 * Handles the verify button. When a verification id exists, it chains CredentialCallable, which
 * turns the typed code into a credential, with CredentialMapper, which signs in through the
 * dialog. It then hands the chain to processWithProgress with the dialog's context.
 */
package kr.pelvara.common.auth;

import android.view.View;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import kr.pelvara.common.util.CompletableExtensionsKt;

final class VerifyClickListener implements View.OnClickListener {
    final PhoneAuthDialog dialog;

    VerifyClickListener(PhoneAuthDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        String verificationId = dialog.getVerificationId();
        if (verificationId != null) {
            // fromCallable defers reading the code field until the chain is subscribed.
            Completable completable = Single.fromCallable(new CredentialCallable(verificationId, this))
                    .flatMapCompletable(new CredentialMapper(this));
            CompletableExtensionsKt.processWithProgress(completable, this.dialog.requireContext(), null, null);
        }
    }
}
