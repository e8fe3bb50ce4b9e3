/*
 * Payload type for ROOM_ALLOW events that adds no fields or overrides.
 */
package kr.pelvara.common.fcm.dto;

import androidx.annotation.Keep;

@Keep
public final class ChatRoomAllowFcmDto extends AbstractFcmDto {

}
