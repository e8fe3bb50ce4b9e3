package kr.pelvara.common;

/**
 * The string resources the code names.
 */
public final class StringRes {
    public static final int already_viewed_image = R.string.already_viewed_image;
    public static final int app_name_ko = R.string.app_name_ko;
    public static final int audioMessage = R.string.audioMessage;
    public static final int audio_record_description = R.string.audio_record_description;
    public static final int audio_record_failed = R.string.audio_record_failed;
    public static final int blocked_users = R.string.blocked_users;
    public static final int bulk_message = R.string.bulk_message;
    public static final int cancel = R.string.cancel;
    public static final int chatting_disconnected = R.string.chatting_disconnected;
    public static final int chatting_waiting = R.string.chatting_waiting;
    public static final int chatting_with = R.string.chatting_with;
    public static final int confirm = R.string.confirm;
    public static final int copy_complete = R.string.copy_complete;
    public static final int crashUserIdSuffix = R.string.crashUserIdSuffix;
    public static final int crop_title = R.string.crop_title;
    public static final int database_name = R.string.database_name;
    public static final int end_chat = R.string.end_chat;
    public static final int enter_bulk_message = R.string.enter_bulk_message;
    public static final int errorMessage = R.string.errorMessage;
    public static final int errorTitle = R.string.errorTitle;
    public static final int faceTalkMessage = R.string.faceTalkMessage;
    public static final int feedback_sent = R.string.feedback_sent;
    public static final int gif_too_large = R.string.gif_too_large;
    public static final int imageMessage = R.string.imageMessage;
    public static final int matching_history = R.string.matching_history;
    public static final int message_sent = R.string.message_sent;
    public static final int message_too_long = R.string.message_too_long;
    public static final int n_seconds_timeout_message = R.string.n_seconds_timeout_message;
    public static final int need_bulk_message_point = R.string.need_bulk_message_point;
    public static final int need_permission_file = R.string.need_permission_file;
    public static final int need_permission_mic = R.string.need_permission_mic;
    public static final int need_permissions = R.string.need_permissions;
    public static final int no_cell_selected = R.string.no_cell_selected;
    public static final int no_partner_message = R.string.no_partner_message;
    public static final int no_partner_title = R.string.no_partner_title;
    public static final int not_enough_point = R.string.not_enough_point;
    public static final int ok = R.string.ok;
    public static final int payment_activity = R.string.payment_activity;
    public static final int permission_denied = R.string.permission_denied;
    public static final int point_not_enough = R.string.point_not_enough;
    public static final int record_audio_permission_denied = R.string.record_audio_permission_denied;
    public static final int reportCompleted = R.string.reportCompleted;
    public static final int reportReasonError = R.string.reportReasonError;
    public static final int room_created = R.string.room_created;
    public static final int room_limit_message = R.string.room_limit_message;
    public static final int select_bulk_message_options = R.string.select_bulk_message_options;
    public static final int send = R.string.send;
    public static final int send_gif_message = R.string.send_gif_message;
    public static final int send_gif_title = R.string.send_gif_title;
    public static final int send_message = R.string.send_message;
    public static final int send_message_confirm = R.string.send_message_confirm;
    public static final int send_video_message = R.string.send_video_message;
    public static final int send_video_title = R.string.send_video_title;
    public static final int start_chat = R.string.start_chat;
    public static final int success_bulk_message = R.string.success_bulk_message;
    public static final int time_ago_in_hour = R.string.time_ago_in_hour;
    public static final int time_ago_in_min = R.string.time_ago_in_min;
    public static final int title = R.string.title;
    public static final int videoMessage = R.string.videoMessage;
    public static final int video_too_large = R.string.video_too_large;
    public static final int voiceTalkMessage = R.string.voiceTalkMessage;
}
