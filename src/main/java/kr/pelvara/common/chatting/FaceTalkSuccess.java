/*
 * Completion callback for sendFaceTalk: it clears progress and error, stamps the current date as
 * send time, calls onSuccess, then stores the message in RoomMessageCache.
 */
package kr.pelvara.common.chatting;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.Date;

import kr.pelvara.common.entity.cache.RoomMessageCache;

final class FaceTalkSuccess extends Lambda<Unit> implements Function0<Unit> {
    final Message message;
    final Function0 onSuccess;

    FaceTalkSuccess(Message message, Function0 onSuccess) {
        super(0);
        this.message = message;
        this.onSuccess = onSuccess;
    }

    public final void handleSuccess() {
        this.message.setProgress(false);
        this.message.setError(false);
        this.message.setSentAt(new Date());
        this.onSuccess.invoke();
        // Cached after onSuccess returns, so a face talk message is saved only if the caller's
        // callback does not throw.
        RoomMessageCache.INSTANCE.saveMessage(this.message);
    }

    @Override
    public Unit invoke() {
        handleSuccess();
        return Unit.INSTANCE;
    }
}
