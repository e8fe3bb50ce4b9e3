/*
 * Turns a text push into an incoming-text chat message; the notification text comes from the
 * payload's notificationMessage rather than a resource, so it is null when that field is absent.
 */
package kr.pelvara.common.fcm.dto;

import androidx.annotation.Keep;

import java.util.Date;

import kr.pelvara.common.chatting.Message;

@Keep
public final class TextMessageFcmDto extends AbstractFcmDto {

    private String message;
    private String notificationMessage;

    @Override
    public Message getChatMessage() {
        return new Message(message, Message.MessageType.OTHER_TEXT, null, new Date(),
                false, false, false, null, 0, null, 1012, null);
    }

    @Override
    protected String getNotificationMessage() {
        return notificationMessage;
    }
}
