/*
 * Turns a video push into an incoming-video chat message whose MediaEntity holds the video URL,
 * thumbnail URL, VIDEO media type and size, with a fixed localized notification text.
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
public final class VideoMessageFcmDto extends AbstractFcmDto {

    private String videoFullUrl;
    private String videoThumbFullUrl;
    private Integer width;
    private Integer height;

    @Override
    public Message getChatMessage() {

        // Only videoFullUrl is required and throws NullPointerException when absent; the thumbnail
        // URL, width and height pass through and may be null.
        MediaEntity mediaEntity = new MediaEntity(null, Objects.requireNonNull(videoFullUrl),
                videoThumbFullUrl, null, null, null, null, MediaEntity.MediaType.VIDEO,
                width, height, 121, null);

        return new Message(null, Message.MessageType.OTHER_VIDEO, mediaEntity, new Date(), false, false, false, null, 0, null, 1009, null);
    }

    @Override
    protected String getNotificationMessage() {
        return ContextHolder.getString(R.string.received_video);
    }
}
