package kr.pelvara.common.chatting.bubble

import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.common.ContextHolder
import kr.pelvara.common.common.SessionInfo
import kr.pelvara.common.friend.SendMessageDialog
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.CodeValidator
import kr.pelvara.common.util.process

/**
 * Shows the disconnect notice as an underlined mail prompt that opens a message dialog to the
 * session's user.
 */
class DisconnectHolder(
    parentView: View,
    notifyDataSetChanged: (() -> Unit)
) : MessageViewHolder(
    parentView,
    R.id.layoutDisconnect,
    notifyDataSetChanged
) {
    private val disconnectText = parentView.findViewById<TextView>(R.id.textViewDisconnect)

    override fun bind(message: Message) {
        bindMessage(message)
    }

    override fun accepts(messageType: MessageType) = MessageType.DISCONNECT == messageType

    fun bindMessage(message: Message) {
        // The resource string must hold a single format slot, which takes the partner's nickname
        // (kept in SessionInfo's carrier).
        val sendMailText =
            String.format(
                ContextHolder.getString(R.string.recommend_mail),
                CodeValidator.emptyIfBlank(SessionInfo.getCarrier())
            )
        val spannableString = SpannableString(sendMailText)
        // Underlines the whole text so it reads as a link. Flags of 0 use the default span
        // behavior.
        spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
        disconnectText.text = spannableString
        disconnectText.setOnClickListener {
            // Fetches the user's own info on every tap, because the dialog needs it before it can
            // be shown.
            ApiClient.getChattingApi().getRanchatUser()
                .process(layout.context, onSuccess = { myInfo ->
                    val sendMessageDialog =
                        SendMessageDialog()
                            .apply {
                                // The receiver is the user ID from SessionInfo, set before the
                                // dialog is added.
                                setReceiverId(SessionInfo.getUserId())
                                setMyInfo(myInfo)
                            }
                    val fragmentTransaction =
                        (layout.context as RxAppCompatActivity)
                            .supportFragmentManager
                            .beginTransaction()
                    fragmentTransaction.add(
                        sendMessageDialog,
                        "SendMailDialog"
                    )
                    fragmentTransaction.commit()
                })
        }
    }
}
