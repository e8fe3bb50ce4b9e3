/*
 * Holds one user's account state as an immutable value. Most flags have defaults so callers can
 * omit them, but avatarLink has none and must be passed even when null.
 */
package kr.pelvara.common.ranchatuser

import androidx.annotation.Keep
import kr.pelvara.common.Gender

@Keep
data class RanchatUserDto(
  val ranchatUserId: Long,
  val point: Int,
  val gender: Gender,
  val freeUntilSeconds: Long,
  val nickname: String,
  val countryCode: String,
  val languageCode: String,
  val unReadMessage: Boolean = false,
  val useAlarm: Boolean = true,
  val useSearch: Boolean = true,
  val useAllowRoomAccept: Boolean = true,
  val premium: Boolean = false,
  val avatarLink: String?,
  val needAuth: Boolean = false,
  val completeAuth: Boolean = false
)
