/*
 * Turns an audio push payload into an incoming-audio chat message that wraps a MediaEntity built
 * from the payload's URL, and supplies a fixed localized notification text.
 */
package kr.pelvara.common.fcm.dto;

import androidx.annotation.Keep;

import java.util.Date;
import java.util.Objects;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.ContextHolder;
import kr.pelvara.common.photo.MediaEntity;

@Keep
public final class AudioMessageFcmDto extends AbstractFcmDto {

    private String audioFullUrl;

    @Override
    public Message getChatMessage() {

        // A payload without audioFullUrl throws NullPointerException here; unlike the image and
        // video types, no media type, width or height is set.
        MediaEntity mediaEntity = new MediaEntity(null, Objects.requireNonNull(audioFullUrl),
                null, null, null, null, null, null, null, null,
                1021, null);

        return new Message(null, Message.MessageType.OTHER_AUDIO, mediaEntity, new Date(), false, false, false, null, 0, null, 1009, null);
    }

    @Override
    protected String getNotificationMessage() {
        return ContextHolder.getString(R.string.received_audio);
    }
}
