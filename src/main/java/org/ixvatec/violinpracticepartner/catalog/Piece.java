package org.ixvatec.violinpracticepartner.catalog;

import java.util.ArrayList;
import java.util.List;

import org.ixvatec.violinpracticepartner.util.StringEquality;

/**
 * A single piece. As a CatalogEntry, its only piece is itself.
 */
public class Piece extends CatalogEntry {

    private String name;
    private String filename;
    private String composer;
    private String arranger;
    private String description;
    private String opus;
    private String category;
    private String subtitle;
    private List<String> keywords = new ArrayList<>();
    private String accompaniment;
    private String track;
    private String edition;
    private String group;
    private boolean favorite;
    private int level;
    private List<Syllabus> syllabi = new ArrayList<>();

    private boolean completed = false;

    public String getAccompaniment(){
        return this.accompaniment;
    }

    public String getComposer(){
        return this.composer;
    }

    public String getArranger(){
        return this.arranger;
    }

    public String getDescription(){
        return this.description;
    }

    public String getOpus(){
        return this.opus;
    }

    /**
     * A description of only whitespace counts as absent.
     */
    public boolean hasDescription(){
        return this.description != null && !this.description.trim().isEmpty();
    }

    public boolean hasNoKeywords(){
        // A list holding just one "" also counts as having no keywords.
        return keywords.size() == 0 || (keywords.size() == 1 && "".equals(keywords.get(0)));
    }

    /**
     * Sold on its own: the piece is a store product of its own and the store has its details.
     */
    public boolean isPurchasable(){
        return getTitle() != null && this.productDetails != null;
    }

    public boolean isOwned(){
        return isPurchased() || isEntitled();
    }

    public boolean isCompleted(){
        return this.completed;
    }

    /**
     * Lower levels sort first in PieceComparator.
     */
    public void setLevel(int i) {
        this.level = i;
    }

    public void setFavorite(boolean b){
        this.favorite = b;
    }

    /**
     * Case-sensitive substring match, so key "minor" matches keyword "G minor". An empty key
     * matches any piece with at least one keyword. A null key throws.
     */
    public boolean matchesKeyword(String key){
        for(String word : getKeywords()){
            if(word.contains(key)){
                return true;
            }
        }
        return false;
    }
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    public void setCategory(String category) {
        this.category = category;
    }

    public void setPlaceholder(String placeholder) {
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public void setGroup(String name) {
        this.group = name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFilename(String name) {
        this.filename = name;
    }

    public void setAccompaniment(String trim) {
        this.accompaniment = trim;
    }

    public void setComposer(String trim) {
        this.composer = trim;
    }
    public void setArranger(String trim) {
        this.arranger = trim;
    }

    public void setDescription(String trim) {
        this.description = trim;
    }

    public void setOpus(String trim) {
        this.opus = trim;
    }

    public void setNotes(String notes) {
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getCategory() {
        return this.category;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public String getTrack() {
        return this.track;
    }

    public List<String> getKeywords(){
        return this.keywords;
    }

    public String getGroup() {
        return this.group;
    }

    public String getEdition() {
        return this.edition;
    }

    public String getFilename() {
        return this.filename;
    }

    public int getLevel(){
        return this.level;
    }

    /**
     * Returns a new one-element list on each call, so callers can change it without affecting this
     * piece.
     */
    @Override
    public List<Piece> getPieces() {
        List<Piece> pieces = new ArrayList<>();
        pieces.add(this);
        return pieces ;
    }

    public void addSyllabus(Syllabus s) {
        for(Syllabus exixtingSyllabus : syllabi){
            if(StringEquality.equalsNullSafe(exixtingSyllabus.getTitle(), s.getTitle()))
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
