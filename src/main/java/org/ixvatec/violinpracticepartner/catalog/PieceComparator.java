package org.ixvatec.violinpracticepartner.catalog;

import java.util.Comparator;

/**
 * Orders by order ascending, then by display name. Null names throw when orders are equal.
 * Subtraction assumes orders far from the int limits.
 */
public class PieceComparator implements Comparator<Piece> {
    @Override
    public int compare(Piece piece, Piece other) {
        if(piece.getOrder() == other.getOrder())
            return piece.getDisplayName().compareTo(other.getDisplayName());
        return piece.getOrder() - other.getOrder();
    }
}
