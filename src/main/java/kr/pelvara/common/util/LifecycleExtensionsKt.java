package kr.pelvara.common.util;

/**
 * Bind lifecycle to Rx stream emitter.
 */
public final class LifecycleExtensionsKt {

    /**
     * Subscribes on a background scheduler and delivers results on the Android main thread. The
     * stream is also bound to the activity's lifecycle, so it stops with that activity.
     */
    public static final <T> f.a.a.b.n<T> bindToLifeCycle(
        f.a.a.b.n<T> single,
        e.f.a.f.a.a activity
    ) {
        f.a.a.b.n<T> bound = single
            .l(f.a.a.j.a.a())
            .h(f.a.a.a.d.b.b())
            .b(activity.e0());
        return bound;
    }

}
