/*
 * Adds a TextWatcher to the field that hands the text, as a String, to the callback after each
 * change; the before and during hooks do nothing.
 */
package kr.pelvara.common.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

fun EditText.addAfterTextChangedListener(afterTextChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // toString turns a null Editable into the text "null" instead of throwing.
            afterTextChanged(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    })
}
