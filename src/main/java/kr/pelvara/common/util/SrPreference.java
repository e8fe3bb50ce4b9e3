/*
 * Static access to one private SharedPreferences file and one shared editor; init must run first,
 * since every other method uses the fields it sets.
 */
package kr.pelvara.common.util;

import android.content.SharedPreferences;

import kr.pelvara.common.common.ContextHolder;

/**
 * SharedPreferences wrapper.
 */
public class SrPreference {

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public static boolean contains(String key) {
        return prefs.contains(key);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static void init() {
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = ContextHolder.getContext().getSharedPreferences("kr.pelvara.strangerchat", 0);
        editor = prefs.edit();
    }

    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        // commit writes to disk synchronously; its success result is ignored.
        editor.commit();
    }

    public static void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

}
