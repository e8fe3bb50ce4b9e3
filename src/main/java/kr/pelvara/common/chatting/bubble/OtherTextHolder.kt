/*
 * Shows a text message from the other user: bindMessage writes the content and the send time, then
 * sets a long press that vibrates for 5 ms and opens a sheet menu built from MenuIds.message_menu.
 * Only the copy item does anything: it puts the content on the clipboard and shows a toast. The
 * holder answers only for MessageType.OTHER_TEXT, and bind forwards to bindMessage, so each rebind
 * replaces the long-press listener with one that holds the new message.
 */
package kr.pelvara.common.chatting.bubble

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Locale
import kr.pelvara.common.StringRes
import kr.pelvara.common.MenuIds
import kr.pelvara.common.ViewIds
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import ru.whalemare.sheetmenu.SheetMenu

class OtherTextHolder(
    parentView: View,
    notifyDataSetChanged: () -> Unit
) : MessageViewHolder(parentView, ViewIds.layoutOtherText, notifyDataSetChanged) {

    override fun accepts(messageType: MessageType) = MessageType.OTHER_TEXT == messageType

    override fun bind(message: Message) = bindMessage(message)

    private val messageText: TextView = parentView.findViewById(ViewIds.textViewMessageOther)
    private val timeText: TextView = parentView.findViewById(ViewIds.textViewOtherTextReceivedAt)

    fun bindMessage(message: Message) {
        messageText.text = message.content
        // The pattern puts the AM/PM marker before a 12-hour time, so a message sent at 15:07
        // shows as "PM 03:07" in an English locale; sentAt must be non-null or !! throws.
        val simpleDateFormat = SimpleDateFormat("a hh:mm", Locale.getDefault())
        timeText.text = simpleDateFormat.format(message.sentAt!!)
        messageText.setOnLongClickListener {
            val vibrator = layout.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(5)

            SheetMenu(
                layout.context,
                MenuIds.message_menu,
                {
                    if (it.id == ViewIds.menuCopy) {
                        val text = message.content
                        // 클립보드에 복사
                        val clipboard =
                            layout.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("CopyText", text)
                        clipboard.setPrimaryClip(clip)
                        // The copy_complete string is used as a format, with the copied text as
                        // its argument; a null content throws at text!!.
                        Toast.makeText(
                            layout.context,
                            String.format(layout.context.getString(StringRes.copy_complete), text!!),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            ).show(layout.context)

            // Returning false tells Android this listener did not consume the long press.
            false
        }
    }

}
