/*
 * Holds the other party's FCM token, Twilio room name and client type, and an optional room id.
 */
package kr.pelvara.common.chatting.http

import androidx.annotation.Keep

@Keep
data class VoiceTalkForm (
    val fcmOtherToken : String,
    val twilioRoomName : String,
    val otherClientType : String,
    val roomId : Long?
        )
