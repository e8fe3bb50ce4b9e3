/*
 * Shows a dialog for entering a nickname, sends it to the chatting API, and on success passes it
 * to a listener and closes. Whitespace is removed while the user types, and the confirm button is
 * enabled only while text remains. Views come from an id-keyed cache that onDestroyView clears.
 */
package kr.pelvara.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import io.reactivex.rxjava3.core.Completable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Objects;

import kr.pelvara.common.R;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.CodeValidator;
import kr.pelvara.common.util.CompletableExtensionsKt;
import kr.pelvara.common.util.EditTextExtensionsKt;

public final class NicknameFragment extends LayoutDialogFragment {

    public NicknameFragment() {
        setLayoutRes(R.layout.dialog_nickname);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditText editTextNickname = (EditText) findViewCached(R.id.editTextNickname);
        editTextNickname.setHint(getString(R.string.nickname_hint));
        // Calling setText here fires this listener again, but the second pass finds no whitespace,
        // so it does not loop. For "a b" the field becomes "ab" with the cursor moved to the end.
        EditTextExtensionsKt.addAfterTextChangedListener(editTextNickname, text -> {
            String stripped = text.replaceAll("\\s+", "");
            if(!text.equals(stripped)) {
                ((EditText) findViewCached(R.id.editTextNickname)).setText(stripped);
                ((EditText) findViewCached(R.id.editTextNickname)).setSelection(stripped.length());
            }
            Button buttonConfirm = (Button) findViewCached(R.id.buttonConfirm);
            buttonConfirm.setEnabled(stripped.length() > 0);
            return Unit.INSTANCE;
        });
        Button buttonConfirm = (Button) findViewCached(R.id.buttonConfirm);
        buttonConfirm.setOnClickListener(v -> {
            EditText nicknameField = (EditText) findViewCached(R.id.editTextNickname);
            // Trim is a second guard; typed text already has its whitespace removed by the
            // listener above.
            String nickname = nicknameField.getText().toString().trim();
            if (CodeValidator.anyBlank(nickname)) {
                return;
            }
            Completable updateNickname = ApiClient.getChattingApi().updateNickname(nickname);
            // Throws NullPointerException if the fragment has been detached by the time of the
            // click.
            Context context = Objects.requireNonNull(getContext());
            // The listener and dismiss run only after the update completes, so a failed request
            // leaves the dialog open.
            CompletableExtensionsKt.processWithProgress(updateNickname, context, () -> {
                        getNicknameChangeListener().invoke(nickname);
                        this.dismiss();
                        return Unit.INSTANCE;
                    }, null);
        });
        Button buttonCancel = (Button) findViewCached(R.id.buttonCancel);
        buttonCancel.setOnClickListener(v -> {
            dismiss();
        });
    }

    private HashMap viewCache;

    @Override
    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Same lazy cache as in the gender dialog: returns null uncached before the view exists, and
     * stored null results are looked up again.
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

    public Function1<? super String, Unit> nicknameChangeListener;

    /**
     * Throws UninitializedPropertyAccessException when no listener was set, so callers must set
     * one before a confirm can succeed.
     */
    public final Function1<String, Unit> getNicknameChangeListener() {
        if (nicknameChangeListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nicknameChangeListener");
        }
        return (Function1) nicknameChangeListener;
    }

    public final void setNicknameChangeListener(Function1<? super String, Unit> listener) {
        nicknameChangeListener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
