/*
 * Shows a gender-choice dialog and reports the user's own gender and preferred partner gender
 * through a three-argument listener. onResume fetches the user's point balance and free-time
 * seconds, then either runs a once-per-second countdown or shows the balance. onViewCreated
 * restores the last choices from preferences and wires the buttons. The confirm handler reads the
 * shared point and subscription fields to decide whether a gender preference can be used. Views
 * are looked up through a per-fragment id cache that onDestroyView empties.
 */
package kr.pelvara.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import kr.pelvara.common.Gender;
import kr.pelvara.common.R;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.ContextExtensionsKt;
import kr.pelvara.common.util.SingleExtensionsKt;
import kr.pelvara.common.util.SrPreference;

public final class GenderSelectFragment extends LayoutDialogFragment {
    /**
     * Countdown subscription; while it is live and not disposed, the confirm handler skips the
     * point check.
     */
    private Disposable subscription;
    /**
     * Balance from the last fetch; stays 0 until the first response arrives, so a confirm before
     * then fails the 10-point check.
     */
    private int point;
    /**
     * Ticks counted since the countdown started; onResume sets it back to 0 before each new
     * countdown.
     */
    private int elapsedSeconds;

    public GenderSelectFragment() {
        setLayoutRes(R.layout.dialog_gender_select);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the user opted out of being asked, no fetch is made, so point and the free-time
        // views keep their defaults.
        if(SrPreference.getBoolean("do.not.ask.gender", false)) return;
        SingleExtensionsKt.process(ApiClient.getChattingApi().getRanchatUser(), requireContext(), ranchatUserDto -> {
                    point = ranchatUserDto.getPoint();
                    updateFreeTimeViews(ranchatUserDto.getFreeUntilSeconds() > 0);
                    if(ranchatUserDto.getFreeUntilSeconds() > 0) {
                        TextView textViewRemainFreeTime = (TextView) findViewCached(R.id.textViewRemainFreeTime);
                        String format = getString(R.string.gender_select_remain_seconds);

                        String remainText = String.format(format, NumberFormat.getInstance().format(ranchatUserDto.getFreeUntilSeconds()));
                        textViewRemainFreeTime.setText(remainText);
                        // Counts the remaining free time down once per second
                        elapsedSeconds = 0;
                        // The same value is re-emitted after a one-second delay forever, so each
                        // tick sees the original total and subtracts the elapsed ticks. For 3
                        // seconds, the first three ticks show 2, 1 and 0, and the fourth finds 3 -
                        // 3 <= 0 and stops.
                        subscription = Observable.just(ranchatUserDto.getFreeUntilSeconds())
                                .delay(1, TimeUnit.SECONDS)
                                .repeat()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(sec -> {
                                    // The check uses elapsedSeconds before the increment below, so
                                    // the text reaches 0 one tick before the dispose.
                                    if(sec - elapsedSeconds <= 0L) {
                                        // Disposing here ends the repeat, and the confirm handler
                                        // then treats the user as having no free time.
                                        if(subscription != null) subscription.dispose();
                                        updateFreeTimeViews(false);
                                        TextView textViewCurrentPoint = (TextView) findViewCached(R.id.textViewCurrentPoint);
                                        textViewCurrentPoint.setText(NumberFormat.getInstance().format(point));
                                    } else {
                                        TextView remainingView = (TextView) findViewCached(R.id.textViewRemainFreeTime);
                                        String remainingFormat = getString(R.string.gender_select_remain_seconds);
                                        // Increments before subtracting, so the shown value
                                        // already counts the tick that just passed.
                                        String remainingText = String.format(remainingFormat, NumberFormat.getInstance().format(sec - (++elapsedSeconds)));
                                        remainingView.setText(remainingText);
                                    }
                                });
                    } else {
                        TextView textViewCurrentPoint = (TextView) findViewCached(R.id.textViewCurrentPoint);
                        textViewCurrentPoint.setText(NumberFormat.getInstance().format(point));
                    }
                    return Unit.INSTANCE;
                }, null);
    }

