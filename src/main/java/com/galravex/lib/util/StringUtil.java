/*
 * Order of first occurrence is kept, e.g. "abca" gives "abc"; each char scans the builder, so work
 * grows with length times distinct characters.
 */
package com.galravex.lib.util;

public class StringUtil {

    /**
     * Keeps each character only at its first occurrence: "0000" gives "0", null gives "".
     */
    public static String filter(String text) {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            for (char c : text.toCharArray()) {
                if (sb.indexOf(String.valueOf(c)) < 0) {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
