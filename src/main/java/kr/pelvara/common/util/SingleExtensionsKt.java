package kr.pelvara.common.util;

import android.content.Context;

import kr.pelvara.common.http.RetrofitManager;

public final class SingleExtensionsKt {
    public static final <T> f.a.a.b.i_2<T> bindToLifeCycle(f.a.a.b.i_2<T> source, e.f.a.f.a.a activity) {
        // Subscribes on one scheduler, observes on another, then binds to the activity lifecycle.
        f.a.a.b.i_2 bound = source.d0(f.a.a.j.a.a()).P(f.a.a.a.d.b.b()).n(activity.e0());
        return bound;
    }

    public static final <T> f.a.a.c.c_2 processWithProgress(f.a.a.b.i_2<T> source, Context context,
            i.y.b.l_2<? super T, i.s> onSuccess, i.y.b.a<i.s> onError) {
        // Passes fixed flags (true, false, true) with the default mask 32; the flag meanings live
        // in RetrofitManager.
        return RetrofitManager.processWithDefaults(RetrofitManager.INSTANCE, context, source, onSuccess, onError,
                true, false, true, 32, null);
    }

    // Fills in the callbacks that are not selected by the mask bits with null.
    public static f.a.a.c.c_2 processWithProgressWithDefaults(f.a.a.b.i_2 source, Context context,
            i.y.b.l_2 onSuccess, i.y.b.a onError, int mask, Object marker) {
        // Mask bit 2 drops onSuccess and bit 4 drops onError; for example mask 4 keeps only
        // onSuccess.
        return processWithProgress(source, context, (mask & 2) != 0 ? null : onSuccess,
                (mask & 4) != 0 ? null : onError);
    }

    public static final <T> f.a.a.c.c_2 processNoAlert(f.a.a.b.i_2<T> source, Context context,
            i.y.b.l_2<? super T, i.s> onSuccess, i.y.b.a<i.s> onError) {
        // All three flags are false here, unlike process, which sets the second flag to true.
        return RetrofitManager.INSTANCE.process(context, source, onSuccess, onError, false, false, false);
    }

    // Fills in the callbacks that are not selected by the mask bits with null.
    public static f.a.a.c.c_2 processNoAlertWithDefaults(f.a.a.b.i_2 source, Context context,
            i.y.b.l_2 onSuccess, i.y.b.a onError, int mask, Object marker) {
        // Mask bit 2 drops onSuccess and bit 4 drops onError.
        return processNoAlert(source, context, (mask & 2) != 0 ? null : onSuccess,
                (mask & 4) != 0 ? null : onError);
    }

    public static final <T> f.a.a.c.c_2 process(f.a.a.b.i_2<T> source, Context context,
            i.y.b.l_2<? super T, i.s> onSuccess, i.y.b.a<i.s> onError) {
        // Only the second flag is true, which is all that sets this apart from processNoAlert.
        return RetrofitManager.INSTANCE.process(context, source, onSuccess, onError, false, true, false);
    }

    // Fills in the callbacks that are not selected by the mask bits with null.
    public static f.a.a.c.c_2 processWithDefaults(f.a.a.b.i_2 source, Context context,
            i.y.b.l_2 onSuccess, i.y.b.a onError, int mask, Object marker) {
        // Mask bit 2 drops onSuccess and bit 4 drops onError.
        return process(source, context, (mask & 2) != 0 ? null : onSuccess,
                (mask & 4) != 0 ? null : onError);
    }
}
