/*
 * Gives the layouts the code inflates as int constants taken from R.layout, so callers name them
 * through LayoutIds. Most fields share their file's snake-case name. dialogPhoneAuth,
 * dialogReport, listDialog and listDialogItem are camel-case names for dialog_phone_auth,
 * dialog_report, list_dialog and list_dialog_item. The fields hold ids only; inflating still goes
 * through setContentView or a LayoutInflater.
 */
package kr.pelvara.common;

/**
 * The layout resources the code names.
 */
public final class LayoutIds {
    public static final int activity_blocked_user = R.layout.activity_blocked_user;
    public static final int activity_bulk_message = R.layout.activity_bulk_message;
    /**
     * ChattingActivity passes this to setContentView.
     */
    public static final int activity_chatting = R.layout.activity_chatting;
    public static final int activity_matching_history = R.layout.activity_matching_history;
    public static final int activity_media_list = R.layout.activity_media_list;
    public static final int activity_media_pick = R.layout.activity_media_pick;
    public static final int activity_photo_view = R.layout.activity_photo_view;
    public static final int activity_room = R.layout.activity_room;
    public static final int activity_room_list = R.layout.activity_room_list;
    public static final int activity_twilio_video = R.layout.activity_twilio_video;
    public static final int activity_video_view = R.layout.activity_video_view;
    public static final int dialogPhoneAuth = R.layout.dialog_phone_auth;
    public static final int dialogReport = R.layout.dialog_report;
    public static final int dialog_audio_play = R.layout.dialog_audio_play;
    public static final int dialog_audio_record = R.layout.dialog_audio_record;
    public static final int dialog_feedback = R.layout.dialog_feedback;
    public static final int dialog_point_transfer = R.layout.dialog_point_transfer;
    public static final int dialog_send_message = R.layout.dialog_send_message;
    public static final int dialog_twilio_confirm = R.layout.dialog_twilio_confirm;
    public static final int dialog_voice_talk = R.layout.dialog_voice_talk;
    public static final int fragment_permission = R.layout.fragment_permission;
    public static final int item_album = R.layout.item_album;
    public static final int item_blocked_user = R.layout.item_blocked_user;
    public static final int item_matching_history = R.layout.item_matching_history;
    public static final int item_media = R.layout.item_media;
    public static final int item_room = R.layout.item_room;
    public static final int layout_attach_view = R.layout.layout_attach_view;
    public static final int listDialog = R.layout.list_dialog;
    public static final int listDialogItem = R.layout.list_dialog_item;
    public static final int message_item = R.layout.message_item;
    /**
     * ChattingActivity inflates this once, without a parent, and adds it to the chat list as the
     * typing footer.
     */
    public static final int message_other_typing = R.layout.message_other_typing;
}
