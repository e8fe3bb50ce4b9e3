/*
 * Holds one matching-history record: user id, nickname, gender, creation time and avatar link.
 */
package kr.pelvara.common.matching

import androidx.annotation.Keep
import kr.pelvara.common.Gender
import java.util.Date

@Keep
data class MatchingHistoryDto (
        val userId : Long,
        val nickname: String,
        val gender : Gender = Gender.MALE,
        val createdAt: Date,
        val avatarLink : String?
)
