// Stand-in for the store's billing library (not served by any registry here), written from the
// app's calls, under the names the app calls it by.
package com.android.billingclient.api;

/** What an acknowledgement names: the purchase token. */
public class a_2 {
    final String token;

    private a_2(String token) {
        this.token = token;
    }

    public static a_3 b() {
        return new a_3();
    }

    public static class a_3 {
        private String token;

        public a_3 a(String token) {
            this.token = token;
            return this;
        }

        public a_2 a() {
            return new a_2(token);
        }
    }
}
