package kr.pelvara.common;

/**
 * The drawable resources the code names.
 */
public final class DrawableResources {
    public static final int ic_play = R.drawable.ic_play;
    public static final int ic_record = R.drawable.ic_record;
    public static final int ic_stop = R.drawable.ic_stop;
}
