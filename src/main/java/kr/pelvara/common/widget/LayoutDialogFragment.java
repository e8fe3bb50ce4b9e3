package kr.pelvara.common.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.trello.rxlifecycle4.components.support.RxAppCompatDialogFragment;

import java.util.HashMap;
import java.util.Objects;

/**
 * Dialog whose whole content is the layoutRes layout, sized to full width.
 */
public class LayoutDialogFragment extends RxAppCompatDialogFragment {

    private Integer layoutRes;

    private HashMap viewCache;

    /**
     * Content is set on the dialog itself, and the layout is inflated a second time as the
     * fragment view in onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Integer layoutRes = this.layoutRes;
        // layoutRes must be set before the dialog is created; a null value fails here.
        Objects.requireNonNull(layoutRes);
        dialog.setContentView(layoutRes);
        Window window = dialog.getWindow();
        if (window != null) {
            // Full width and wrap-content height, applied after setContentView so the
            // content's size does not override it.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }

    public void clearViewCache() {
        HashMap viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    public final Integer getLayoutRes() {
        return layoutRes;
    }

    public final void setLayoutRes(Integer layoutRes) {
        this.layoutRes = layoutRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Integer layoutRes = this.layoutRes;
        Objects.requireNonNull(layoutRes);
        return inflater.inflate(layoutRes, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed view and must be cleared.
        this.clearViewCache();
    }
}
