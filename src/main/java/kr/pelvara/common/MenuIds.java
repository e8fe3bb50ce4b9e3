/*
 * Holds the menu resource ids the code inflates; chatting is the menu ChattingActivity inflates
 * into its options menu.
 */
package kr.pelvara.common;

/**
 * The menu resources the code names.
 */
public final class MenuIds {
    public static final int blocked_user_menu = R.menu.blocked_user_menu;
    public static final int chatting = R.menu.chatting;
    public static final int matching_history = R.menu.matching_history;
    public static final int menu_room_list = R.menu.menu_room_list;
    public static final int message_menu = R.menu.message_menu;
    public static final int room = R.menu.room;
}
