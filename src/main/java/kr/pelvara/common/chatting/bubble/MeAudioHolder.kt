/*
 * Chat bubble for audio the user sent, showing sent time, read mark and error icon through
 * base-class helpers. Tapping the error icon resends the same Message through
 * ChattingManager.sendAudio. Tapping the text opens AudioPlayDialog on the stored media path.
 */
package kr.pelvara.common.chatting.bubble

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.util.Date
import kr.pelvara.common.R
import kr.pelvara.common.audio.AudioPlayDialog
import kr.pelvara.common.chatting.ChattingManager
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType

class MeAudioHolder(
    parentView: View,
    notifyDataSetChanged: (() -> Unit)
)
    : MessageViewHolder(
    parentView,
    R.id.layoutAudioMe,
    notifyDataSetChanged
) {
    private val readCheckIcon = parentView.findViewById<ImageView>(R.id.imageViewAudioReadCheck)
    private val messageText = parentView.findViewById<TextView>(R.id.textViewAudioMessageMe)
    private val sentAtText = parentView.findViewById<TextView>(R.id.textViewAudioSentAt)
    private val errorIcon = parentView.findViewById<ImageView>(R.id.imageViewAudioError)

    override fun bind(message: Message) {
        bindMessage(message)
    }

    override fun accepts(messageType: MessageType) = MessageType.ME_AUDIO == messageType


    fun bindMessage(message: Message) {
        // Visibility is set from message.isError() before the base helpers run on the same views.
        errorIcon.visibility = if (message.isError()) View.VISIBLE
        else View.GONE

        showSentAt(sentAtText)
        showReadCheck(readCheckIcon)
        showErrorIcon(errorIcon)
        errorIcon.setOnClickListener {
            // Marks the message as sending again with a new timestamp and refreshes first, so the
            // bubble leaves the error state before the upload starts.
            message.setProgress(true)
            message.setError(false)
            message.setSentAt(Date())
            notifyCallback()
            // This audio retry calls sendAudio; success and failure both just refresh the list.
            ChattingManager.instance
                .sendAudio(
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
            // Throws NullPointerException if the message has no media entity; the path is passed
            // to the dialog as is.
            val file = message.getMediaEntity()!!.getPath()
            val audioDialog = AudioPlayDialog(file)
            val fragmentTransaction = (layout.context as FragmentActivity)
                .supportFragmentManager
                .beginTransaction()
            fragmentTransaction.add(audioDialog, "GenderSelectDialog")
            // Unlike commit(), this does not throw once the activity's state is saved, at the cost
            // that the dialog may not be restored.
            fragmentTransaction.commitAllowingStateLoss()

        }
    }
}
