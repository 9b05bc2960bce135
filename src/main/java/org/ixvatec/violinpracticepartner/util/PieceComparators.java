package org.ixvatec.violinpracticepartner.util;

import java.util.Comparator;

import org.ixvatec.violinpracticepartner.catalog.Piece;

public class PieceComparators {
    /**
     * Orders pieces by getEdition using String.compareTo. Null pieces and null editions sort after
     * every piece that has an edition.
     */
    public static Comparator<Piece> byTitle() {
        return (track, t1) -> {
            if (track == null && t1 == null) {
                return 0;
            } else
            if (track == null) {
                return 1;
            } else
            if (t1 == null) {
                return -1;
            }
            if (track.getEdition() == null && t1.getEdition() == null) {
                return 0;
            } else
            if (track.getEdition() == null) {
                return 1;
            } else
            if (t1.getEdition() == null) {
                return -1;
            }
            return track.getEdition().compareTo(t1.getEdition());
        };
    }
}
