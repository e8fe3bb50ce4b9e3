/*
 * Shows a bottom-sheet dialog whose content is a layout resource chosen by the caller.
 * setLayoutRes must run before the view is created, because onCreateView inflates that layout
 * through an inflater re-themed with the bottom-sheet dialog style.
 */
package kr.pelvara.common.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;
import java.util.Objects;

import kr.pelvara.common.StyleIds;

public class BottomSheetLayoutFragment extends BottomSheetDialogFragment {

    private Integer layoutRes;

    private HashMap viewCache;

    public void clearViewCache() {
        HashMap viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    public final void setLayoutRes(Integer layoutRes) {
        this.layoutRes = layoutRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cloning the inflater over a ContextThemeWrapper makes every view it inflates take the
        // bottom-sheet theme instead of the incoming inflater's theme.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(this.requireActivity(), StyleIds.bottomSheetDialogTheme));
        Integer layoutRes = this.layoutRes;
        // Throws NullPointerException if setLayoutRes was never called or was given null.
        Objects.requireNonNull(layoutRes);
        // attachToRoot is false because the fragment adds the returned view to the container
        // itself.
        return themedInflater.inflate(layoutRes, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }
}
