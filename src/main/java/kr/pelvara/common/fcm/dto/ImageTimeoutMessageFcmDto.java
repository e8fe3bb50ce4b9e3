package kr.pelvara.common.fcm.dto;

import androidx.annotation.Keep;

import java.util.Date;
import java.util.Objects;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.ContextHolder;
import kr.pelvara.common.photo.MediaEntity;

@Keep
public final class ImageTimeoutMessageFcmDto extends AbstractFcmDto {

    /**
     * Same fields as an image message, plus a timeout passed through to the message.
     */
    private String imageFullUrl;
    private Integer width;
    private Integer height;
    private Long timeout;

    @Override
    public Message getChatMessage() {

        // Like an image message but with the timeout type; timeout may be null.
        // Throws NullPointerException when imageFullUrl is absent from the payload.
        MediaEntity mediaEntity = new MediaEntity(null, Objects.requireNonNull(imageFullUrl),
                null, null, null, null, null, MediaEntity.MediaType.IMAGE,
                width, height, 125, null);

        return new Message(null, Message.MessageType.OTHER_IMAGE_TIME_OUT, mediaEntity, new Date(), false, false, false, timeout, 0, null, 881, null);
    }

    @Override
    protected String getNotificationMessage() {
        return ContextHolder.getString(R.string.received_image);
    }

}
