/*
 * Keeps process-wide static state about the current chat partner and this device. Each partner
 * value has an explicit slot and a default slot. The getOther* methods return the explicit value
 * when it is non-null and otherwise the default, and reset clears only the defaults. The device
 * key comes from preferences or, failing that, from ANDROID_ID, and is cached after the first
 * lookup. Lookups that need a context go through ContextHolder, so its context must be set first.
 */
package kr.pelvara.common.common;

import android.provider.Settings;

import java.util.Locale;

import kr.pelvara.common.util.CodeValidator;
import kr.pelvara.common.util.SrPreference;

public class SessionInfo {

    /**
     * Explicit and default slots for the same value; a null explicit slot falls through to its
     * default.
     */
    private static String otherAvatarLink;
    private static String defaultOtherAvatarLink;
    private static String otherClientType;
    private static String defaultOtherClientType;
    private static String otherGender;
    private static String defaultOtherGender;
    private static String otherNickname;
    private static String defaultOtherNickname;
    private static String otherToken;
    private static String defaultOtherToken;
    private static Long otherUserId;
    private static Long defaultOtherUserId;
    /**
     * The push id has no default slot and is returned exactly as it was last set.
     */
    private static Long pushId;

    /**
     * Cache filled by the first getUniqueKey call; later calls return it without reading
     * preferences.
     */
    private static String uniqueKey;

    public static Locale getLocale() {
        // The locale is read from the held context's resources on every call rather than cached,
        // so ContextHolder must already hold a context.
        return ContextHolder.getContext().getResources().getConfiguration().locale;
    }

    /**
     * 최종적으로 적용되는 상대 아바타 링크
     * @return 아바타 링크
     */
    public static String getOtherAvatarLink() {
        // With only the default set, the default link is returned; after setOtherAvatarLink
        // receives a non-null link, that link wins until it is set back to null.
        return otherAvatarLink == null ? defaultOtherAvatarLink : otherAvatarLink;
    }

    /**
     * Returns only the explicit link, so it is null when just a default was set.
     */
    public static String getRawOtherAvatarLink() {
        return otherAvatarLink;
    }

    public static void setDefaultOtherAvatarLink(String defaultOtherAvatarLink) {
        SessionInfo.defaultOtherAvatarLink = defaultOtherAvatarLink;
    }

    public static String getOtherClientType() {
        return otherClientType != null ? otherClientType : defaultOtherClientType;
    }

    public static void setDefaultOtherClientType(String defaultOtherClientType) {
        SessionInfo.defaultOtherClientType = defaultOtherClientType;
    }

    public static String getOtherGender() {
        return otherGender != null ? otherGender : defaultOtherGender;
    }

    public static void setDefaultOtherGender(String defaultOtherGender) {
        SessionInfo.defaultOtherGender = defaultOtherGender;
    }

    public static String getOtherNickname() {
        // For example, setDefaultOtherNickname("Guest") then setOtherNickname("Ann") returns
        // "Ann", and after setOtherNickname(null) it returns "Guest".
        return otherNickname != null ? otherNickname : defaultOtherNickname;
    }

    public static void setDefaultOtherNickname(String defaultOtherNickname) {
        SessionInfo.defaultOtherNickname = defaultOtherNickname;
    }

    /**
     * 최종적으로 적용되는 상대 토큰
     * @return 토큰
     */
    public static String getOtherToken() {
        return otherToken == null ? defaultOtherToken : otherToken;
    }

    public static Long getOtherUserId() {
        // This returns null when neither id is set, so unboxing the result to long would throw
        // NullPointerException.
        return otherUserId != null ? otherUserId : defaultOtherUserId;
    }

    public static Long getPushId() {return pushId;}

    public static void setDefaultOtherToken(String defaultOtherToken) {
        SessionInfo.defaultOtherToken = defaultOtherToken;
    }

    public static void setDefaultOtherUserId(Long defaultOtherUserId) {
        SessionInfo.defaultOtherUserId = defaultOtherUserId;
    }

    public static void setPushId(Long pushId) { SessionInfo.pushId = pushId;}

    // 저장된 키가 없으면 ANDROID_ID를 저장해 사용
    public synchronized static String getUniqueKey() {
        // synchronized makes the check, lookup and store run as one step, so concurrent first
        // callers cannot each read and write the preference.
        if (uniqueKey == null) {
            // Preferences are checked first so that a key stored on an earlier launch is reused
            // and stays stable across restarts.
            uniqueKey = SrPreference.getString("user.unique.key", null);
            if (uniqueKey == null) {
                uniqueKey = Settings.Secure.getString(ContextHolder.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                SrPreference.putString("user.unique.key", uniqueKey);
            }
        }
        return uniqueKey;
    }

    public static void setOtherAvatarLink(String otherAvatarLink) {
        SessionInfo.otherAvatarLink = otherAvatarLink;
    }

    public static void setOtherClientType(String otherClientType) {
        SessionInfo.otherClientType = otherClientType;
    }

    public static void setOtherGender(String otherGender) {
        SessionInfo.otherGender = otherGender;
    }

    public static void setOtherNickname(String otherNickname) {
        SessionInfo.otherNickname = otherNickname;
    }

    public static void setOtherToken(String otherToken) {
        SessionInfo.otherToken = otherToken;
    }

    public static void setOtherUserId(Long otherUserId) {
        SessionInfo.otherUserId = otherUserId;
    }

    /**
     * Only the defaults are cleared; explicit values, the avatar link, gender and push id are
     * kept.
     */
    public static void reset() {
        setDefaultOtherClientType(null);
        setDefaultOtherToken(null);
        setDefaultOtherUserId(null);
        setDefaultOtherNickname(null);
    }

    /**
     * 지정한 토큰이랑 일치 여부 판별
     * @param token 토큰
     * @return 일치 값
     */
    public static boolean matchesOtherToken(String token) {
        // Matches when the token equals either the default or the explicit one, not only the
        // effective one.
        return CodeValidator.allSame(token, defaultOtherToken) || CodeValidator.allSame(token, otherToken);
    }

}
