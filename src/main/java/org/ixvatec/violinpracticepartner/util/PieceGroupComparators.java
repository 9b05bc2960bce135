/*
 * Orders PieceGroups by name. Null groups sort last, and groups without a name sort after named
 * ones.
 */
package org.ixvatec.violinpracticepartner.util;

import java.util.Comparator;

import org.ixvatec.violinpracticepartner.catalog.PieceGroup;

public class PieceGroupComparators {
    public static Comparator<PieceGroup> byName() {
        return (pieceGroup, other) -> {
            if(pieceGroup == null && other == null) {
                return 0;
            } else
            if(pieceGroup == null) {
                return 1;
            } else
            if(other == null) {
                return -1;
            }
            // Two unnamed groups compare equal, so a stable sort such as Collections.sort keeps
            // their input order.
            if(pieceGroup.getName() == null && other.getName() == null) {
                return 0;
            } else
            if(pieceGroup.getName() == null) {
                return 1;
            } else
            if(other.getName() == null) {
                return -1;
            }
            // compareTo compares UTF-16 code units, so the order is case-sensitive and "Zebra"
            // sorts before "apple".
            return pieceGroup.getName().compareTo(other.getName());
        };
    }
}
