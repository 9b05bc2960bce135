// Stand-in for the store's billing library (not served by any registry here), written from the
// app's calls, under the names the app calls it by.
package com.android.billingclient.api;

/** What a purchase flow buys: one listing. */
public class f_2 {
    final l listing;

    private f_2(l listing) {
        this.listing = listing;
    }

    public static a_2 j() {
        return new a_2();
    }

    public static class a_2 {
        private l listing;

        public a_2 a(l listing) {
            this.listing = listing;
            return this;
        }

        public f_2 a() {
            return new f_2(listing);
        }
    }
}
