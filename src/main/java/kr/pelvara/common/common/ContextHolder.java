/*
 * Holds one application-wide Context in a static field. setContext must run before getString, or
 * getString throws NullPointerException.
 */
package kr.pelvara.common.common;

import android.content.Context;

public class ContextHolder {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static String getString(int res) {
        return context.getString(res);
    }
}
