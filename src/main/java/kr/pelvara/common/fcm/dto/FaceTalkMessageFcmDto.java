/*
 * Turns a face-talk push into an incoming face-talk chat message that carries the Twilio room name
 * and no media, with a fixed localized notification text.
 */
package kr.pelvara.common.fcm.dto;

import androidx.annotation.Keep;

import java.util.Date;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.ContextHolder;

@Keep
public final class FaceTalkMessageFcmDto extends AbstractFcmDto {

    private String twilioRoomName;

    @Override
    public Message getChatMessage() {

        // twilioRoomName is passed through unchecked and stays null if the payload omits it.
        return new Message(null, Message.MessageType.OTHER_FACE_TALK, null,
                new Date(), false, false, false, null, 0, twilioRoomName,
                501, null);
    }

    @Override
    protected String getNotificationMessage() {
        return ContextHolder.getString(R.string.received_face_talk);
    }
}
