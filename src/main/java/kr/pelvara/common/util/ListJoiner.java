/*
 * Stateless singleton that joins strings with a delimiter through TextUtils.join, so a and b
 * joined with ", " give "a, b".
 */
package kr.pelvara.common.util;

import android.text.TextUtils;

import java.util.List;

public final class ListJoiner {
    public static final ListJoiner INSTANCE = new ListJoiner();

    private ListJoiner() {
    }

    public final String join(List<String> strings, String delimiter) {
        return TextUtils.join(delimiter, strings);
    }
}
