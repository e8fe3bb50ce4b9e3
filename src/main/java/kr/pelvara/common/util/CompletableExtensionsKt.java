package kr.pelvara.common.util;

import android.content.Context;

import kr.pelvara.common.http.RetrofitManager;

public final class CompletableExtensionsKt {
    /**
     * The result runs completable first and then other.
     */
    public static final f.a.a.b.b plus(f.a.a.b.b completable, f.a.a.b.b other) {
        return completable.g(other);
    }

    public static final f.a.a.c.c_2 processWithProgress(f.a.a.b.b completable, Context context,
            i.y.b.a<i.s> onSuccess, i.y.b.a<i.s> onError) {
        // Passes fixed flags (true, false, true) with the default mask 32; the flag meanings live
        // in RetrofitManager.
        return RetrofitManager.processWithDefaults(RetrofitManager.INSTANCE, context, completable, onSuccess, onError,
                true, false, true, 32, null);
    }

    // Fills in the callbacks that are not selected by the mask bits with null.
    public static f.a.a.c.c_2 processWithProgressWithDefaults(f.a.a.b.b completable, Context context,
            i.y.b.a onSuccess, i.y.b.a onError, int mask, Object marker) {
        // Mask bit 2 drops onSuccess and bit 4 drops onError; for example mask 6 passes null for
        // both.
        return processWithProgress(completable, context, (mask & 2) != 0 ? null : onSuccess,
                (mask & 4) != 0 ? null : onError);
    }

    public static final f.a.a.c.c_2 processNoAlert(f.a.a.b.b completable, Context context,
            i.y.b.a<i.s> onSuccess, i.y.b.a<i.s> onError) {
        // All three flags are false here, unlike process, which sets the second flag to true.
        return RetrofitManager.INSTANCE.process(context, completable, onSuccess, onError, false, false, false);
    }

    // Fills in the callbacks that are not selected by the mask bits with null.
    public static f.a.a.c.c_2 processNoAlertWithDefaults(f.a.a.b.b completable, Context context,
            i.y.b.a onSuccess, i.y.b.a onError, int mask, Object marker) {
        // Mask bit 2 drops onSuccess and bit 4 drops onError.
        return processNoAlert(completable, context, (mask & 2) != 0 ? null : onSuccess,
                (mask & 4) != 0 ? null : onError);
    }

    public static final f.a.a.c.c_2 process(f.a.a.b.b completable, Context context,
            i.y.b.a<i.s> onSuccess, i.y.b.a<i.s> onError) {
        // Only the second flag is true, which is all that sets this apart from processNoAlert.
        return RetrofitManager.INSTANCE.process(context, completable, onSuccess, onError, false, true, false);
    }
}
