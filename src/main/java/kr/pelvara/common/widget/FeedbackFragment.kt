/*
 * A dialog that collects free-text feedback, keeps the confirm button enabled only while the field
 * has text, and sends the trimmed message with device details appended. The dialog closes after
 * the send succeeds or when cancel is tapped.
 */
package kr.pelvara.common.widget

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import kr.pelvara.common.LayoutIds
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.common.SessionInfo
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.addAfterTextChangedListener
import kr.pelvara.common.util.process
import kr.pelvara.common.util.versionName

class FeedbackFragment : LayoutDialogFragment() {
    init {
        layoutRes = LayoutIds.dialog_feedback
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Enabled state follows the raw text, so whitespace alone enables the button; the trimmed
        // check below then rejects it.
        requireView().findViewById<EditText>(ViewIds.editTextFeedback).addAfterTextChangedListener {
            requireView().findViewById<Button>(ViewIds.buttonConfirm).isEnabled = it.isNotEmpty()
        }

        requireView().findViewById<Button>(ViewIds.buttonConfirm).setOnClickListener {
            val message = requireView().findViewById<EditText>(ViewIds.editTextFeedback).text.toString().trim()
            if(message.isBlank()) {
                return@setOnClickListener
            }
            // trimIndent drops the leading blank line and the shared indent, so the separator
            // starts on the line right after the message, followed by app version, device, user
            // key, SDK level and manufacturer.
            val deviceInfo = """
                            
                            -------------------------
                            
                            App Version : ${context!!.versionName}
                            Device : ${Build.DEVICE}
                            User Key : ${SessionInfo.getUniqueKey()}
                            OS : ${Build.VERSION.SDK_INT}
                            MANUFACTURER : ${Build.MANUFACTURER}
                            """.trimIndent()
            // The toast and dismissal happen only in the success callback passed to process.
            ApiClient.getChattingApi().sendFeedback(message + deviceInfo)
                .process(context!!, {
                    Toast.makeText(context, StringRes.feedback_sent, Toast.LENGTH_SHORT).show()
                    dismiss()
                })
        }
        requireView().findViewById<Button>(ViewIds.buttonCancel).setOnClickListener {
            dismiss()
        }
    }
}
