package kr.pelvara.common.util

import android.content.res.Resources

/**
 * dp(Density-independent Pixel) 단위를 화면 비율에 맞춰 pixel값으로 변환.
 */
fun Int.dpToPx(): Int {
    // Uses the system display metrics, not this app's resources, so app-level overrides are
    // ignored.
    val system = Resources.getSystem()
    // The result is cut down to an int; for example 10 dp at density 2.625 gives 26 px.
    return (this * system.displayMetrics.density).toInt()
}
