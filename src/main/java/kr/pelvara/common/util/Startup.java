/*
 * Sets the app-wide night mode from a ThemeMode, read from SrPreference when none is given, so
 * SrPreference.init must have run first.
 */
package kr.pelvara.common.util;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Applies the stored theme mode.
 */
public final class Startup {

    public static final void init() {
        applyThemeDefault$default(null, 1, null);
    }

    public static final void applyTheme(ThemeMode mode) {
        if (mode == null) {
            String stored = SrPreference.getString("theme.mode", ThemeMode.LIGHT.name());
            // Throws IllegalArgumentException if the stored text is not the name of a ThemeMode
            // constant.
            mode = ThemeMode.valueOf(stored);
        }

        // 1: night mode off, 2: night mode on
        switch (mode) {
            case LIGHT: case DEFAULT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
        }

    }

    public static void applyThemeDefault$default(ThemeMode mode, int mask, Object marker) {
        // Bit 1 of mask means mode was left out, so the stored mode is used; init passes mask 1.
        applyTheme((mask & 1) != 0 ? null : mode);
    }

}
