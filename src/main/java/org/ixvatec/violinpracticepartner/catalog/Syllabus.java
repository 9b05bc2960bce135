/*
 * A syllabus in the catalog: a labelled set of pieces with sub-syllabi, prerequisites and related
 * syllabi, each list kept unique as items are added. Its piece list merges its own and nested
 * pieces recursively. It counts as purchased when any prerequisite is entitled or purchased. Its
 * display name comes from the store details with two app-name suffixes removed, falling back to
 * the label. The label also drives natural ordering and the year-range text.
 */
package org.ixvatec.violinpracticepartner.catalog;

import com.android.billingclient.api.l;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixvatec.violinpracticepartner.util.StringEquality;

public class Syllabus extends CatalogEntry implements Comparable<Syllabus>{

    private String label;
    private List<String> notes = new ArrayList<>();
    private List<String> references = new ArrayList<>();
    private List<Syllabus> prerequisites = new ArrayList<>();
    private List<Syllabus> subSyllabi = new ArrayList<>();
    private List<Piece> pieces = new ArrayList<>();
    private List<Syllabus> related= new ArrayList<>();

    /**
     * Pieces are unique by track id with equalsNullSafe, so a second piece with the same track id
     * is ignored even when its other fields differ.
     */
    public void addPiece(Piece piece){
        for(Piece existingPiece : pieces){
            if(StringEquality.equalsNullSafe(existingPiece.getTrackId(), piece.getTrackId())){
                return;
            }
        }
        this.pieces.add(piece);
    }

    public void addPrerequisite(Syllabus s){
        for(Syllabus existingSyllabus : prerequisites){
            if(StringEquality.equalsNullSafe(existingSyllabus.getTitle(), s.getTitle()))
                return;
        }
        this.prerequisites.add(s);
    }

    public String getLabel(){
        return this.label;
    }

    public void setLabel(String label){
        this.label = label;
    }
    public void setReferences(List<String> references) {
        this.references = references;
    }

    @Override
    public int compareTo(Syllabus s) {
        // Null labels sort first: null against null gives 0, and null against a non-null label
        // gives -1.
        if(this.label == null){
            return s.label == null ? 0 : -1;
        }
        return this.label.compareTo(s.label);
    }

    @Override
    public String getDisplayName(){
        // With details that give a non-null value, that value is shown with two fixed app-name
        // suffixes removed. With details that give null, or with no details, the label is shown.
        if(null != this.productDetails){
            return this.productDetails.d() != null ?
            this.productDetails.d().replace(" (Violin Practice Partner)","").replace(" (IXVATEC Violin Practice Partner)", "")
            : this.label ;
        }
        else{
            return label;
        }
    }

    /**
     * Recursive: a prerequisite counts if it is entitled or itself purchased, which includes its
     * own prerequisites. Only when none match does the method fall back to this syllabus's own
     * purchase state.
     */
    @Override
    public boolean isPurchased() {
        for (Syllabus prereq : this.prerequisites){
            if(prereq.isEntitled() || prereq.isPurchased()){
                return true;
            }
        }
        return super.isPurchased();
    }

    @Override
    public boolean isExpandable() {
        // Only syllabi with sub-syllabi or pieces can expand. ProductGroup hides the rest.
        return subSyllabi.size() > 0 || pieces.size()>0;
    }

    public List<String> getNotes(){
        return this.notes;
    }

    /**
     * Returns just the range, or null when there is no label.
     */
    public String getYearRange(){
        return this.formatYears(false);
    }

    public List<Syllabus> getRelated() {
        return this.related;
    }

    public List<String> getReferences(){
        return this.references;
    }

    public void setNotes(List<String> notes){
        this.notes = notes;
    }

    public void addSubSyllabus(Syllabus s) {
        for(Syllabus existingSubSyllabus : subSyllabi){
            if(StringEquality.equalsNullSafe(existingSubSyllabus.getTitle(), s.getTitle()))
                return;
        }
        this.subSyllabi.add(s);
    }

    /**
     * Unique by title with plain equals, so every existing related syllabus needs a non-null
     * title.
     */
    public void addRelated(Syllabus s){
        for (Syllabus existingS : this.related){
            if(existingS.getTitle().equals(s.getTitle())){
                return ;
            }
        }
        related.add(s);
    }

    /**
     * Own pieces come first, then sub-syllabus pieces not already present. Piece does not override
     * equals, so duplicates are judged by identity. Nested levels are reached recursively, and the
     * fresh list is sorted by order and name.
     */
    @Override
    public List<Piece> getPieces() {
        List<Piece> pieces = new ArrayList<>();
        pieces.addAll(this.pieces);
        for (Syllabus subSyllabus : subSyllabi){
            for(Piece p : subSyllabus.getPieces()){
                if(!pieces.contains(p))
                    pieces.add(p);
            }
        }
        Collections.sort(pieces, new PieceComparator());
        return pieces;
    }

    // Returns the year range alone, or the label with its year range when withLabel is true
    public String formatYears(boolean withLabel) {
        if(label==null){
            return null;
        }
        if(label.indexOf("2022") > -1){
            return withLabel ? label.replace("2022","2022-2025"): "2022-2025";
        }
        return withLabel ? label + " 2018-2021" : "2018-2021";
    }
}
