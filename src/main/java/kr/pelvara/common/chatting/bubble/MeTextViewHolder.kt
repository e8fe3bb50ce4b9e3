/*
 * Binds a chat bubble for a text message the current user sent. render fills the text, hands the
 * sent time, read check and error icon to helpers on the base holder, and then attaches two
 * listeners. Tapping the error icon resets the message to in progress and sends it again through
 * ChattingManager. A long press on the text opens a sheet menu whose copy entry puts the content
 * on the clipboard. accepts claims only the ME_TEXT type.
 */
package kr.pelvara.common.chatting.bubble

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import kr.pelvara.common.StringRes
import kr.pelvara.common.MenuIds
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.ChattingManager
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import ru.whalemare.sheetmenu.SheetMenu
import java.util.Date

class MeTextViewHolder(parentView: View, dataSetChanged: () -> Unit)
    : MessageViewHolder(parentView, ViewIds.layoutMeText, dataSetChanged) {
  private val messageText: TextView = parentView.findViewById(ViewIds.textViewMessageMe)
  private val errorImage: ImageView = parentView.findViewById(ViewIds.imageViewError)
  private val sentAtText: TextView = parentView.findViewById(ViewIds.textViewSentAt)
  private val readCheckImage: ImageView = parentView.findViewById(ViewIds.imageViewReadCheck)

  override fun bind(message: Message) {
    render(message)
  }

  override fun accepts(messageType: MessageType): Boolean {
    return MessageType.ME_TEXT == messageType
  }

  fun render(message: Message) {
    messageText.text = message.content
    showSentAt(sentAtText)
    showReadCheck(readCheckImage)
    showErrorIcon(errorImage)

    // Resend a message whose sending failed
    errorImage.setOnClickListener {
      message.isProgress = true
      message.isError = false
      message.sentAt = Date()
      notifyCallback()
      ChattingManager.instance.sendChat(layout.context, message, null, null, notifyCallback, notifyCallback)
    }

    messageText.setOnLongClickListener {
      (layout.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(5)
      SheetMenu(layout.context, MenuIds.message_menu, {
        if (it.id == ViewIds.menuCopy) {
          val text = message.content
          (layout.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
              .setPrimaryClip(ClipData.newPlainText("CopyText", text))
          // content is read with !!, so a null content throws here, after the clipboard has
          // already been set.
          Toast.makeText(layout.context, layout.context.getString(StringRes.copy_complete).format(text!!),
              Toast.LENGTH_SHORT).show()
        }
      }).show(layout.context)
      return@setOnLongClickListener false
    }
  }
}
