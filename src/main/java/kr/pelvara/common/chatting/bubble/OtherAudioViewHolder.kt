/*
 * Binds an audio bubble received from the other user. render writes the received time and makes a
 * tap on the text open an AudioPlayDialog for the media path. accepts claims only OTHER_AUDIO.
 */
package kr.pelvara.common.chatting.bubble

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import kr.pelvara.common.ViewIds
import kr.pelvara.common.audio.AudioPlayDialog
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import java.text.SimpleDateFormat

class OtherAudioViewHolder(parentView: View, notifyDataSetChanged: () -> Unit)
  : MessageViewHolder(parentView, ViewIds.layoutOtherAudio, notifyDataSetChanged) {
  private val audioMessageText: TextView = parentView.findViewById(ViewIds.textViewAudioMessageOther)
  private val receivedAtText: TextView = parentView.findViewById(ViewIds.textViewOtherAudioReceivedAt)

  override fun bind(message: Message) {
    render(message)
  }

  override fun accepts(messageType: MessageType): Boolean {
    return MessageType.OTHER_AUDIO == messageType
  }

  fun render(message: Message) {
    // "a hh:mm" gives the AM/PM marker and then a 12-hour time in the default locale, so 14:05
    // shows as PM 02:05. A null sentAt throws.
    receivedAtText.text = SimpleDateFormat("a hh:mm").format(message.sentAt!!)
    audioMessageText.setOnClickListener {
      val dialog = AudioPlayDialog(message.mediaEntity!!.path)
      (layout.context as FragmentActivity).supportFragmentManager.beginTransaction().apply {
        add(dialog, "GenderSelectDialog")
        commitAllowingStateLoss()
      }
    }
  }
}
