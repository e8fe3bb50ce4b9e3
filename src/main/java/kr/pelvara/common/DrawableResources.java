/*
 * Gives the code's icon drawables as int constants copied from R.drawable under the same names.
 * They are resource ids, to be resolved through a Context or set on a view.
 */
package kr.pelvara.common;

/**
 * The drawable resources the code names.
 */
public final class DrawableResources {
    public static final int ic_camera_back = R.drawable.ic_camera_back;
    public static final int ic_camera_front = R.drawable.ic_camera_front;
    public static final int ic_mic_off = R.drawable.ic_mic_off;
    public static final int ic_mic_on = R.drawable.ic_mic_on;
    public static final int ic_play = R.drawable.ic_play;
    public static final int ic_record = R.drawable.ic_record;
    public static final int ic_stop = R.drawable.ic_stop;
    public static final int ic_video_off = R.drawable.ic_video_off;
    public static final int ic_video_on = R.drawable.ic_video_on;
}
