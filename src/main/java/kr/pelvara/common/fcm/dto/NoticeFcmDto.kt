/*
 * Push payload for a notice with a country code and text; it appears in chat as a SYSTEM message
 * dated when read.
 */
package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep
import java.util.Date
import kr.pelvara.common.chatting.Message

@Keep
data class NoticeFcmDto(
    val countryCode: String,
    val message: String
) : AbstractFcmDto() {

    override val chatMessage: Message get() {
        return Message(message, Message.MessageType.SYSTEM, null, Date(), true, false, false, null, 0L, null)
    }
}
