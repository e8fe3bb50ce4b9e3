package kr.pelvara.common.fcm.dto;

import androidx.annotation.Keep;

/**
 * Read receipt from the partner: carries only the room, and no chat message.
 */
@Keep
public final class ReadMessageFcmDto extends AbstractFcmDto {

}
