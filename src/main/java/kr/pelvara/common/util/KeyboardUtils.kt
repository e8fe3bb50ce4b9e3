/*
 * Extends View with a call that focuses it and shows the soft keyboard.
 */
@file:JvmName("KeyboardUtils")

package kr.pelvara.common.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import kr.pelvara.common.common.ContextHolder

fun View.showKeyboard(delay: Long = 100L) {
    val view = this
    // Both steps run later on the view's queue, 100 ms after the call by default.
    view.postDelayed({
        view.requestFocus()
        val imm =  ContextHolder.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, 0)
    }, delay)
}
