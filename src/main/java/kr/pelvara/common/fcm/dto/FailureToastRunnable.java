/*
 * Shared Runnable that shows the short prefer-gender-failure toast with the context ContextHolder
 * holds; PreferGenderResult.FAILURE posts it to the main looper.
 */
package kr.pelvara.common.fcm.dto;

import android.widget.Toast;

import kr.pelvara.common.R;
import kr.pelvara.common.common.ContextHolder;

final class FailureToastRunnable implements Runnable {

    public static final FailureToastRunnable INSTANCE = new FailureToastRunnable();

    @Override
    public final void run() {
        Toast.makeText(ContextHolder.getContext(), R.string.prefer_gender_failure, Toast.LENGTH_SHORT).show();
    }
}
