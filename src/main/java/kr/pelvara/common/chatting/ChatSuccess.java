/*
 * Completion callback for sendChat: it resets progress and error, records the current date as send
 * time, runs onSuccess, and caches the message only when no target token was given.
 */
package kr.pelvara.common.chatting;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.Date;

import kr.pelvara.common.entity.cache.RoomMessageCache;

final class ChatSuccess extends Lambda<Unit> implements Function0<Unit> {
    final Message message;
    final Function0 onSuccess;
    final String target;

    ChatSuccess(Message message, Function0 onSuccess, String target) {
        super(0);
        this.message = message;
        this.onSuccess = onSuccess;
        this.target = target;
    }

    public final void handleSuccess() {
        this.message.setProgress(false);
        this.message.setError(false);
        this.message.setSentAt(new Date());
        this.onSuccess.invoke();
        // Null, empty or whitespace-only targets such as "  " are cached; a non-blank target such
        // as "t1" is reported as sent but not saved here.
        if (target == null || StringsKt.isBlank(target)) {
            RoomMessageCache.INSTANCE.saveMessage(this.message);
        }
    }

    @Override
    public Unit invoke() {
        handleSuccess();
        return Unit.INSTANCE;
    }
}
