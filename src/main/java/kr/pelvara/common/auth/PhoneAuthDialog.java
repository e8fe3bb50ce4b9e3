/*
 * Drives phone-number sign-in inside a dialog that cannot be cancelled. Typing a number filters it
 * to digits and enables the send button when the number validates. Sending starts verification,
 * and onCodeSent stores the verification id, resets the counter and starts a once-per-second
 * countdown that re-enables sending after 120 ticks. Entering a code enables the verify button;
 * that button, or automatic verification, reaches signInWithCredential, which signs in, fetches a
 * fresh id token, passes it to the chatting API and dismisses the dialog. Every view lookup goes
 * through findViewCached, whose cache is emptied when the view is destroyed.
 */
package kr.pelvara.common.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.ViewIds;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.CompletableExtensionsKt;
import kr.pelvara.common.util.ContextExtensionsKt;
import kr.pelvara.common.util.EditTextExtensionsKt;
import kr.pelvara.common.util.PhoneValidator;
import kr.pelvara.common.widget.LayoutDialogFragment;

/**
 * Verification id 를 받아오면 countdown start
 * 2분 초과하게 되면 resend 활성화
 */
public final class PhoneAuthDialog extends LayoutDialogFragment {

    /**
     * Ticks counted since the last code was sent. scheduleCountdown adds one per second and
     * onCodeSent resets it to zero, so 120 marks the end of the resend wait.
     */
    private int resendSeconds = 0;

    /**
     * Set only by onCodeSent. While it is null the verify button stays disabled and
     * VerifyClickListener does nothing.
     */
    private String verificationId;

    /**
     * 마지막 뒤로가기 클릭된 시간을 기록
     */
    private long lastBackPressTime;

    /**
     * Maps a view id to its view. findViewCached fills it lazily and onDestroyView empties it, so
     * views from a destroyed hierarchy are not reused.
     */
    private HashMap viewCache;

    /**
     * Selects the dialog layout whose view ids the rest of the class looks up.
     */
    public PhoneAuthDialog() {
        setLayoutRes(LayoutIds.dialogPhoneAuth);
    }

    // Static bridges to the private members, used from outside this class.
    public static final Completable signInWithCredential(PhoneAuthDialog dialog, PhoneAuthCredential credential) {
        return dialog.signInWithCredential(credential);
    }

    public static final void scheduleCountdown(PhoneAuthDialog dialog) {
        dialog.scheduleCountdown();
    }

