/*
 * A named list of pieces. ItemIndex creates it, adds to the live list from getPieces and sorts
 * that list in place.
 */
package org.ixvatec.violinpracticepartner.catalog;

import java.util.ArrayList;
import java.util.List;

public class PieceGroup {
    private String name;
    private List<Piece> pieces = new ArrayList<>();

    public String getName(){
        return this.name;
    }

    public List<Piece> getPieces(){
        return this.pieces;
    }

    public void setName(String name) {
        this.name = name;
    }
}
