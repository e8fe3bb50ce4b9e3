package kr.pelvara.common.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class EditTextExtensionsKt {
    public static final void addAfterTextChangedListener(EditText editText,
            i.y.b.l_2<? super String, i.s> afterTextChanged) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // String.valueOf turns a null Editable into the text "null" instead of throwing.
                afterTextChanged.b(String.valueOf(editable));
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }

            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }
        });
    }
}
