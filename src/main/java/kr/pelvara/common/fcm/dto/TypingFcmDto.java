/*
 * Typing-indicator payload that exposes its message field through getMessage; getChatMessage
 * returns a Message of type DISCONNECT with null text, media and date.
 */
package kr.pelvara.common.fcm.dto;

import androidx.annotation.Keep;

import kr.pelvara.common.chatting.Message;

@Keep
public final class TypingFcmDto extends AbstractFcmDto {

    private String message;

    public final String getMessage() {
        return message;
    }

    @Override
    public Message getChatMessage() {
        return new Message(null, Message.MessageType.DISCONNECT, null, null,
                false, false, false, null, 0, null, 1021, null);
    }
}
