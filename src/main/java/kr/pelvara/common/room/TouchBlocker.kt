/*
 * Consumes every touch it receives so it never reaches views beneath.
 */
package kr.pelvara.common.room

import android.view.MotionEvent
import android.view.View

internal object TouchBlocker : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent) = true

}
