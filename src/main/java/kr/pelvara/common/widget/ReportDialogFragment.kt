/*
 * A bottom sheet for reporting a user: the reason radio group shows or hides a free-text field,
 * picking any reason enables the report button, and a throttled tap on that button sends the
 * checked reason's tag and the typed text for targetId. The layout is set at construction and
 * every listener is attached in onViewCreated. The submit handler reads the current selection and
 * text only at tap time. targetId must be set by the caller before a report is sent.
 */
package kr.pelvara.common.widget

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatRadioButton
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.TimeUnit
import kr.pelvara.common.LayoutIds
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.common.ContextHolder
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.CodeValidator
import kr.pelvara.common.util.processWithProgress

class ReportDialogFragment(): BottomSheetLayoutFragment() {
    /**
     * Must be assigned before the report button is tapped, because the submit handler
     * force-unwraps it and throws on null.
     */
    var targetId: Long? = null

    init {
        setLayoutRes(LayoutIds.dialogReport)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Shows the reason text field only while the direct option is checked. Moving to another
        // reason sets it to GONE, which hides the field but leaves its typed text in place, so
        // that text is still read on submit.
        requireView().findViewById<RadioGroup>(ViewIds.radioGroupReport).setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                val etOther = requireView().findViewById<EditText>(ViewIds.editTextReportReason)
                val rbOther = requireView().findViewById<AppCompatRadioButton>(ViewIds.radioButtonDirect)
                etOther.visibility = if(checkedId == rbOther.id) {
                    View.VISIBLE
                }else {
                    View.GONE
                }
            }
        })

        // Each of the five reason buttons enables the report button in the same way. The listener
        // runs on both check and uncheck and never disables the button, so it stays enabled once
        // any reason has been picked.
        requireView().findViewById<AppCompatRadioButton>(ViewIds.radioButtonFirstReason).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isSelect: Boolean) {
                val btnAccept = requireView().findViewById<Button>(ViewIds.buttonReport)
                btnAccept.isEnabled = true
            }
        })
        requireView().findViewById<AppCompatRadioButton>(ViewIds.radioButtonSecondReason).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isSelect: Boolean) {
                val btnAccept = requireView().findViewById<Button>(ViewIds.buttonReport)
                btnAccept.isEnabled = true
            }
        })
        requireView().findViewById<AppCompatRadioButton>(ViewIds.radioButtonDirect).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isSelect: Boolean) {
                val btnAccept = requireView().findViewById<Button>(ViewIds.buttonReport)
                btnAccept.isEnabled = true
            }
        })
        requireView().findViewById<AppCompatRadioButton>(ViewIds.radioButtonThirdReason).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isSelect: Boolean) {
                val btnAccept = requireView().findViewById<Button>(ViewIds.buttonReport)
                btnAccept.isEnabled = true
            }
        })
        requireView().findViewById<AppCompatRadioButton>(ViewIds.radioButtonFourthReason).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isSelect: Boolean) {
                val btnAccept = requireView().findViewById<Button>(ViewIds.buttonReport)
                btnAccept.isEnabled = true
            }
        })

        requireView().findViewById<Button>(ViewIds.buttonCancel).setOnClickListener {
            dismiss()
        }

        val btnAccept = requireView().findViewById<Button>(ViewIds.buttonReport)
        // throttleFirst passes the first tap and drops any further taps for 1500 ms, so a quick
        // double tap sends one report rather than two.
        btnAccept.clicks().throttleFirst(1500, TimeUnit.MILLISECONDS).subscribe(object: Consumer<Unit> {
            override fun accept(unit: Unit) {
                val dialog = this@ReportDialogFragment.dialog!!
                val checkedId = requireView().findViewById<RadioGroup>(ViewIds.radioGroupReport).checkedRadioButtonId
                // The reason code sent to the server is the String tag of the checked radio
                // button, found through the dialog's view hierarchy. The value "DIRECT" marks the
                // free-text option.
                val tag = dialog.findViewById<View>(checkedId).getTag() as String

                val etOther = requireView().findViewById<EditText>(ViewIds.editTextReportReason)

                val etValue = etOther.text.toString()
                // For the direct option, a blank text shows an error toast and sends no request.
                if(tag == "DIRECT" && CodeValidator.anyBlank(etValue)) {
                    Toast.makeText(ContextHolder.getContext(), StringRes.reportReasonError, Toast.LENGTH_LONG).show()
                    return
                }
                // The text field's content is sent with every reason, not only with the direct
                // one, so any text typed earlier goes along with the other tags.
                val call = ApiClient.getChattingApi().reportUser(targetId!!, tag, etValue)
                // The request runs through processWithProgress with the fragment's context. The
                // lambda shows the completion toast and closes the sheet.
                call.processWithProgress(getContext()!!, {
                    Toast.makeText(ContextHolder.getContext(), StringRes.reportCompleted, Toast.LENGTH_LONG).show()
                    dismiss()
                })
            }
        })
    }
}
