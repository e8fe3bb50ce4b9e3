/*
 * Static checks for null or empty strings across one or more values.
 */
package kr.pelvara.common.util;

import android.text.TextUtils;

/**
 * Validation.
 */
public abstract class CodeValidator {

    public static String emptyIfBlank(String string) {
        return anyBlank(string) ? "" : string;

    }

    /**
     * Only null and "" count as blank; a string of spaces does not.
     */
    public static boolean anyBlank(String... strings) {
        for (String s : strings) {
            if (TextUtils.isEmpty(s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Any blank entry makes the result false, e.g. ("a", "a") is true and ("a", "") is false.
     */
    public static boolean allSame(String... strings) {
        if (anyBlank(strings)) {
            return false;
        }

        String first = strings[0];

        for (String value : strings ) {
            if (!first.equals(value)) {
                return false;
            }
        }
        return true;
    }
}
