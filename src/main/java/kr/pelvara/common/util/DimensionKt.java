package kr.pelvara.common.util;

import android.content.res.Resources;

public final class DimensionKt {
    /**
     * dp(Density-independent Pixel) 단위를 화면 비율에 맞춰 pixel값으로 변환.
     */
    public static final int dpToPx(int dp) {
        Resources system = Resources.getSystem();
        // The result is cut down to an int; for example 10 dp at density 2.625 gives 26 px.
        return (int) (dp * system.getDisplayMetrics().density);
    }
}
