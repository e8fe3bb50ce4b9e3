/*
 * Failure callback for sendImage, used for plain and timed uploads alike: it clears progress, sets
 * the error flag, and calls the caller's onError.
 */
package kr.pelvara.common.chatting;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ImageError extends Lambda<Unit> implements Function0<Unit> {
    final Message message;
    final Function0 onError;

    ImageError(Message message, Function0 onError) {
        super(0);
        this.message = message;
        this.onError = onError;
    }

    public final void handleError() {
        this.message.setProgress(false);
        this.message.setError(true);
        this.onError.invoke();
    }

    @Override
    public Unit invoke() {
        handleError();
        return Unit.INSTANCE;
    }
}
