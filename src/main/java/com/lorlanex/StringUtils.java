/*
 * Tells whether a string is non-null and holds at least one character.
 */
package com.lorlanex;

public class StringUtils {
    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }
}
