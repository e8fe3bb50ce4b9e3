/*
 * Edit text that lets a listener take over key events before the input method sees them.
 */
package kr.pelvara.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class PreImeEditText extends AppCompatEditText {

    private OnPreImeListener preImeListener;

    public PreImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When a listener is set it decides every pre-IME key event, whatever its key code or action,
     * and its return value says whether the event was consumed. Without a listener the default
     * handling runs.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (preImeListener != null) {
            return preImeListener.onPreIme();
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }

    public void setOnPreImeListener(OnPreImeListener listener) {
        this.preImeListener = listener;
    }

    public interface OnPreImeListener {
        /**
         * keyboard와의 상호작용하기 전에 보내진다.
         */
        boolean onPreIme();
    }
}
