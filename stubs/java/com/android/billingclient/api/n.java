// Stand-in for the store's billing library (not served by any registry here), written from the
// app's calls, under the names the app calls it by.
package com.android.billingclient.api;

import java.util.List;

/** Answers a query of store listings. */
public interface n {
    void a(g result, List<l> listings);
}
