// Stand-in for the store's billing library (not served by any registry here), written from the
// app's calls, under the names the app calls it by.
package com.android.billingclient.api;

import java.util.List;

/** Told the outcome of a purchase flow. */
public interface k {
    void b(g result, List<h> purchases);
}
