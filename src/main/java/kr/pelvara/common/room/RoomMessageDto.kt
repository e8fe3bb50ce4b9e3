/*
 * Holds one room message, as text or media, with its type, read flag, send time and optional room
 * name.
 */
package kr.pelvara.common.room

import androidx.annotation.Keep
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.entity.MessageEntity
import java.util.Date

@Keep
data class RoomMessageDto(
  val message: String? = null,
  val media: MediaDto? = null,
  val type: Message.MessageType,
  val read: Boolean = false,
  val sendAt: Date,
  val twilioRoomName: String? = null
) {
  @Keep
  data class MediaDto(val path: String, val thumbPath: String? = null, val width: Int? = 0, val height: Int? = 0)

  companion object {
    /**
     * Copies every entity field into the constructor in order, so the entity's values replace the
     * defaults for message, media, read and room name.
     */
    fun fromEntity(message: MessageEntity): RoomMessageDto =
      RoomMessageDto(message.message, message.media, message.type, message.read, message.sendAt, message.twilioRoomName)
  }
}
