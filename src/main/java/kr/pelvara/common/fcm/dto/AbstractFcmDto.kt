/*
 * Serves as the base for push payload DTOs. handle first posts the DTO on the event bus. Notices,
 * chat-room-allow messages and messages whose fromToken matches the session's other token are then
 * put into the given intent and broadcast locally. Typing, read and notice DTOs stop there. Any
 * other DTO with a non-null notification text also shows a toast, but only while the application
 * reports it is disconnected.
 */
package kr.pelvara.common.fcm.dto

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.io.Serializable
import java.util.Date
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.RanchatApplication
import kr.pelvara.common.common.SessionInfo

@Keep
open class AbstractFcmDto : Serializable {
    val fromToken: String? = null
    val roomId : Long? = null
    protected open fun getNotificationMessage(): String? {
        return null
    }

    /**
     * By default this is an UNKNOWN-type message with no text, dated when the property is read;
     * subclasses override it.
     */
    open val chatMessage: Message get() {
        return Message(null, Message.MessageType.UNKNOWN, null, Date(), true, false, false, null, 0L, null)
    }

    open fun handle(context: Context, intent: Intent) {
        EventBus.getInstance().post(this)
        if ((this is NoticeFcmDto) || (this is ChatRoomAllowFcmDto) || SessionInfo.matchesOtherToken(this.fromToken)) {
            intent.putExtra("fcmDto", this)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            if (this !is TypingFcmDto && this !is ReadMessageFcmDto && this !is NoticeFcmDto) {
                // The base returns null, so only subclasses that override getNotificationMessage
                // can ever trigger the toast.
                getNotificationMessage()?.run {
                    if ((context.applicationContext as RanchatApplication).isDisconnected) {
                        // The toast has to be shown on the main thread
                        Observable.just(this).observeOn(AndroidSchedulers.mainThread()).subscribe(ToastNoticeConsumer)
                    }
                }
            }
        }
    }
}
