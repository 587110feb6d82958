// Replacement for a helper library no registry serves, written from its callers.
package com.all.util;

public class StringUtil {

    /** True when s has at least minLength characters. */
    public static boolean checkLength(String s, int minLength) {
        return s != null && s.length() >= minLength;
    }
}
