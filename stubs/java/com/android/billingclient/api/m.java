// Stand-in for the store's billing library (not served by any registry here), written from the
// app's calls, under the names the app calls it by.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** What a listing query asks for: the product type and ids. */
public class m {
    final String type;
    final List<String> productIds;

    private m(String type, List<String> productIds) {
        this.type = type;
        this.productIds = productIds;
    }

    public static a_2 d() {
        return new a_2();
    }

    public static class a_2 {
        private String type;
        private List<String> productIds = new ArrayList<>();

        public a_2 a(String type) {
            this.type = type;
            return this;
        }

        public a_2 a(List<String> productIds) {
            this.productIds = new ArrayList<>(productIds);
            return this;
        }

        public m a() {
            return new m(type, productIds);
        }
    }
}
