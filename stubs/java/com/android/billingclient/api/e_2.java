// Stand-in for the store's billing library (not served by any registry here), written from the
// app's calls, under the names the app calls it by.
package com.android.billingclient.api;

/** Told when the connection to the store is ready (b) or lost (a). */
public interface e_2 {
    void b(g result);

    void a();
}
