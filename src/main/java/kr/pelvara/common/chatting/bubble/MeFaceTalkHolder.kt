/*
 * Chat bubble for a face-talk message the user sent. Like MeAudioHolder, it shows time, read mark
 * and error icon, and the error icon resends, here through ChattingManager.sendFaceTalk. Tapping
 * the text asks for microphone and camera permission, then opens TwilioConfirmDialog for the
 * message's room.
 */
package kr.pelvara.common.chatting.bubble

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions3.RxPermissions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import java.util.Date
import kr.pelvara.common.R
import kr.pelvara.common.chatting.ChattingManager
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.twilio.TwilioConfirmDialog
import kr.pelvara.common.util.showToast

class MeFaceTalkHolder
    (
    parentView: View,
    notifyDataSetChanged: (() -> Unit)
)
    : MessageViewHolder(
    parentView,
    R.id.layoutFaceTalkMe,
    notifyDataSetChanged
) {
    private val readCheckIcon = parentView.findViewById<ImageView>(R.id.imageViewFaceTalkReadCheck)
    private val sentAtText = parentView.findViewById<TextView>(R.id.textViewFaceTalkSentAt)
    private val messageText = parentView.findViewById<TextView>(R.id.textViewFaceTalkMe)
    private val errorIcon = parentView.findViewById<ImageView>(R.id.imageViewFaceTalkError)

    override fun bind(message: Message) {
        bindMessage(message)
    }

    override fun accepts(messageType: MessageType) = MessageType.ME_FACE_TALK == messageType

    fun bindMessage(message: Message) {

        showSentAt(sentAtText)
        showReadCheck(readCheckIcon)
        showErrorIcon(errorIcon)
        // Retry resets progress, error and sent time and refreshes before sending; both result
        // callbacks only refresh again.
        errorIcon.setOnClickListener {
            message.setProgress(true)
            message.setError(false)
            message.setSentAt(Date())
            notifyCallback()
            ChattingManager.instance
                .sendFaceTalk(
                    layout.context,
                    message,
                    {
                        notifyCallback()
                    },
                    {
                        notifyCallback()
                    }
                )
        }
        messageText.setOnClickListener {
            // The context must be a FragmentActivity for RxPermissions; otherwise the cast throws.
            val activity = layout.context as FragmentActivity
            // request emits a single boolean that is true only when both permissions are granted.
            RxPermissions(activity)
                .request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                .subscribe {
                    // If either permission is refused, a toast shows and no dialog opens.
                    if (!it) {
                        layout.context.showToast(R.string.permission_denied)
                        return@subscribe
                    }
                    // The context is cast again, this time to RxAppCompatActivity, to add the
                    // dialog.
                    val twilioConfirmDialog =
                        TwilioConfirmDialog().apply {
                            setFreeMode(true)
                            // Throws NullPointerException if the message carries no room name.
                            setRoomName(message.getTwilioRoomName()!!)
                        }
                    val fragmentTransaction = (layout.context as RxAppCompatActivity)
                        .supportFragmentManager
                        .beginTransaction()
                    fragmentTransaction.add(twilioConfirmDialog, "twilioFacetalkDescriptionDialog")
                    // commitAllowingStateLoss lets the add go through even if the permission
                    // result arrives after state is saved.
                    fragmentTransaction.commitAllowingStateLoss()
                }

        }

    }

}
