// Stand-in for the store's billing library (not served by any registry here), written from the
// app's calls, under the names the app calls it by.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * The store client. It sells the products named in listings.properties beside this class, keeps
 * the purchases made in this process and answers every call on the main thread. It answers
 * unpaid: a purchase ends without buying unless a test has called grantNextPurchase for that id.
 */
public class c_2 {
    private static final Map<String, h> purchases = new LinkedHashMap<>();
    private static final Set<String> granted = new HashSet<>();
    private static Properties listings;

    private final k purchaseListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private c_2(k purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    public static a_2 a(Context context) {
        return new a_2();
    }

    /** For tests only: the next purchase of this product id is paid for. */
    public static synchronized void grantNextPurchase(String productId) {
        granted.add(productId);
    }

    /** For tests only: forgets every purchase and grant. */
    public static synchronized void reset() {
        purchases.clear();
        granted.clear();
    }

    private static synchronized l listing(String productId) {
        if (listings == null) {
            listings = new Properties();
            try (InputStream in = c_2.class.getResourceAsStream("listings.properties")) {
                listings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("The store's listings cannot be read", e);
            }
        }
        String suffix = productId == null ? null : productId.substring(productId.lastIndexOf('.') + 1);
        String value = suffix == null ? null : listings.getProperty(suffix);
        if (value == null) {
            return null;
        }
        String[] fields = value.split("\\|", 3);
        return new l(productId, fields[0], fields[1], fields[2]);
    }

    /** Connects; the listener hears b(OK) once ready. */
    public void a(e_2 listener) {
        handler.post(() -> listener.b(new g(g.OK)));
    }

    /** The purchase history of the given type. */
    public void a(String type, j listener) {
        List<i> history = new ArrayList<>();
        synchronized (c_2.class) {
            for (h purchase : purchases.values()) {
                history.add(new i(purchase.e(), purchase.c()));
            }
        }
        handler.post(() -> listener.c(new g(g.OK), history));
    }

    /** The current purchases of the given type. */
    public h.a_2 a(String type) {
        synchronized (c_2.class) {
            return new h.a_2(new ArrayList<>(purchases.values()));
        }
    }

    /** The listings of the asked ids that the store sells. */
    public void a(m params, n listener) {
        List<l> result = new ArrayList<>();
        for (String productId : params.productIds) {
            l details = listing(productId);
            if (details != null) {
                result.add(details);
            }
        }
        handler.post(() -> listener.a(new g(g.OK), result));
    }

    /** Starts buying the listing; the outcome reaches the purchase listener. */
    public g a(Activity activity, f_2 params) {
        String productId = params.listing == null ? null : params.listing.c();
        int code;
        h bought = null;
        synchronized (c_2.class) {
            if (productId == null || listing(productId) == null) {
                code = g.ITEM_UNAVAILABLE;
            } else if (purchases.containsKey(productId)) {
                code = g.ITEM_ALREADY_OWNED;
            } else if (granted.remove(productId)) {
                code = g.OK;
                bought = new h(productId, UUID.randomUUID().toString(), h.PURCHASED);
                purchases.put(productId, bought);
            } else {
                code = g.USER_CANCELED;
            }
        }
        List<h> result = null;
        if (bought != null) {
            result = new ArrayList<>();
            result.add(bought);
        }
        final List<h> answer = result;
        final g outcome = new g(code);
        handler.post(() -> purchaseListener.b(outcome, answer));
        return new g(code == g.ITEM_UNAVAILABLE ? code : g.OK);
    }

    /** Acknowledges the purchase that holds the token. */
    public void a(com.android.billingclient.api.a_2 params, b_2 listener) {
        int code = g.ITEM_NOT_OWNED;
        synchronized (c_2.class) {
            for (h purchase : purchases.values()) {
                if (purchase.c().equals(params.token)) {
                    purchase.acknowledged = true;
                    code = g.OK;
                }
            }
        }
        final g outcome = new g(code);
        handler.post(() -> listener.a(outcome));
    }

    /** Builds the client. */
    public static class a_2 {
        private k purchaseListener;

        /** Accepts pending purchases. */
        public a_2 b() {
            return this;
        }

        public a_2 a(k purchaseListener) {
            this.purchaseListener = purchaseListener;
            return this;
        }

        public c_2 a() {
            return new c_2(purchaseListener);
        }
    }
}
