/*
 * Shows a long toast near the top of the screen, with the title string, a colon and the received
 * text.
 */
package kr.pelvara.common.fcm.dto

import android.view.Gravity
import android.widget.Toast
import io.reactivex.rxjava3.functions.Consumer
import kr.pelvara.common.StringRes
import kr.pelvara.common.common.ContextHolder
import kr.pelvara.common.util.DisplayUtil

object ToastNoticeConsumer : Consumer<String> {
    override fun accept(message: String) {
        val toast: Toast = Toast.makeText(ContextHolder.getContext(), ContextHolder.getString(StringRes.title) + ": " + message, Toast.LENGTH_LONG)
        // The y offset is a quarter of the screen height: a 2000-pixel screen places the toast 500
        // pixels below the top edge.
        toast.setGravity(Gravity.TOP, 0, DisplayUtil.getScreenHeight() / 4)
        toast.show() }

}
