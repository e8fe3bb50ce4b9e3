package kr.pelvara.common;

/**
 * The animation resources the code names.
 */
public final class AnimIds {
    /**
     * Holds the same id as R.anim.countdown, so either name may be used.
     */
    public static final int countdown = R.anim.countdown;
}
