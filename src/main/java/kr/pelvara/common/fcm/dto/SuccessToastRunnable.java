/*
 * Shared Runnable that shows the short prefer-gender-success toast with the context ContextHolder
 * holds; PreferGenderResult.SUCCESS posts it to the main looper.
 */
package kr.pelvara.common.fcm.dto;

import android.widget.Toast;

import kr.pelvara.common.R;
import kr.pelvara.common.common.ContextHolder;

final class SuccessToastRunnable implements Runnable {

    public static final SuccessToastRunnable INSTANCE = new SuccessToastRunnable();

    @Override
    public final void run() {
        Toast.makeText(ContextHolder.getContext(), R.string.prefer_gender_success, Toast.LENGTH_SHORT).show();
    }
}
