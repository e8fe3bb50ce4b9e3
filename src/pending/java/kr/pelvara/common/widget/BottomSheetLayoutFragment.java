package kr.pelvara.common.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import kr.pelvara.common.StyleIds;

/**
 * Bottom sheet whose content comes from layoutRes, inflated with the bottom sheet dialog theme.
 */
public class BottomSheetLayoutFragment extends com.google.android.material.bottomsheet.b {

    private Integer layoutRes;

    private HashMap viewCache;

    public void clearViewCache() {
        HashMap viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    /**
     * Must be set before the view is created; a null value fails when inflating.
     */
    public final void setLayoutRes(Integer layoutRes) {
        this.layoutRes = layoutRes;
    }

    @Override
    public View n0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        i.y.c.i_2.e(inflater, "inflater");
        // Cloning the inflater applies the bottom sheet theme only to this content, not the host
        // context.
        LayoutInflater themedInflater = inflater.cloneInContext(new d.a.n.d_2(this.k(), StyleIds.bottomSheetDialogTheme));
        Integer layoutRes = this.layoutRes;
        i.y.c.i_2.c(layoutRes);
        View view = themedInflater.inflate(layoutRes, container, false);
        return view;
    }

    @Override
    public void q0() {
        super.q0();
        // Cached views belong to the destroyed view and must not be reused by a new one.
        this.clearViewCache();
    }
}
