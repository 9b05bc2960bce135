/*
 * Holds the store and catalog state that pieces and syllabi share: a product id, a title, optional
 * product details and purchase objects from the billing library, an entitlement flag, tags,
 * features, bundle membership and child entries. Subclasses supply the display name and the piece
 * list. Ownership checks combine the purchase object with the entitled flag. A non-null purchase
 * passed to setPurchase also sets entitled, and clearing the purchase later leaves entitled as it
 * was.
 */
package org.ixvatec.violinpracticepartner.catalog;

import com.android.billingclient.api.h;
import com.android.billingclient.api.l;

import java.util.ArrayList;
import java.util.List;

import org.ixvatec.violinpracticepartner.util.StringEquality;

public abstract class CatalogEntry {
    protected l productDetails;
    protected String title;
    protected h purchase;
    /**
     * Starts false. setPurchase can only turn it on, while setEntitled can also turn it off.
     */
    private boolean entitled = false;
    private String productId;
    private List<String> tags = new ArrayList<>();
    private List<ProductGroup> bundles = new ArrayList<>();
    private List<String> features = new ArrayList<>();
    private List<CatalogEntry> children= new ArrayList<>();

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProductTitle() {
        return this.productDetails != null ? productDetails.a() : null ;
    }

    /**
     * Returns the live list, so callers that add to it change this entry's children directly.
     */
    public List<CatalogEntry> getChildren(){
        return this.children;
    }
    public List<String> getFeatures(){
        return features;
    }

    public List<String> getTags(){
        return this.tags;
    }

    public String getProductName(){
        return this.productDetails!= null ? this.productDetails.b() : null;
    }

    abstract public String getDisplayName();

    public String getTitle() {
        return this.title;
    }

    public String getPurchaseToken() {
        // An empty token is reported as null too, so no purchase, a null token and "" all give
        // callers the same null.
        String token = this.purchase != null ? purchase.c() : null;
        return token != null && token.length() > 0 ? token : null;
    }

    public String getProductId(){
        return this.productId;
    }

    // purchase state 1 means purchased
    public boolean isPurchased(){
        return this.purchase != null && purchase.b() == 1 ;
    }

    /**
     * Defaults to true. Syllabus narrows this, and ProductGroup hides entries that return false.
     */
    public boolean isExpandable(){
        return true;
    }

    abstract public List<Piece> getPieces();

    /**
     * Same test as the base isPurchased, but Syllabus overrides only isPurchased. For a syllabus
     * this reports just its own purchase, while isPurchased also counts prerequisites.
     * ProductGroup uses this method to pick acknowledged items.
     */
    public boolean hasPurchaseState(){
        return this.purchase != null && purchase.b() == 1 ;
    }

    public boolean isEntitled() {
        return this.entitled;
    }

    public void setProductDetails(l details) {
        this.productDetails = details;
    }

    public void setPurchase(h purchase) {
        this.purchase = purchase;
        if(purchase!=null){
            entitled = true;
        }
    }

    public void setTags(List<String> tags){
        this.tags = tags;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setEntitled(boolean entitled){
        this.entitled = entitled;
    }
    public void setFeatures(List<String> features) {
        this.features = features;
    }

    /**
     * Bundles are kept unique by id, compared with StringEquality.equalsNullSafe. A later bundle
     * with a matching id is ignored and the first one stays.
     */
    public void addBundle(ProductGroup b) {
        for(ProductGroup existingBundle : this.bundles){
            if(StringEquality.equalsNullSafe(existingBundle.getId(), b.getId())){
                return ;
            }
        }
    this.bundles.add(b);
    }

    /**
     * Children are kept unique by title using plain equals, so every existing child needs a
     * non-null title. The parameter is a Syllabus, although the list holds any CatalogEntry.
     */
    public void addChild(Syllabus child) {
        for(CatalogEntry existingChild : children){
            if(existingChild.getTitle().equals(child.getTitle())){
                return;
            }
        }
        children.add(child);
    }
}
