/*
 * Holds a Twilio room name with the other user's FCM token, client type and nullable room id.
 */
package kr.pelvara.common.chatting.http

import androidx.annotation.Keep

@Keep
data class FaceTalkForm(
    val fcmOtherToken: String,
    val twilioRoomName: String,
    val otherClientType: String,
    val roomId: Long?
)
