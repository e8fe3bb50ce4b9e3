/*
 * Completion callback for sendAudio: it clears the message's progress and error flags, stamps the
 * current date as its send time, runs the caller's onSuccess and then saves the message through
 * RoomMessageCache.
 */
package kr.pelvara.common.chatting;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.Date;

import kr.pelvara.common.entity.cache.RoomMessageCache;

final class AudioSuccess extends Lambda<Unit> implements Function0<Unit> {
    final Message message;
    final Function0 onSuccess;

    AudioSuccess(Message message, Function0 onSuccess) {
        super(0);
        this.message = message;
        this.onSuccess = onSuccess;
    }

    public final void handleSuccess() {
        this.message.setProgress(false);
        this.message.setError(false);
        this.message.setSentAt(new Date());
        // Runs before the cache save, so an exception thrown by onSuccess skips saving.
        this.onSuccess.invoke();
        RoomMessageCache.INSTANCE.saveMessage(this.message);
    }

    @Override
    public Unit invoke() {
        handleSuccess();
        return Unit.INSTANCE;
    }
}