    /**
     * Sign-in starts as soon as this method is called, not when the result is subscribed. The
     * returned subject completes only after both the sign-in and a forced id-token refresh
     * succeed. It errors with the task's exception when either step fails, and the server call and
     * dismissal follow completion.
     */
    private Completable signInWithCredential(PhoneAuthCredential credential) {
        final CompletableSubject completableSubject = CompletableSubject.create();
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(requireActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public final void onComplete(Task<AuthResult> task) {

                        if (!task.isSuccessful()) {
                            Exception exception = task.getException();
                            // Only a wrong code gets its own toast; other failures just error the
                            // subject.
                            if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                                Context context = PhoneAuthDialog.this.getContext();
                                if (context != null) {
                                    ContextExtensionsKt.showToast(context, "인증코드를 잘못 입력했습니다", Toast.LENGTH_SHORT);
                                }
                            }
                            exception = task.getException();
                            if (exception != null) {
                                completableSubject.onError(exception);
                            }
                            return;
                        }

                        FirebaseUser user = task.getResult() != null ? task.getResult().getUser() : null;
                        if (user != null) {
                            // Passing true forces a refresh, so the token sent to the server is
                            // newly issued rather than cached.
                            Task<GetTokenResult> getTokenTask = user.getIdToken(true);
                            if (getTokenTask != null) {
                                getTokenTask.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                    @Override
                                    public final void onComplete(Task<GetTokenResult> task) {
                                        if (!task.isSuccessful()) {
                                            Context context = PhoneAuthDialog.this.getContext();
                                            if (context != null) {
                                                ContextExtensionsKt.showToast(context, "인증에 실패했습니다", Toast.LENGTH_SHORT);
                                            }
                                            Exception exception = task.getException();
                                            if (exception != null) {
                                                completableSubject.onError(exception);
                                            }
                                            return;
                                        }

                                        String idToken = task.getResult() != null ? task.getResult().getToken() : null;
                                        // A successful result without a token is treated as an
                                        // error by throwing here, before the subject completes.
                                        if (idToken == null) {
                                            throw new NullPointerException();
                                        }
                                        // The subject completes before the token is sent, so a
                                        // progress indicator driven by the caller ends without
                                        // waiting on authenticateToken.
                                        completableSubject.onComplete();

                                        CompletableExtensionsKt.process(
                                                ApiClient.getChattingApi().authenticateToken(new AuthIdTokenRequest(idToken)),
                                                PhoneAuthDialog.this.requireContext(), null, null);

                                        PhoneAuthDialog.this.dismiss();

                                    }
                                });
                            }
                        }
                    }
                });

        return completableSubject;
    }


    /**
     * Shows the remaining-time label and posts one tick a second later. Each tick reschedules
     * itself until the counter reaches 120, forming a one-second chain.
     */
    private void scheduleCountdown() {

        TextView textViewRemainTime = (TextView) findViewCached(ViewIds.textViewRemainTime);
        if (textViewRemainTime != null) {
            textViewRemainTime.setVisibility(View.VISIBLE);
        }


        textViewRemainTime = (TextView) findViewCached(ViewIds.textViewRemainTime);
        if (textViewRemainTime != null) {
            textViewRemainTime.postDelayed(new Runnable() {
                                          @Override
                                          public void run() {

                                              TextView textViewRemainTime = (TextView) findViewCached(ViewIds.textViewRemainTime);
                                              if (textViewRemainTime != null) {

                                                  // The counter is read before it is incremented. The
                                                  // first tick shows 120 - 0 = 120 seconds as "02:00",
                                                  // and the tick that raises the counter from 119 to
                                                  // 120 shows "00:01" and stops the chain.
                                                  final int elapsedSeconds = getResendSeconds();
                                                  setResendSeconds(elapsedSeconds + 1);
                                                  final int remainSeconds = 120 - elapsedSeconds;
                                                  // Example: remainSeconds 75 gives 75/60 = 1 and
                                                  // 75%60 = 15, shown as "01:15".
                                                  String timerText = String.format("%02d:%02d", remainSeconds / 60, remainSeconds % 60);

                                                  textViewRemainTime.setText(timerText);

                                                  // onCodeSent resets the counter, so each send counts
                                                  // down from 120.
                                                  if (getResendSeconds() >= 120) {

                                                      Button receiveSms = (Button) PhoneAuthDialog.this.findViewCached(ViewIds.buttonReceiveSms);
                                                      // Once the wait is over, the send button is usable
                                                      // again for a resend, and returning here ends the
                                                      // chain.
                                                      receiveSms.setEnabled(true);


                                                      return;
                                                  }


                                                  scheduleCountdown();

                                              }
                                          }
                                      },
                    1_000);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment and its Dialog are both made non-cancelable and ignore outside touches, so
        // back presses are handled only by the key listener below.
        setCancelable(false);

        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(false);
        }

        if (getDialog() != null) {
            getDialog().setCancelable(false);
        }

        if (getDialog() != null) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {

                    // Only back-key releases count. A first press, or one more than two seconds
                    // after the previous one, records the time and warns; a second press within
                    // two seconds finishes every activity in the task. lastBackPressTime starts at
                    // 0, so the very first press always warns.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            long sinceLastBackPress = System.currentTimeMillis() - lastBackPressTime;
                            if (sinceLastBackPress > 2_000) {
                                lastBackPressTime = System.currentTimeMillis();
                                ContextExtensionsKt.showToast(requireActivity(), "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
                            } else {
                                androidx.core.app.ActivityCompat.finishAffinity(requireActivity());
                            }
                        }
                    }

                    // Returning false leaves the key event unconsumed.
                    return false;
                }
            });
        }

        EditText phoneNumber = (EditText) findViewCached(ViewIds.editTextPhoneNumber);

        EditTextExtensionsKt.addAfterTextChangedListener(phoneNumber, new Function1<String, Unit>() {
            @Override
            public Unit invoke(String text) {
                onPhoneNumberChanged(text);
                return Unit.INSTANCE;
            }

            public final void onPhoneNumberChanged(String text) {
                // Keeps only the digits. For "010-1234" the result "0101234" differs from the
                // text, so the field is rewritten.
                char[] charArray = text.toCharArray();

                ArrayList<Character> destination = new ArrayList<>();

                for (char c : charArray) {
                    if (Character.isDigit(c)) {
                        destination.add(c);
                    }
                }

                String result = CollectionsKt.joinToString(destination, "", "", "", -1, "...", null);

                // Rewriting the text fires this listener again with digits only, and that second
                // call reaches the button check. Returning here avoids validating the unfiltered
                // text. If no digits remain, the text is left as typed.
                if (!result.equals(text)) {
                    if ((result.length() > 0)) {
                        EditText editTextPhoneNumber = (EditText) findViewCached(ViewIds.editTextPhoneNumber);
                        editTextPhoneNumber.setText(result);
                        // The cursor goes after the last digit.
                        editTextPhoneNumber.setSelection(result.length());
                        return;
                    }
                }

                Button buttonReceiveSms = (Button) findViewCached(ViewIds.buttonReceiveSms);
                // The send button's state follows the validator each time the text settles.
                buttonReceiveSms.setEnabled((text.length() > 0) && PhoneValidator.isPhoneNumber(text));
            }
        });

        findViewCached(ViewIds.buttonReceiveSms).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Button buttonReceiveSms = (Button) findViewCached(ViewIds.buttonReceiveSms);
                // The button is disabled at once so another request cannot be sent until the
                // countdown ends or verification fails.
                buttonReceiveSms.setEnabled(false);
                FirebaseAuth auth = FirebaseAuth.getInstance();
                final PhoneAuthOptions.Builder options = PhoneAuthOptions.newBuilder(auth);

                // Replaces the first character with "+82": "01012345678" becomes "+821012345678".
                String formattedNumber = new StringBuilder().append("+82").append(StringsKt.drop(((EditText) findViewCached(ViewIds.editTextPhoneNumber)).getText(), 1)).toString();

                options.setPhoneNumber(formattedNumber);
                // Uses the same 120 seconds as the countdown in scheduleCountdown.
                options.setTimeout(120L, TimeUnit.SECONDS);
                options.setActivity(requireActivity());
                options.setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        super.onCodeSent(verificationId, token);
                        Context context = PhoneAuthDialog.this.getContext();
                        if (context != null) {
                            ContextExtensionsKt.showToast(context, "인증코드가 전송되었습니다", Toast.LENGTH_SHORT);
                        }
                        resendSeconds = 0;
                        scheduleCountdown();
                        EditText editTextVerifyCode = (EditText) findViewCached(ViewIds.editTextVerifyCode);
                        editTextVerifyCode.setFocusableInTouchMode(true);
                        findViewCached(ViewIds.editTextVerifyCode).requestFocus();
                        // Once stored, the id lets the next change to the verify-code field enable
                        // the verify button.
                        PhoneAuthDialog.this.verificationId = verificationId;
                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        String potentialCode = credential.getSmsCode();
                        if (potentialCode != null) {
                            ((EditText) findViewCached(ViewIds.editTextVerifyCode)).setText(potentialCode);
                        }

                        CompletableExtensionsKt.processWithProgress(signInWithCredential(credential), requireContext(), null, null);

                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        Context context = PhoneAuthDialog.this.getContext();
                        if (context != null) {
                            ContextExtensionsKt.showToast(context, ("잘못된 전화번호 입니다 " + e.getMessage()), Toast.LENGTH_LONG);
                        }
                        String message = e.getMessage();
                        CompletableExtensionsKt.process(
                                ApiClient.getChattingApi().reportError(MapsKt.mapOf(TuplesKt.to("type", "phone auth"), TuplesKt.to("error", message == null ? "empty" : message))),
                                PhoneAuthDialog.this.requireContext(), null, null);

                        Button buttonReceiveSms = (Button) findViewCached(ViewIds.buttonReceiveSms);
                        buttonReceiveSms.setEnabled(true);
                    }
                });
                // Starts the flow; results arrive only through the callbacks above.
                PhoneAuthProvider.verifyPhoneNumber(options.build());
            }
        });

        EditText verifyCode = (EditText) findViewCached(ViewIds.editTextVerifyCode);
        EditTextExtensionsKt.addAfterTextChangedListener(verifyCode, new Function1<String, Unit>() {
            @Override
            public Unit invoke(String code) {
                onVerifyCodeChanged(code);
                return Unit.INSTANCE;
            }

            public final void onVerifyCodeChanged(String code) {
                Button buttonReceiveVerifyCode = (Button) findViewCached(ViewIds.buttonReceiveVerifyCode);
                // Enabled only when the trimmed code is non-blank and a non-blank verification id
                // has arrived. A blank code such as "  ", or any code typed before onCodeSent,
                // keeps the button disabled.
                buttonReceiveVerifyCode.setEnabled(!StringsKt.isBlank(StringsKt.trim(code).toString()) && (verificationId != null && !StringsKt.isBlank(verificationId)));
            }
        });
        // The listener reads verificationId through getVerificationId at click time, not when it
        // is attached.
        findViewCached(ViewIds.buttonReceiveVerifyCode).setOnClickListener(new VerifyClickListener(this));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cached views makes a recreated view hierarchy be looked up fresh.
        clearViewCache();
    }

    @Override
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    /**
     * Returns null while the fragment has no view; otherwise each id is looked up once and cached.
     * A null from findViewById is stored, but get then returns null, so the next call looks it up
     * again.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    public final int getResendSeconds() {
        return resendSeconds;
    }

    public final long getLastBackPressTime() {
        return lastBackPressTime;
    }

    public final String getVerificationId() {
        return verificationId;
    }

    public final void setResendSeconds(int resendSeconds) {
        this.resendSeconds = resendSeconds;
    }

    public final void setLastBackPressTime(long lastBackPressTime) {
        this.lastBackPressTime = lastBackPressTime;
    }

    public final void setVerificationId(String verificationId) {
        this.verificationId = verificationId;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Shows a toast when the dialog reports cancellation.
        ContextExtensionsKt.showToast(requireActivity(), "백버튼 누름", Toast.LENGTH_SHORT);
    }
}
