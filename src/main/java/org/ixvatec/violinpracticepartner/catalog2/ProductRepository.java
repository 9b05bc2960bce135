/*
 * Single shared view over every exam from ExamRepository and every piece from PieceRepository,
 * used by PurchaseManager and DownloadQueue to attach billing data and to ask what is owned.
 * Entries are matched to billing objects by comparing their title with the id from each object's
 * e() or c(). getAllProducts builds a new set on each call, so each query walks all exams and
 * pieces again.
 */
package org.ixvatec.violinpracticepartner.catalog2;

import com.android.billingclient.api.h;
import com.android.billingclient.api.l;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ixvatec.violinpracticepartner.catalog.CatalogEntry;
import org.ixvatec.violinpracticepartner.services.TrackPathProvider;
import org.ixvatec.violinpracticepartner.factory.ServiceFactory;

public class ProductRepository {
    private static ProductRepository instance = null;
    private ExamRepository store = ExamRepository.getInstance();
    private PieceRepository bundledSource = PieceRepository.getInstance();
    private TrackPathProvider trackPathProvider = ServiceFactory.getInstance().createTrackPathProvider();

    /**
     * Keys each purchase by e(); when two purchases share an id, the later one wins.
     */
    private HashMap<String, h> mapPurchasesById(List<h> purchases) {
        HashMap<String, h> products = new HashMap<>();
        for (h purchase : purchases) {
            products.put(purchase.e(), purchase);
        }
        return products;
    }

    public static ProductRepository getInstance() {
        if (instance == null) {
            instance = new ProductRepository();
        }
        return instance;
    }

    /**
     * Being a HashSet, an entry from both sources appears once by its equals and hashCode, and the
     * iteration order is unspecified.
     */
    public HashSet<CatalogEntry> getAllProducts() {
        HashSet<CatalogEntry> entities = new HashSet<>();
        entities.addAll(store.getExams());
        entities.addAll(bundledSource.getPieces());
        return entities;
    }

    /**
     * Entries with no matching id keep their previous details; nothing is cleared.
     */
    public void applyProductDetails(List<l> productDetails) {
        HashMap<String, l> details = mapProductDetailsById(productDetails);
        for (CatalogEntry entity : getAllProducts()) {
            l relevantDetails = details.get(entity.getTitle());
            if (relevantDetails != null) {
                entity.setProductDetails(relevantDetails);
            }
        }
    }

    private HashMap<String, l> mapProductDetailsById(List<l> productDetails) {
        HashMap<String, l> details = new HashMap<>();
        for (l detail : productDetails) {
            details.put(detail.c(), detail);
        }
        return details;
    }

    /**
     * An entry absent from the list keeps any purchase set earlier.
     */
    public void applyPurchases(List<h> purchases) {
        HashMap<String, h> products = mapPurchasesById(purchases);
        for (CatalogEntry entity : getAllProducts()) {
            h relevantPurchase = products.get(entity.getTitle());
            if (relevantPurchase != null)
                entity.setPurchase(relevantPurchase);
        }
    }

    /**
     * Purchased entries that still have missing tracks and a non-null purchase token;
     * DownloadQueue.enqueueAllDownloadable queues exactly these.
     */
    public List<CatalogEntry> getAvailableProducts() {
        List<CatalogEntry> available = new ArrayList<>();
        for (CatalogEntry product : getPurchasedProducts()) {
            if (trackPathProvider.hasMissingTracks(product) && product.getPurchaseToken() != null)
                available.add(product);
        }
        return available;
    }

    public List<CatalogEntry> getPurchasedProducts() {
        List<CatalogEntry> purchased = new ArrayList<>();
        for (CatalogEntry product : getAllProducts()) {
            if (product.isPurchased()) {
                purchased.add(product);
            }
        }
        return purchased;
    }

    /**
     * Sets entitlement from stored titles only; store purchases are attached separately by
     * applyPurchases.
     */
    public void markPurchased(Set<String> historicPurchases) {
        for (CatalogEntry entity : getAllProducts()) {
            if (historicPurchases.contains(entity.getTitle()))
                entity.setEntitled(true);
        }
    }

    /**
     * Exact, case-sensitive match on title; returns null when nothing matches.
     */
    public CatalogEntry findProductById(String productId) {
        for (CatalogEntry product : getAllProducts()) {
            if (product.getTitle() != null && product.getTitle().equals(productId))
                return product;
        }
        return null;
    }

    /**
     * Test whether none of the purchased products is among the children of the given entry
     *
     * @return false if a purchased product is a child of the entry, true otherwise
     */
    public boolean isAvailable(CatalogEntry entry) {
        List<CatalogEntry> purchased = getPurchasedProducts();
        for (CatalogEntry product : purchased) {
            if (entry.getChildren().contains(product))
                return false;
        }

        return true;
    }
}
