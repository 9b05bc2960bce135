/*
 * Single shared instance that ties the billing client to the app catalog. initialize must run once
 * before getInstance; it restores entitlements saved in shared preferences, builds the client with
 * this object as listener and passes itself to billingClient.a. Once b(g) is called on it, it asks
 * for "inapp" purchases and for details of every catalog id. The answers are pushed into
 * ProductRepository, saved to preferences and sent to the registered listeners. purchase launches
 * a flow for an entry whose details are known, one at a time. Purchases not yet acknowledged queue
 * their downloads and are acknowledged.
 */
package org.ixvatec.violinpracticepartner.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ixvatec.violinpracticepartner.PracticePartnerApplication;
import org.ixvatec.violinpracticepartner.catalog.CatalogEntry;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.catalog2.CatalogLoader;
import org.ixvatec.violinpracticepartner.catalog2.ProductRepository;

/**
 * The five interfaces let this same object be passed as the callback to the builder, the connect
 * call, both queries and the acknowledge call.
 */
public class PurchaseManager implements k, e_2, n, j, b_2  {
    private static PurchaseManager instance = null;

    private com.android.billingclient.api.c_2 billingClient;

    /**
     * Null until c(...) stores the client's list; b(g, List<h>) appends to this list, so it relies
     * on c having run first.
     */
    private List<h> purchases = null;
    /**
     * Null until a non-null details list arrives; DownloadQueue.enqueueAllDownloadable reads null
     * through getProductDetails as "not loaded yet" and returns -1.
     */
    private List<l> productDetails = null;
    private Context context = null;
    private ProductRepository catalog = null;

    /**
     * Set by purchase when a flow is launched and cleared in b(g, List<h>); while it is set,
     * further purchase calls return without doing anything.
     */
    private boolean isPurchaseInProgress = false;

    private List<ProductDetailsListener> productDetailsListeners;

    private List<PurchaseListener> purchaseListeners;

    /**
     * Order matters: the listener lists, context and catalog are set before the client exists, so
     * a callback coming after billingClient.a(this) finds them ready, and stored purchases are
     * applied to the catalog before any store answer.
     */
    private void init(Context context) {
        productDetailsListeners = new ArrayList<>();
        purchaseListeners = new ArrayList<>();
        this.context = context;

        catalog = ProductRepository.getInstance();

        loadHistoricPurchases();

        com.android.billingclient.api.c_2.a_2 builder = c_2.a(context);
        builder.b();
        builder.a(this);
        billingClient = builder.a();

        billingClient.a(this);
    }

    /**
     * A second call throws IllegalStateException; getInstance throws until this has run.
     */
    public static void initialize(Context context) {
        synchronized (PurchaseManager.class) {
            if (instance != null)
                throw new IllegalStateException("PurchaseManager is already initialized");
        }
        instance = new PurchaseManager();
        instance.init(context);
    }

