// Replacement for a helper library no registry serves, written from its callers: the checks on
// the account screens' e-mail and password fields.
package com.all.util;

import java.util.regex.Pattern;

public class FormatValidator {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");

    public static boolean isValidEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    /** 6 to 20 characters. */
    public static boolean isValidPassword(String s) {
        return s != null && s.length() >= 6 && s.length() <= 20;
    }
}
