/*
 * Handles a partner-left event: handle posts a RoomExitEvent on the event bus before passing to
 * the base handle, and getChatMessage yields a system line with the localized stranger-out text.
 */
package kr.pelvara.common.fcm.dto;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import java.util.Date;

import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.RoomExitEvent;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.ContextHolder;

@Keep
public final class DisconnectFcmDto extends AbstractFcmDto {

    @Override
    public Message getChatMessage() {

        String message = ContextHolder.getString(R.string.stranger_out);
        return new Message(message, Message.MessageType.SYSTEM, null, new Date(), false, false, false, null, 0, null, 1012, null);
    }

    @Override
    public void handle(Context context, Intent intent) {

        // Posted before super.handle, so bus listeners see the exit first.
        EventBus.getInstance().post(new RoomExitEvent());
        super.handle(context, intent);
    }
}
