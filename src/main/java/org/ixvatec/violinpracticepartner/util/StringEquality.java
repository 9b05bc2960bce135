/*
 * Compares strings so that two nulls are equal and a null never equals a non-null value.
 */
package org.ixvatec.violinpracticepartner.util;

public class StringEquality {
    public static boolean equalsNullSafe(String a, String b) {
        if (a == null && b == null) {
            return true;
        } else
        if (a == null) {
            return false;
        }
        return a.equals(b);
    }

    public static boolean equalsIgnoreCaseNullSafe(String a, String b) {
        if(a == null && b == null) {
            return true;
        } else
        if (a == null) {
            return false;
        }
        // equalsIgnoreCase returns false for a null argument, which covers a non-null a with a
        // null b.
        return a.equalsIgnoreCase(b);
    }
}
