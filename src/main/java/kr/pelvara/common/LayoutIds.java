package kr.pelvara.common;

/**
 * The layout resources the code names.
 */
public final class LayoutIds {
    public static final int activity_chatting = R.layout.activity_chatting;
    public static final int dialogReport = R.layout.dialog_report;
    public static final int fragment_permission = R.layout.fragment_permission;
    public static final int listDialog = R.layout.list_dialog;
    public static final int listDialogItem = R.layout.list_dialog_item;
    public static final int message_item = R.layout.message_item;
    public static final int message_other_typing = R.layout.message_other_typing;
}
