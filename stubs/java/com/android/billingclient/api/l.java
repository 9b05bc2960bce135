// Stand-in for the store's billing library (not served by any registry here), written from the
// app's calls, under the names the app calls it by.
package com.android.billingclient.api;

/** A store listing of one product. */
public class l {
    private final String productId;
    private final String title;
    private final String name;
    private final String description;

    l(String productId, String title, String name, String description) {
        this.productId = productId;
        this.title = title;
        this.name = name;
        this.description = description;
    }

    /** The listing's text. */
    public String a() {
        return description;
    }

    /** The product's short name. */
    public String b() {
        return name;
    }

    /** The product id. */
    public String c() {
        return productId;
    }

    /** The title, followed by the app's name. */
    public String d() {
        return title;
    }
}
