package org.ixvatec.violinpracticepartner.util;

import java.util.Comparator;

import org.ixvatec.violinpracticepartner.catalog.PieceGroup;

public class ExamComparators {
    /**
     * Orders groups by name with String.compareTo, so the order is case-sensitive. Null groups,
     * then null names, sort after all named groups.
     */
    public static Comparator<PieceGroup> byName() {
        return (pieceGroup, t1) -> {
            if(pieceGroup == null && t1 == null) {
                return 0;
            } else
            if(pieceGroup == null) {
                return 1;
            } else
            if(t1 == null) {
                return -1;
            }
            if(pieceGroup.getName() == null && t1.getName() == null) {
                return 0;
            } else
            if(pieceGroup.getName() == null) {
                return 1;
            } else
            if(t1.getName() == null) {
                return -1;
            }
            return pieceGroup.getName().compareTo(t1.getName());
        };
    }
}
