/*
 * Binds a voice-talk request bubble the current user sent. render hands the sent time, read check
 * and error icon to base-holder helpers and attaches two listeners. Tapping the error icon resets
 * the message to in progress and resends it through ChattingManager.sendVoice, with notifyCallback
 * as both callbacks. Tapping the bubble asks for microphone permission and, once it is granted,
 * opens a VoiceTalkDialog for the message's room. accepts claims only ME_VOICE_TALK, and bind
 * forwards to render.
 */
package kr.pelvara.common.chatting.bubble

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions3.RxPermissions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.functions.Consumer
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.ChattingManager
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.twilio.VoiceTalkDialog
import kr.pelvara.common.util.showToast
import java.util.Date

class MeVoiceTalkViewHolder(parentView: View, notifyDataSetChanged: () -> Unit)
  : MessageViewHolder(parentView, ViewIds.layoutMeVoiceTalk, notifyDataSetChanged) {
  private val readCheckImage: ImageView = parentView.findViewById(ViewIds.imageViewVoiceTalkReadCheck)
  private val sentAtText: TextView = parentView.findViewById(ViewIds.textViewVoiceTalkSentAt)
  private val voiceTalkButton: TextView = parentView.findViewById(ViewIds.textViewVoiceTalkMe)
  private val errorImage: ImageView = parentView.findViewById(ViewIds.imageViewVoiceTalkError)

  fun render(message: Message) {
    showSentAt(sentAtText)
    showReadCheck(readCheckImage)
    showErrorIcon(errorImage)

    // Resend a voice talk request whose sending failed
    errorImage.setOnClickListener {
      // The flags and sentAt are reset, and notifyCallback is called, before sendVoice runs.
      message.isProgress = true
      message.isError = false
      message.sentAt = Date()
      notifyCallback()
      ChattingManager.instance.sendVoice(layout.context, message, notifyCallback, notifyCallback)
    }

    voiceTalkButton.setOnClickListener {
      // The hosting context must be a FragmentActivity here and an RxAppCompatActivity below, or
      // the cast throws ClassCastException.
      RxPermissions(layout.context as FragmentActivity).request(Manifest.permission.RECORD_AUDIO)
          .subscribe(object : Consumer<Boolean> {
            override fun accept(granted: Boolean) {
              if (!granted) {
                layout.context.showToast(StringRes.permission_denied)
                return
              }
              val dialog = VoiceTalkDialog().apply {
                isFreeMode = true
                // twilioRoomName must be set on a voice-talk message, and a null value throws
                // before the dialog is built.
                roomName = message.twilioRoomName!!
              }
              (layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction().apply {
                add(dialog, "twilioVoicetalkDescriptionDialog")
                // commitAllowingStateLoss lets the dialog be added even after the activity has
                // saved its state, at the cost of it not being restored.
                commitAllowingStateLoss()
              }
            }
          })
    }
  }

  override fun accepts(messageType: MessageType): Boolean {
    return MessageType.ME_VOICE_TALK == messageType
  }

  override fun bind(message: Message) {
    render(message)
  }
}
