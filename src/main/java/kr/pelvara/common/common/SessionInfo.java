package kr.pelvara.common.common;

import android.provider.Settings;

import java.util.Locale;

import kr.pelvara.common.util.CodeValidator;
import kr.pelvara.common.util.SrPreference;

/**
 * Static session values; each getter returns the explicit value when it is set and otherwise falls
 * back to the default.
 */
public class SessionInfo {

    private static String languageTag;
    private static String defaultLanguageTag;
    private static String regionCode;
    private static String defaultRegionCode;
    private static String timezone;
    private static String defaultTimezone;
    private static String carrier;
    private static String defaultCarrier;
    private static String countryCode;
    private static String defaultCountryCode;
    private static Long userId;
    private static Long defaultUserId;
    private static Long pushId;

    private static String uniqueKey;

    public static Locale getLocale() {
        return ContextHolder.getContext().getResources().getConfiguration().locale;
    }

    /**
     * 최종적으로 적용되는 언어 태그
     * @return 언어 태그
     */
    public static String getLanguageTag() {
        return languageTag == null ? defaultLanguageTag : languageTag;
    }

    /**
     * Returns only the explicit tag, so it is null when just a default was set.
     */
    public static String getRawLanguageTag() {
        return languageTag;
    }

    public static void setDefaultLanguageTag(String defaultLanguageTag) {
        SessionInfo.defaultLanguageTag = defaultLanguageTag;
    }

    public static String getRegionCode() {
        return regionCode != null ? regionCode : defaultRegionCode;
    }

    public static void setDefaultRegionCode(String defaultRegionCode) {
        SessionInfo.defaultRegionCode = defaultRegionCode;
    }

    public static String getTimezone() {
        return timezone != null ? timezone : defaultTimezone;
    }

    public static void setDefaultTimezone(String defaultTimezone) {
        SessionInfo.defaultTimezone = defaultTimezone;
    }

    public static String getCarrier() {
        return carrier != null ? carrier : defaultCarrier;
    }

    public static void setDefaultCarrier(String defaultCarrier) {
        SessionInfo.defaultCarrier = defaultCarrier;
    }

    /**
     * 최종적으로 적용되는 국가코드
     * @return 국가 코드
     */
    public static String getCountryCode() {
        return countryCode == null ? defaultCountryCode : countryCode;
    }

    public static Long getUserId() {
        return userId != null ? userId : defaultUserId;
    }

    public static Long getPushId() {return pushId;}

    public static void setDefaultCountryCode(String defaultCountryCode) {
        SessionInfo.defaultCountryCode = defaultCountryCode;
    }

    public static void setDefaultUserId(Long defaultUserId) {
        SessionInfo.defaultUserId = defaultUserId;
    }

    public static void setPushId(Long pushId) { SessionInfo.pushId = pushId;}

    // 저장된 키가 없으면 ANDROID_ID를 저장해 사용
    public synchronized static String getUniqueKey() {
        if (uniqueKey == null) {
            // Cached in memory, so preferences are read at most once for each process once a key
            // exists.
            uniqueKey = SrPreference.getString("user.unique.key", null);
            if (uniqueKey == null) {
                // ANDROID_ID may be null; a null key would be stored and read back on the next
                // cold start.
                uniqueKey = Settings.Secure.getString(ContextHolder.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                SrPreference.putString("user.unique.key", uniqueKey);
            }
        }
        return uniqueKey;
    }

    public static void setLanguageTag(String languageTag) {
        SessionInfo.languageTag = languageTag;
    }

    public static void setRegionCode(String regionCode) {
        SessionInfo.regionCode = regionCode;
    }

    public static void setTimezone(String timezone) {
        SessionInfo.timezone = timezone;
    }

    public static void setCarrier(String carrier) {
        SessionInfo.carrier = carrier;
    }

    public static void setCountryCode(String countryCode) {
        SessionInfo.countryCode = countryCode;
    }

    public static void setUserId(Long userId) {
        SessionInfo.userId = userId;
    }

    /**
     * Only the defaults are cleared; explicit values, the language tag, timezone and push id are
     * kept.
     */
    public static void reset() {
        setDefaultRegionCode(null);
        setDefaultCountryCode(null);
        setDefaultUserId(null);
        setDefaultCarrier(null);
    }

    /**
     * 지정한 국가랑 일치 여부 판별
     * @param country 국가코드
     * @return 일치 값
     */
    public static boolean matchesCountryCode(String country) {
        // Matches when the country equals either the default or the explicit code, not only the
        // effective one.
        return CodeValidator.allSame(country, defaultCountryCode) || CodeValidator.allSame(country, countryCode);
    }

}
