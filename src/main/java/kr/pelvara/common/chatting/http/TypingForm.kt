/*
 * Holds a message with the other user's id, FCM token, client type and nullable room id.
 */
package kr.pelvara.common.chatting.http

import androidx.annotation.Keep

@Keep
data class TypingForm(
    val fcmOtherToken: String,
    val otherClientType: String,
    val roomId: Long?,
    val otherUserId: Long,
    val message: String
)
