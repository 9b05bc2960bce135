/*
 * Builds lists of product ids, either from a ProductGroup or from pieces, and treats null input as
 * an empty list.
 */
package org.ixvatec.violinpracticepartner.util;

import java.util.ArrayList;
import java.util.List;

import org.ixvatec.violinpracticepartner.catalog.ProductGroup;
import org.ixvatec.violinpracticepartner.catalog.Piece;

public class PieceNameLists {
    public static List<String> getNames(ProductGroup p) {
        if(p == null) {
            return new ArrayList<>();
        }
        // Returns whatever getProductIds gives; this method makes no copy.
        return p.getProductIds();
    }

    /**
     * Collect product ids of the pieces without duplicates
     */
    public static List<String> collectNames(List<Piece> pieces) {
        List<String> result = new ArrayList<>();
        if(pieces == null) {
            return result;
        }
        for(Piece t : pieces) {
            // contains uses equals, so ids that differ only in case are both kept. First-seen
            // order is preserved, and each check scans the list built so far.
            if(!result.contains(t.getProductId())) {
                result.add(t.getProductId());
            }
        }
        return result;
    }
}
