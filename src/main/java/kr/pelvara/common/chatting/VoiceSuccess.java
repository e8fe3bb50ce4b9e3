/*
 * Completion callback for sendVoice: it clears progress and error, stamps the current date as the
 * send time, calls onSuccess, and then caches the message.
 */
package kr.pelvara.common.chatting;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.Date;

import kr.pelvara.common.entity.cache.RoomMessageCache;

final class VoiceSuccess extends Lambda<Unit> implements Function0<Unit> {
    final Message message;
    final Function0 onSuccess;

    VoiceSuccess(Message message, Function0 onSuccess) {
        super(0);
        this.message = message;
        this.onSuccess = onSuccess;
    }

    public final void handleSuccess() {
        this.message.setProgress(false);
        this.message.setError(false);
        this.message.setSentAt(new Date());
        this.onSuccess.invoke();
        // A voice talk message reaches RoomMessageCache only once onSuccess has returned normally.
        RoomMessageCache.INSTANCE.saveMessage(this.message);
    }

    @Override
    public Unit invoke() {
        handleSuccess();
        return Unit.INSTANCE;
    }
}
