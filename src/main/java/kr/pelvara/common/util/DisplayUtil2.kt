package kr.pelvara.common.util

import android.content.res.Resources

/**
 * Screen measures in pixels.
 */
object DisplayUtil2 {
    fun screenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
