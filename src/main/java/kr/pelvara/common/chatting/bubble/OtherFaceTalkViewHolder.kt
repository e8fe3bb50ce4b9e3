/*
 * Binds a face-talk invitation bubble received from the other user. render writes the received
 * time and makes a tap on the text request microphone and camera permission. Once both are
 * granted, it opens a TwilioConfirmDialog for the message's room. accepts claims only
 * OTHER_FACE_TALK, and bind forwards to render.
 */
package kr.pelvara.common.chatting.bubble

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions3.RxPermissions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.functions.Consumer
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.twilio.TwilioConfirmDialog
import kr.pelvara.common.util.showToast
import java.text.SimpleDateFormat

class OtherFaceTalkViewHolder(parentView: View, notifyDataSetChanged: () -> Unit)
  : MessageViewHolder(parentView, ViewIds.layoutOtherFaceTalk, notifyDataSetChanged) {

  private val receivedAtText: TextView = parentView.findViewById(ViewIds.textViewOtherFaceTalkReceivedAt)
  private val faceTalkText: TextView = parentView.findViewById(ViewIds.textViewFaceTalkOther)

  override fun bind(message: Message) {
    render(message)
  }

  override fun accepts(messageType: MessageType): Boolean {
    return MessageType.OTHER_FACE_TALK == messageType
  }

  fun render(message: Message) {
    receivedAtText.text = SimpleDateFormat("a hh:mm").format(message.sentAt!!)
    faceTalkText.setOnClickListener {
      RxPermissions(layout.context as FragmentActivity)
          .request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
          .subscribe(object : Consumer<Boolean> {
            override fun accept(granted: Boolean) {
              if (!granted) {
                layout.context.showToast(StringRes.permission_denied)
                return
              }
              val dialog = TwilioConfirmDialog().apply {
                isFreeMode = true
                // twilioRoomName must be non-null, or this throws before any dialog is added.
                roomName = message.twilioRoomName!!
              }
              (layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction().apply {
                add(dialog, "twilioFacetalkDescriptionDialog")
                commitAllowingStateLoss()
              }
            }
          })
    }
  }
}
