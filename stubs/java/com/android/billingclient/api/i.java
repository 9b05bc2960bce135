// Stand-in for the store's billing library (not served by any registry here), written from the
// app's calls, under the names the app calls it by.
package com.android.billingclient.api;

/** A record of the purchase history. */
public class i {
    private final String productId;
    private final String token;

    i(String productId, String token) {
        this.productId = productId;
        this.token = token;
    }
}
