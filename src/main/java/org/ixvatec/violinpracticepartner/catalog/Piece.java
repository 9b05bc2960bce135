/*
 * A single playable piece: catalog metadata such as name, number, composer, arranger, grade, list
 * name and number, and keywords, plus audio track names, a sort order, a count-in flag and a
 * completed flag. Store state comes from CatalogEntry. The piece reports itself as its only piece,
 * so pieces and syllabi can be treated alike when pieces are collected. Ownership means purchased
 * or entitled, and being purchasable also needs a title and store details.
 */
package org.ixvatec.violinpracticepartner.catalog;

import java.util.ArrayList;
import java.util.List;

import org.ixvatec.violinpracticepartner.util.StringEquality;

public class Piece extends CatalogEntry {

    private String name;
    private String number;
    private String trackId;
    private String pieceNotes;
    private String quantizedTrackName;
    private String subtitle;
    private String composer;
    private String arranger;
    private List<String> keywords = new ArrayList<>();
    private String performanceTrackName;
    private String grade;
    private String listNumber;
    private String listName;
    private boolean countIn;
    private int order;
    /**
     * Syllabi containing this piece, kept unique by title through addSyllabus.
     */
    private List<Syllabus> syllabi = new ArrayList<>();

    /**
     * Starts false and changes only through setCompleted.
     */
    private boolean completed = false;

    public String getPerformanceTrackName(){
        return this.performanceTrackName;
    }

    public String getTrackId(){
        return this.trackId;
    }

    public String getPieceNotes(){
        return this.pieceNotes;
    }

    public String getQuantizedTrackName(){
        return this.quantizedTrackName;
    }

    public String getSubtitle(){
        return this.subtitle;
    }

    /**
     * A quantized track name of only whitespace counts as absent.
     */
    public boolean hasQuantizedTrackName(){
        return this.quantizedTrackName != null && !this.quantizedTrackName.trim().isEmpty();
    }

    /**
     * A list holding only one empty string counts as no keywords. For example, [] and [""] give
     * true, while ["", "scale"] gives false.
     */
    public boolean hasNoKeywords(){
        return keywords.size() == 0 || (keywords.size() == 1 && "".equals(keywords.get(0)));
    }

    /**
     * Sold on its own: the piece is a store product of its own and the store has its details.
     */
    public boolean isPurchasable(){
        return getTitle() != null && this.productDetails != null;
    }

    /**
     * Because setPurchase also sets entitled, any non-null purchase makes this true even when
     * isPurchased is false.
     */
    public boolean isOwned(){
        return isPurchased() || isEntitled();
    }

    public boolean isCompleted(){
        return this.completed;
    }

    /**
     * Lower order values sort first in PieceComparator.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    public void setCountIn(boolean countIn){
        this.countIn = countIn;
    }

    /**
     * Case-sensitive substring match against each keyword through String.contains. For example,
     * key "sca" matches "scales". An empty key matches any keyword, but an empty keyword list
     * always gives false.
     */
    public boolean matchesKeyword(String key){
        for(String word : getKeywords()){
            if(word.contains(key)){
                return true;
            }
        }
        return false;
    }
    public void setArranger(String arranger) {
        this.arranger = arranger;
    }
    public void setComposer(String composer) {
        this.composer = composer;
    }

    public void setPlaceholder(String placeholder) {
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    /**
     * The name field, which PieceComparator falls back to when two orders are equal.
     */
    @Override
    public String getDisplayName() {
        return name;
    }

    public void setListNumber(String listNumber) {
        this.listNumber = listNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPerformanceTrackName(String performanceTrackName) {
        this.performanceTrackName = performanceTrackName;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }
    public void setPieceNotes(String pieceNotes) {
        this.pieceNotes = pieceNotes;
    }

    public void setQuantizedTrackName(String quantizedTrackName) {
        this.quantizedTrackName = quantizedTrackName;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setNotes(String notes) {
    }

    public String getArranger() {
        return this.arranger;
    }

    public String getComposer() {
        return this.composer;
    }

    public boolean hasCountIn() {
        return this.countIn;
    }

    public String getGrade() {
        return this.grade;
    }

    public List<String> getKeywords(){
        return this.keywords;
    }

    public String getListName() {
        return this.listName;
    }

    public String getListNumber() {
        return this.listNumber;
    }

    public String getNumber() {
        return this.number;
    }

    public int getOrder(){
        return this.order;
    }

    /**
     * Builds a fresh single-element list on each call, so changes to the returned list do not
     * affect the piece.
     */
    @Override
    public List<Piece> getPieces() {
        List<Piece> pieces = new ArrayList<>();
        pieces.add(this);
        return pieces ;
    }

    /**
     * Duplicates are judged by title with equalsNullSafe, and the first syllabus with a given
     * title is kept.
     */
    public void addSyllabus(Syllabus s) {
        for(Syllabus existingSyllabus : syllabi){
            if(StringEquality.equalsNullSafe(existingSyllabus.getTitle(), s.getTitle()))
                return ;
        }
        this.syllabi.add(s);
    }

    public void setKeywords(List<String> keywords){
        this.keywords = keywords;
    }

    public void setCompleted(boolean b) {
        this.completed = b;
    }
}
