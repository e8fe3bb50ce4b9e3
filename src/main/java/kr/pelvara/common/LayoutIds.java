package kr.pelvara.common;

/**
 * The layout resources the code names.
 */
public final class LayoutIds {
    public static final int message_item = R.layout.message_item;
}
