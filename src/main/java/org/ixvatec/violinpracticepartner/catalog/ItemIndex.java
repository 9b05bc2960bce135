/*
 * Groups pieces by their list name under a single key. After every insertion the groups stay
 * sorted by name and each group's pieces stay sorted by list number. addItem takes the first group
 * whose name equals the piece's list name, or creates and inserts one if none matches.
 */
package org.ixvatec.violinpracticepartner.catalog;

import org.ixvatec.violinpracticepartner.util.PieceGroupComparators;
import org.ixvatec.violinpracticepartner.util.PieceComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemIndex {
    private String key;
    private List<PieceGroup> groups = new ArrayList<>();

    public String getKey() {
        return this.key;
    }

    public List<PieceGroup> getGroups(){
        return this.groups;
    }
    public void setKey(String key){
        this.key = key;
    }

    /**
     * Both sorts run on every add, so no separate ordering step is needed. A new group is sorted
     * into place before the piece is appended to it.
     */
    public void addItem(Piece piece) {
        PieceGroup group = null;
        for(PieceGroup g : groups){
            if(g.getName().equals(piece.getListName())){
                group = g;
                break;
            }
        }

        if(group == null){
            group = new PieceGroup();
            group.setName(piece.getListName());
            groups.add(group);
            Collections.sort(groups, PieceGroupComparators.byName());
        }
        group.getPieces().add(piece);
        Collections.sort(group.getPieces(), PieceComparators.byListNumber());
    }
}
