package org.ixvatec.violinpracticepartner.util;

import java.util.Comparator;

import org.ixvatec.violinpracticepartner.catalog.Piece;

public class PieceComparators {
    /**
     * Orders pieces by getListNumber using String.compareTo. Null pieces and null list numbers sort
     * after every piece that has a list number.
     */
    public static Comparator<Piece> byListNumber() {
        return (piece, other) -> {
            if (piece == null && other == null) {
                return 0;
            } else
            if (piece == null) {
                return 1;
            } else
            if (other == null) {
                return -1;
            }
            if (piece.getListNumber() == null && other.getListNumber() == null) {
                return 0;
            } else
            if (piece.getListNumber() == null) {
                return 1;
            } else
            if (other.getListNumber() == null) {
                return -1;
            }
            return piece.getListNumber().compareTo(other.getListNumber());
        };
    }
}
