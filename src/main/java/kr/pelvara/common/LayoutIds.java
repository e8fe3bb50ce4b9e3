package kr.pelvara.common;

/**
 * The layout resources the code names.
 */
public final class LayoutIds {
    public static final int activity_media_list = R.layout.activity_media_list;
    public static final int activity_media_pick = R.layout.activity_media_pick;
    public static final int activity_photo_view = R.layout.activity_photo_view;
    public static final int activity_video_view = R.layout.activity_video_view;
    public static final int dialog_audio_play = R.layout.dialog_audio_play;
    public static final int dialog_audio_record = R.layout.dialog_audio_record;
    public static final int dialogReport = R.layout.dialog_report;
    public static final int fragment_permission = R.layout.fragment_permission;
    public static final int item_album = R.layout.item_album;
    public static final int item_media = R.layout.item_media;
    public static final int listDialog = R.layout.list_dialog;
    public static final int listDialogItem = R.layout.list_dialog_item;
    public static final int message_item = R.layout.message_item;
}
