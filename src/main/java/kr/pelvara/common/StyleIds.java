package kr.pelvara.common;

/**
 * The style resources the code names.
 */
public final class StyleIds {
    /**
     * Named in camel case, as the style resource itself is.
     */
    public static final int bottomSheetDialogTheme = R.style.BottomSheetDialogTheme;
}
