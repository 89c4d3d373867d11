/*
 * String checks where null and whitespace-only values count as empty, plus an email pattern test
 * and a check for server responses with no content.
 */
package com.prisalor.utils;

import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Returns true if any value is empty, and false when called with no values.
     */
    public static boolean checkTextFieldsOnEmpty(String... values) {
        for (String value : values) {
            if (isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCorrectEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    public static boolean isNotEmptyResponse(String response) {
        if (isEmpty(response)) {
            return false;
        }
        String trimmed = response.trim();
        // The bodies "[]", "{}" and "null" count as empty responses.
        return !"[]".equals(trimmed) && !"{}".equals(trimmed) && !"null".equals(trimmed);
    }
}
