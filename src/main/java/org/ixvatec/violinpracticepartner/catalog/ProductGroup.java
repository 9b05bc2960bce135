/*
 * A store product group that holds catalog entries, pieces or syllabi, kept unique by title, and
 * derives filtered views of them. Three rules hide an entry: it cannot expand, one of its children
 * is already acknowledged as purchased, or it is a syllabus whose related syllabi are not all
 * acknowledged. Purchased entries feed getAllPieces, which also pulls pieces from PieceRepository
 * by this group's title. Each view builds a new list on every call and recomputes acknowledged
 * items from the current entries.
 */
package org.ixvatec.violinpracticepartner.catalog;

import org.ixvatec.violinpracticepartner.util.StringEquality;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductGroup {
    private String id;
    private String title;
    private List<CatalogEntry> items = new ArrayList<>();

    public List<CatalogEntry> getVisibleItems(){
        List<CatalogEntry> filteredItems = new ArrayList<>();
        for(CatalogEntry item : items){
            if(isVisible(item))
                filteredItems.add(item);
        }
        return filteredItems;
    }

    public List<Syllabus> getVisibleSyllabi() {
        List<Syllabus> filteredSyllabi = new ArrayList<>();
        for(CatalogEntry item : items){
            if(item instanceof Syllabus && isVisible(item))
                filteredSyllabi.add((Syllabus) item);
        }
        return filteredSyllabi;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Pieces from purchased entries are added without duplicates. The repository's pieces for this
     * title are appended unchecked, so they can repeat ones already listed. The result is sorted
     * by order and name.
     */
    public List<Piece> getAllPieces(){
        List<Piece> pieces = new ArrayList<>();
        for(CatalogEntry entry : getPurchasedItems()){
            for(Piece p : entry.getPieces()){
                if(!pieces.contains(p)){
                    pieces.add(p);
                }
            }
        }
        // The group title is passed as the grade key, so the repository lookup depends on the
        // title matching a grade.
        pieces.addAll(PieceRepository.getInstance().getPiecesByGrade(getTitle()));
        Collections.sort(pieces, new PieceComparator());
        return pieces;
    }

    public List<CatalogEntry> getPurchasedItems() {
        List<CatalogEntry> purchased = new ArrayList<>();
        for(CatalogEntry item : items){
            if(item.isPurchased()){
                purchased.add(item);
            }
        }
        return purchased;
    }

    public List<CatalogEntry> getAcknowledgedItems() {
        List<CatalogEntry> acknowledged = new ArrayList<>();
        for(CatalogEntry item : items){
            if(item.hasPurchaseState()){
                acknowledged.add(item);
            }
        }
        return acknowledged;
    }

    /**
     * Product ids of visible entries, deduplicated in first-seen order. A null id is kept once,
     * like any other value.
     */
    public List<String> getProductIds(){
        List<String> ids = new ArrayList<>();
        for(CatalogEntry item : getVisibleItems()){
            if(!ids.contains(item.getProductId())){
                ids.add(item.getProductId());
            }
        }
        return ids;
    }

    /**
     * Builds and sorts the full piece list, including the repository lookup, only to test whether
     * it is empty.
     */
    public boolean hasPieces() {
        return getAllPieces().size() > 0;
    }

    @Override
    public String toString() {
        return title;
    }

    public List<Syllabus> getSyllabiMatching(String productId) {
        List<CatalogEntry> entries = getItemsMatching(productId);
        List<Syllabus> filteredResult = new ArrayList<>();
        for(CatalogEntry entry : entries){
            if(entry instanceof Syllabus){
                filteredResult.add((Syllabus) entry);
            }
        }
        return filteredResult;
    }

    /**
     * The product id match ignores case through equalsIgnoreCaseNullSafe, and hidden entries are
     * dropped. getSyllabiMatching narrows this result further to syllabi.
     */
    public List<CatalogEntry> getItemsMatching(String productId) {
        List<CatalogEntry> entries = new ArrayList<>();
        for(CatalogEntry entry : items){
            if( StringEquality.equalsIgnoreCaseNullSafe(entry.getProductId(), productId) && isVisible(entry)){
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Checks run in order and the first failure hides the entry. Acknowledged items come only from
     * this group's own entries. For example, an expandable syllabus with one related syllabus
     * titled "A" and no acknowledged children is visible only when some acknowledged entry here is
     * titled "A". The same syllabus with no related entries is visible.
     */
    private boolean isVisible(CatalogEntry entry){
        if(!entry.isExpandable()){
            return false;
        }
        for(CatalogEntry child : entry.getChildren()){
            for(CatalogEntry purchasedItem : getAcknowledgedItems()){
                if(child.getTitle().equals(purchasedItem.getTitle())){
                    return false;
                }
            }
        }

        // isAssignableFrom also accepts subclasses of Syllabus.
        if(Syllabus.class.isAssignableFrom(entry.getClass())) {
            for(CatalogEntry relatedItem : ((Syllabus) entry).getRelated()){
                boolean matched = false;
                for(CatalogEntry purchasedItem : getAcknowledgedItems()){
                    if(relatedItem.getTitle().equals(purchasedItem.getTitle())){
                        matched = true;
                    }
                }
                if(!matched) return false;
            }
        }
        return true;
    }

    /**
     * Entries are unique by title with equalsNullSafe, and the first entry with a title is kept.
     */
    public void addItem(CatalogEntry entry) {
        for(CatalogEntry existingItem: items){
            if(StringEquality.equalsNullSafe(existingItem.getTitle(), entry.getTitle()))
                return;
        }
        this.items.add(entry);
    }
}
