/*
 * Validates mobile numbers against one pattern.
 */
package kr.pelvara.common.util;

import java.util.regex.Pattern;

/**
 * 전화번호 유효성 검사.
 */
public final class PhoneValidator {

    private static Pattern pattern;
    static {
        // The number is 01, then 0, 1 or 6 to 9, then 7 or 8 digits: 10 or 11 digits in all, e.g.
        // 01012345678.
        pattern = Pattern.compile("^01(?:0|1|[6-9])(\\d{7}|\\d{8})$");
    }

    public static final boolean isPhoneNumber(String phoneNumber) {
        return pattern.matcher(phoneNumber).find();
    }

    public static final String orDefault(String value, String defaultStr) {
        return value != null ? value : defaultStr;
    }
}
