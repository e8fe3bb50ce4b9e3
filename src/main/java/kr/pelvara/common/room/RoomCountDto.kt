/*
 * Wraps a single room count as an immutable value.
 */
package kr.pelvara.common.room

import androidx.annotation.Keep

@Keep
data class RoomCountDto(
  val roomCount: Long
)
