/*
 * Holds one message with its id, a user's id, gender, nickname, text and creation time.
 */
package kr.pelvara.common.message

import androidx.annotation.Keep
import kr.pelvara.common.Gender
import java.util.Date

@Keep
data class MessageDto(
        val messageId : Long,
        val userId: Long,
        val gender: Gender,
        val nickname: String,
        val content: String,
        val createdAt: Date,
        val avatarLink: String?
)
