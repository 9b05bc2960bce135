// Stand-in for the store's billing library (not served by any registry here), written from the
// app's calls, under the names the app calls it by.
package com.android.billingclient.api;

import java.util.List;

/** A purchase the store keeps. */
public class h {
    public static final int PURCHASED = 1;

    private final String productId;
    private final String token;
    private final int state;
    boolean acknowledged;

    h(String productId, String token, int state) {
        this.productId = productId;
        this.token = token;
        this.state = state;
    }

    /** The purchase state; 1 is purchased. */
    public int b() {
        return state;
    }

    /** The purchase token. */
    public String c() {
        return token;
    }

    /** The product id. */
    public String e() {
        return productId;
    }

    /** Whether the purchase was acknowledged. */
    public boolean f() {
        return acknowledged;
    }

    /** The answer to a query of current purchases. */
    public static class a_2 {
        private final List<h> purchases;

        a_2(List<h> purchases) {
            this.purchases = purchases;
        }

        public List<h> a() {
            return purchases;
        }
    }
}