    /**
     * Unlike DownloadQueue.getInstance this never creates the instance itself.
     */
    public static PurchaseManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("PurchaseManager has not been initialized");
        return instance;
    }

    /**
     * Lists the title of every CatalogLoader track, then of every product, as the ids for the
     * details query. Product titles already carry the package prefix from
     * CatalogLoader.toFullProductId, so they are used as they are. The first call may trigger the
     * catalog load.
     */
    private ArrayList<String> collectProductIds() {
        String prefix = context.getPackageName() + ".";
        ArrayList<String> fullProductIds = new ArrayList<String>();

        CatalogLoader catalog = CatalogLoader.getInstance();

        for (Piece track : catalog.getTracks()) {
            fullProductIds.add(track.getTitle());
        }

        for (Syllabus product : catalog.getProducts()) {
            fullProductIds.add(product.getTitle());
        }
        return fullProductIds;
    }

    /**
     * Reads the title set that recordPurchases writes and marks those entries entitled; if the set
     * has never been written, nothing changes.
     */
    private void loadHistoricPurchases() {
        SharedPreferences preferences = PracticePartnerApplication.applicationContext.
                getSharedPreferences("PianoPracticePartnerPreferences", android.content.Context.MODE_PRIVATE);
        Set<String> historicPurchases = preferences.getStringSet("HistoricPurchases", null);
        if (historicPurchases != null) {
            catalog.markPurchased(historicPurchases);
        }
    }

    public boolean isPurchaseInProgress() {
        return isPurchaseInProgress;
    }

    public void queryInAppPurchases() {
        billingClient.a("inapp", this);
    }

    /**
     * Builds an "inapp" details query over all catalog ids, with this object as the receiver of
     * the answer.
     */
    public void queryProductDetails() {
        m.a_2 params = m.d();

        params.a("inapp");
        params.a(collectProductIds());
        m queryProductDetailsParams = params.a();

        billingClient.a(queryProductDetailsParams, this);
    }

    @Override
    public void c(g billingResult, List<i> purchases) {
        checkBillingResult(billingResult);
        if (purchases != null) {
            this.purchases = billingClient.a("inapp").a();
            recordPurchases(this.purchases);
            catalog.applyPurchases(this.purchases);
            for (PurchaseListener listener : purchaseListeners)
                listener.onPurchasesUpdated(this.purchases);
        }
    }

    private void checkBillingResult(g billingResult) {
        // the response code is read but not acted on
        billingResult.a();
    }

    @Override
    public void b(g billingResult, List<h> purchases) {
        isPurchaseInProgress = false;
        checkBillingResult(billingResult);
        if (purchases != null) {
            this.purchases.addAll(purchases);
            isPurchaseInProgress = false;
            catalog.applyPurchases(this.purchases);

            recordPurchases(purchases);

            for (PurchaseListener listener : purchaseListeners)
                listener.onPurchasesUpdated(purchases);
        }
    }

    public void purchase(Activity parent, CatalogEntry product) {
        // Does nothing while another flow is running. If no details match the entry's title, for
        // example before the details answer has come back, it only logs. The flag is set only
        // after details are found.
        if (isPurchaseInProgress)
            return;

        l details = findProductDetails(product);
        if (details == null) {
            Log.e("PurchaseManager", "Cannot purchase product with no corresponding SKU details: " + product.getTitle() + " (" + product.getDisplayName() + ")");
            return;
        }
        isPurchaseInProgress = true;

        f_2.a_2 builder = f_2.j();
        builder.a(details);
        f_2 purchaseParams = builder.a();
        billingClient.a(parent, purchaseParams);
    }

    @Override
    public void b(g billingResult) {
        checkBillingResult(billingResult);
        queryInAppPurchases();
        queryProductDetails();
    }

    /**
     * Find the SkuDetails matching the catalog product
     * @param product
     *             The catalog product to find
     * @return The SkuDetails if the product is in the store, or null if not
     */
    public l findProductDetails(CatalogEntry product) {
        // Linear scan comparing sku.c() with the entry's title. Returns null when details are not
        // loaded or no title matches.
        if (productDetails != null)
            for (l sku : productDetails)
                if (sku.c().equals(product.getTitle()))
                    return sku;
        return null;
    }

    public List<l> getProductDetails() {
        return productDetails;
    }

    public void addProductDetailsListener(ProductDetailsListener listener) {
        // Adding the same listener twice has no effect, so each listener is notified once per
        // update.
        if (!productDetailsListeners.contains(listener))
            productDetailsListeners.add(listener);
    }

    public boolean removeProductDetailsListener(ProductDetailsListener listener) {
        return productDetailsListeners.remove(listener);
    }

    public boolean removePurchaseListener(PurchaseListener listener) {
        return purchaseListeners.remove(listener);
    }

    /**
     * Only purchases whose b() is 1 are handled, and ids with no catalog entry are logged and
     * skipped. Each title is added to a stored set that is written back at the end. A purchase
     * whose f() is false has its content queued in DownloadQueue and is then acknowledged.
     */
    private void recordPurchases(List<h> purchases) {
        SharedPreferences preferences = PracticePartnerApplication.applicationContext.getSharedPreferences("PianoPracticePartnerPreferences", android.content.Context.MODE_PRIVATE);
        // Copied into a new HashSet because the set that getStringSet returns must not be modified
        // in place.
        Set<String> historicPurchases = new HashSet<>(preferences.getStringSet("HistoricPurchases", new HashSet<>()));
        SharedPreferences.Editor editor = preferences.edit();
        for (h purchase : purchases) {
            // 1 is the purchased state
            if (purchase.b() == 1) {
                CatalogEntry product = catalog.findProductById(purchase.e());
                if (product == null) {
                    Log.w("PurchaseManager", "Got a purchased " + purchase.e() + " but no corresponding product");
                    continue;
                }
                if (!historicPurchases.contains(product.getTitle()))
                    historicPurchases.add(product.getTitle());

                if (!purchase.f()) {
                    // this purchase has not been acknowledged yet, so queue the download and acknowledge the purchase
                    if (product instanceof Syllabus) {
                        // For a Syllabus, every Piece it contains is queued, and then the Syllabus
                        // itself.
                        for (Piece track : ((Syllabus)product).getPieces()) {
                            DownloadQueue.getInstance().enqueue(track);
                        }
                    }
                    if (product != null) {
                        DownloadQueue.getInstance().enqueue(product);
                        acknowledgePurchase(purchase);
                    }
                    else
                        Log.w("PurchaseManager", "Odd - there shouldn't be a purchase without a product (SKU " + purchase.e());
                }
            }
        }
        // The whole set is written even when nothing was added; commit writes synchronously.
        editor.putStringSet("HistoricPurchases", historicPurchases).commit();
    }

    private void acknowledgePurchase(h purchase) {
        // The same f() test recordPurchases uses; the ack params carry purchase.c() and this
        // object receives the reply.
        if (!purchase.f()) {
            a_2.a_3 params = a_2.b();
            params.a(purchase.c());
            a_2 ackPurchaseParams = params.a();
            billingClient.a(ackPurchaseParams, this);
        }
    }

    @Override
    public void a() {

    }

    @Override
    public void a(g billingResult) {
        checkBillingResult(billingResult);

    }

    @Override
    public void a(g billingResult, List<l> skuDetailsList) {
        checkBillingResult(billingResult);
        if (skuDetailsList != null) {
            productDetails = skuDetailsList;
            catalog.applyProductDetails(productDetails);
            for (ProductDetailsListener listener : productDetailsListeners)
                listener.onProductDetailsUpdated(productDetails);
        }
    }

    /**
     * Add a listener for purchase updates
     * @param listener
     *             The listener to add
     */
    public void addPurchaseListener(PurchaseListener listener) {
        if (!purchaseListeners.contains(listener))
            purchaseListeners.add(listener);
    }
}
