/*
 * Avatar record of id, image link and gender, kept from code shrinking.
 */
package kr.pelvara.common.avatar

import androidx.annotation.Keep
import kr.pelvara.common.Gender

@Keep
data class AvatarDto(
    val id: Long,
    val link: String,
    val gender: Gender
)
