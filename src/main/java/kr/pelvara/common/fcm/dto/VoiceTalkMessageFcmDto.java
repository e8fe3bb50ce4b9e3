/*
 * Turns a voice-talk push into an incoming voice-talk chat message that carries the Twilio room
 * name and no media, with a fixed localized notification text; it matches the face-talk type apart
 * from the message type and the string.
 */
package kr.pelvara.common.fcm.dto;

import androidx.annotation.Keep;

import java.util.Date;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.ContextHolder;

@Keep
public final class VoiceTalkMessageFcmDto extends AbstractFcmDto {

    private String twilioRoomName;

    @Override
    public Message getChatMessage() {

        return new Message(null, Message.MessageType.OTHER_VOICE_TALK, null, new Date(),
                false, false, false, null, 0, twilioRoomName, 501, null);
    }

    @Override
    protected String getNotificationMessage() {
        return ContextHolder.getString(R.string.received_voice_talk);
    }

}
