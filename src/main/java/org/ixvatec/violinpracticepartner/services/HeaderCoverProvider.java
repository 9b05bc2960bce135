/*
 * Picks a piece's header drawable: the first cover when the piece matches the checked keyword,
 * otherwise the fallback cover.
 */
package org.ixvatec.violinpracticepartner.services;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.catalog.Piece;

public class HeaderCoverProvider {

    public static int getHeaderCover(Piece piece) {
        if (piece.matchesKeyword("2022")) {
            return R.drawable.header_cover;
        }
        return R.drawable.header_cover_2018;
    }
}
