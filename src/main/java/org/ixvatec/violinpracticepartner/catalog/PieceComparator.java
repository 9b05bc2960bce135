package org.ixvatec.violinpracticepartner.catalog;

import java.util.Comparator;

/**
 * Orders by level ascending, then by display name. Null names throw when levels are equal.
 * Subtraction assumes levels far from the int limits.
 */
public class PieceComparator implements Comparator<Piece> {
    @Override
    public int compare(Piece piece, Piece t1) {
        if(piece.getLevel() == t1.getLevel())
            return piece.getDisplayName().compareTo(t1.getDisplayName());
        return piece.getLevel() - t1.getLevel();
    }
}
