package kr.pelvara.common.util;

/**
 * Holds theme mode.
 */
public enum ThemeMode {
    /**
     * Stored in preferences by name() and read back with valueOf(), so renaming a constant breaks
     * values already saved.
     */
    LIGHT,
    DARK,
    DEFAULT;

}
