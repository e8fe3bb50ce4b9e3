package kr.pelvara.common;

/**
 * The menu resources the code names.
 */
public final class MenuIds {
    public static final int matching_history = R.menu.matching_history;
}
