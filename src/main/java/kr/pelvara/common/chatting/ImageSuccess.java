/*
 * Completion callback for sendImage: it turns progress and error off, sets the send time to the
 * current date, runs onSuccess, and saves the message through RoomMessageCache.
 */
package kr.pelvara.common.chatting;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.Date;

import kr.pelvara.common.entity.cache.RoomMessageCache;

/**
 * Success callback for image uploads, plain or timed.
 */
final class ImageSuccess extends Lambda<Unit> implements Function0<Unit> {
    final Message message;
    final Function0 onSuccess;

    ImageSuccess(Message message, Function0 onSuccess) {
        super(0);
        this.message = message;
        this.onSuccess = onSuccess;
    }

    public final void handleSuccess() {
        this.message.setProgress(false);
        this.message.setError(false);
        this.message.setSentAt(new Date());
        // Runs before the cache save, so onSuccess sees the new send time while the message is not
        // yet saved.
        this.onSuccess.invoke();
        RoomMessageCache.INSTANCE.saveMessage(this.message);
    }

    @Override
    public Unit invoke() {
        handleSuccess();
        return Unit.INSTANCE;
    }
}
