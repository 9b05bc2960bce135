// Stand-in for the store's billing library (not served by any registry here), written from the
// app's calls, under the names the app calls it by.
package com.android.billingclient.api;

/** Answers an acknowledgement. */
public interface b_2 {
    void a(g result);
}