    /**
     * True shows the remaining-time text and hides the deduction note and balance row; false does
     * the opposite, so exactly one of the two modes is visible.
     */
    private void updateFreeTimeViews(boolean isFreeUser) {
        TextView textViewRemainFreeTime = (TextView) findViewCached(R.id.textViewRemainFreeTime);
        textViewRemainFreeTime.setVisibility(isFreeUser ? View.VISIBLE : View.GONE);
        TextView textViewDeductDescription = (TextView) findViewCached(R.id.textViewDeductDescription);
        textViewDeductDescription.setVisibility(isFreeUser ? View.GONE : View.VISIBLE);
        LinearLayout layoutCurrentPoint = (LinearLayout) findViewCached(R.id.layoutCurrentPoint);
        layoutCurrentPoint.setVisibility(isFreeUser ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Gender.valueOf throws IllegalArgumentException if the stored string is not a constant
        // name; a missing key falls back to UNKNOWN.
        Gender selfGender = Gender.valueOf(SrPreference.getString("last.gender2", Gender.UNKNOWN.name()));
        Gender preferGender = Gender.valueOf(SrPreference.getString("last.perfer.gender", Gender.UNKNOWN.name()));
        boolean doNotAskGender = SrPreference.getBoolean("do.not.ask.gender", false);
        // Skips the whole dialog setup and reports the saved gender at once, with UNKNOWN as the
        // preference.
        if(doNotAskGender && selfGender != Gender.UNKNOWN) {
            if(genderChangeListener != null) genderChangeListener.invoke(selfGender, Gender.UNKNOWN, this);
        } else {
            // Once a gender has been saved, the own-gender picker is hidden, but its radio buttons
            // are still checked below, so confirm reads the saved value.
            if(SrPreference.contains("last.gender2")) {
                TextView textViewSelectGender = (TextView) findViewCached(R.id.textViewSelectGender);
                textViewSelectGender.setVisibility(View.GONE);
                RadioGroup radioGroupGender = (RadioGroup) findViewCached(R.id.radioGroupGender);
                radioGroupGender.setVisibility(View.GONE);
                TextView textViewGenderDescription = (TextView) findViewCached(R.id.textViewGenderDescription);
                textViewGenderDescription.setVisibility(View.GONE);
            }
            RadioButton radioButtonMale = (RadioButton) findViewCached(R.id.radioButtonMale);
            radioButtonMale.setChecked(selfGender == Gender.MALE);
            radioButtonMale.setButtonDrawable(R.drawable.selector_male);
            RadioButton radioButtonFemale = (RadioButton) findViewCached(R.id.radioButtonFemale);
            radioButtonFemale.setChecked(selfGender == Gender.FEMALE);
            radioButtonFemale.setButtonDrawable(R.drawable.selector_female);
            RadioButton radioButtonPreferMale = (RadioButton) findViewCached(R.id.radioButtonPreferMale);
            radioButtonPreferMale.setChecked(preferGender == Gender.MALE);
            radioButtonPreferMale.setButtonDrawable(R.drawable.selector_prefer_male);
            RadioButton radioButtonPreferFemale = (RadioButton) findViewCached(R.id.radioButtonPreferFemale);
            radioButtonPreferFemale.setChecked(preferGender == Gender.FEMALE);
            radioButtonPreferFemale.setButtonDrawable(R.drawable.selector_prefer_female);
            RadioButton radioButtonPreferUnknown = (RadioButton) findViewCached(R.id.radioButtonPreferUnknown);
            radioButtonPreferUnknown.setChecked(preferGender == Gender.UNKNOWN);
            radioButtonPreferUnknown.setButtonDrawable(R.drawable.selector_prefer_unknown);

            Button buttonPurchase = (Button) findViewCached(R.id.buttonPurchase);
            buttonPurchase.setOnClickListener(v -> {
                Context context = requireContext();
                ContextExtensionsKt.startPaymentActivity(context);
            });
            CheckBox checkBoxDoNotAskGender = (CheckBox) findViewCached(R.id.checkBoxDoNotAskGender);
            checkBoxDoNotAskGender.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if(isChecked) {
                    Context context = requireContext();
                    ContextExtensionsKt.showToast(context, R.string.do_not_ask_gender_notice, Toast.LENGTH_SHORT);
                }
                // Saved on every toggle, so unchecking clears the opt-out again.
                SrPreference.putBoolean("do.not.ask.gender", isChecked);
            });

            Button buttonGenderConfirm = (Button) findViewCached(R.id.buttonGenderConfirm);
            buttonGenderConfirm.setOnClickListener(v -> {
                // Reads the gender group even when it is hidden; the checks above make it reflect
                // the saved gender.
                int checkId = ((RadioGroup) findViewCached(R.id.radioGroupGender)).getCheckedRadioButtonId();
                Gender chosenGender = Gender.UNKNOWN;
                if (checkId == R.id.radioButtonMale) chosenGender = Gender.MALE;
                else if (checkId == R.id.radioButtonFemale) chosenGender = Gender.FEMALE;
                if(chosenGender == Gender.UNKNOWN) {
                    Toast.makeText(getContext(), R.string.select_gender_required, Toast.LENGTH_SHORT).show();
                    return;
                }

                int preferCheckId = ((RadioGroup) findViewCached(R.id.radioGroupPreferGender)).getCheckedRadioButtonId();
                Gender chosenPreferGender = Gender.UNKNOWN;
                if (preferCheckId == R.id.radioButtonPreferMale) chosenPreferGender = Gender.MALE;
                else if (preferCheckId == R.id.radioButtonPreferFemale) chosenPreferGender = Gender.FEMALE;
                else if (preferCheckId == R.id.radioButtonPreferUnknown) chosenPreferGender = Gender.UNKNOWN;
                // Both choices are written before the point check, so they persist even when the
                // toast blocks the listener call.
                SrPreference.putString("last.gender2", chosenGender.name());
                SrPreference.putString("last.perfer.gender", chosenPreferGender.name());

                // Without a running free-time countdown, a gender preference needs at least 10 points
                if(subscription == null || subscription.isDisposed()) {
                    // A null or disposed subscription counts as no free time; choosing a
                    // preference then needs 10 points, while "no preference" always passes.
                    if(chosenPreferGender != Gender.UNKNOWN && point < 10) {
                        Context context = requireContext();
                        ContextExtensionsKt.showToast(context, R.string.not_enough_point, Toast.LENGTH_SHORT);
                    } else if(genderChangeListener != null) genderChangeListener.invoke(chosenGender, chosenPreferGender, this);
                } else if(genderChangeListener != null) genderChangeListener.invoke(chosenGender, chosenPreferGender, this);
            });
        }
    }

    private HashMap viewCache;

    @Override
    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Returns null without caching when the fragment has no view yet; otherwise caches the
     * findViewById result by id. A null result is cached too, but it is looked up again on the
     * next call because get returns null.
     */
    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = getView();
            if (view == null) {
                return null;
            }
            view = view.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * May stay null; every invocation is guarded. Arguments are own gender, preferred gender, and
     * this dialog.
     */
    private Function3<? super Gender, ? super Gender, ? super LayoutDialogFragment, Unit> genderChangeListener;

    public final Function3<Gender, Gender, LayoutDialogFragment, Unit> getGenderChangeListener() {
        return (Function3<Gender, Gender, LayoutDialogFragment, Unit>) genderChangeListener;
    }

    public final void setGenderChangeListener(Function3<? super Gender, ? super Gender, ? super LayoutDialogFragment, Unit> listener) {
        genderChangeListener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops views from the destroyed hierarchy so a recreated view is not served stale
        // references.
        clearViewCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown off-screen; onResume fetches again and starts a new one from the
        // server value.
        if(subscription != null) subscription.dispose();
    }
}
