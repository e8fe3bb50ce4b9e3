/*
 * Shows a voice-talk message from the other user together with its send time. Tapping the text
 * asks for RECORD_AUDIO through RxPermissions. If the permission is granted, it opens a
 * VoiceTalkDialog in free mode for the message's twilioRoomName; if it is denied, it shows a toast
 * and stops. The holder answers only for MessageType.OTHER_VOICE_TALK.
 */
package kr.pelvara.common.chatting.bubble

import android.Manifest
import android.view.View
import android.widget.TextView
import com.tbruyelle.rxpermissions3.RxPermissions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import java.text.SimpleDateFormat
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.twilio.VoiceTalkDialog
import kr.pelvara.common.util.showToast

class OtherVoiceTalkHolder(
    parentView: View,
    notifyDataSetChanged: () -> Unit
) : MessageViewHolder(parentView, ViewIds.layoutOtherVoiceTalk, notifyDataSetChanged) {

    override fun accepts(messageType: MessageType): Boolean =
        MessageType.OTHER_VOICE_TALK == messageType

    override fun bind(message: Message) = bindMessage(message)

    private val voiceTalkText: TextView = parentView.findViewById(ViewIds.textViewVoiceTalkOther)
    private val timeText: TextView = parentView.findViewById(ViewIds.textViewOtherVoiceTalkReceivedAt)

    fun bindMessage(message: Message) {
        val simpleDateFormat = SimpleDateFormat("a hh:mm")
        timeText.text = simpleDateFormat.format(message.sentAt!!)
        // Each tap starts a new permission request. The context must be a FragmentActivity for
        // RxPermissions and then an RxAppCompatActivity for the dialog, or the casts throw.
        voiceTalkText.setOnClickListener {
            (layout.context as androidx.fragment.app.FragmentActivity).also { activity ->
                RxPermissions(activity)
                    .request(Manifest.permission.RECORD_AUDIO)
                    .subscribe { granted ->
                        if (!granted) {
                            layout.context.showToast(StringRes.record_audio_permission_denied)
                            // Returning here only ends this emission, so no dialog is created.
                            return@subscribe
                        }
                        val dialog = VoiceTalkDialog()
                        dialog.setFreeMode(true)
                        // twilioRoomName must be non-null here, or !! throws inside the
                        // subscriber.
                        dialog.setRoomName(message.twilioRoomName!!)
                        (layout.context as RxAppCompatActivity).also {
                            val fragmentTransaction =
                                it.supportFragmentManager.beginTransaction()
                            fragmentTransaction.add(dialog, "twilioVoicetalkDescriptionDialog")
                            fragmentTransaction.commit()
                        }
                    }
            }
        }
    }

}
