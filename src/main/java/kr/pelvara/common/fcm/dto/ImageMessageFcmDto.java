/*
 * Turns an image push into an incoming-image chat message whose MediaEntity holds the image URL,
 * the IMAGE media type and the payload's width and height, with a fixed localized notification
 * text.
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
public final class ImageMessageFcmDto extends AbstractFcmDto {

    private String imageFullUrl;
    private Integer width;
    private Integer height;

    @Override
    public Message getChatMessage() {

        // A missing imageFullUrl throws NullPointerException; width and height are boxed and stay
        // null when the payload omits them.
        MediaEntity mediaEntity = new MediaEntity(null, Objects.requireNonNull(imageFullUrl),
                null, null, null, null, null, MediaEntity.MediaType.IMAGE,
                width, height, 125, null);

        return new Message(null, Message.MessageType.OTHER_IMAGE, mediaEntity, new Date(), false, false, false, null, 0, null, 1009, null);
    }

    @Override
    protected String getNotificationMessage() {
        return ContextHolder.getString(R.string.received_image);
    }
}
