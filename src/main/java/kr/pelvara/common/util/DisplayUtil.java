package kr.pelvara.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.common.ContextHolder;

/**
 * This class wrap data into user readable form.
 */
public class DisplayUtil {
    /**
     * Get displayable country name from country code.
     *
     * @param countryCode the country code.
     * @return return displayable country name or empty string if the code is rejected by CodeValidator.
     */
    public static String getCountryName(String countryCode) {
        // Empty input returns "" instead of building a Locale from it.
        if (CodeValidator.anyBlank(countryCode)) {
            return "";
        }
        return new Locale("", countryCode).getDisplayCountry();
    }

    public static String getLanguageName(String languageCode) {
        return new Locale(languageCode).getDisplayLanguage();
    }

    /**
     * Format time ago from providing client message time.
     */
    public static String formatTimeAgo(Date date) {
        if (date == null) {
            return "";
        }

        // Whole minutes elapsed; a future date gives a negative count, which is shown as 0 below.
        long minutes = (new Date().getTime() - date.getTime()) / 1000L / 60L;
        if (minutes < 60L) {
            return String.format(ContextHolder.getString(StringRes.time_ago_in_min),
                    Math.max(minutes, 0L));
        }
        long hour = minutes / 60L;
        // For example 150 minutes gives 2 hours; from 24 hours on, the absolute date is shown
        // instead.
        if (hour < 24L) {
            return String.format(ContextHolder.getString(StringRes.time_ago_in_hour), hour);
        }
        // Uses the default locale and time zone.
        return new SimpleDateFormat("yy.MM.dd HH:mm").format(date);
    }

    /**
     * dp to pixels at the device's density.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) ContextHolder.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
