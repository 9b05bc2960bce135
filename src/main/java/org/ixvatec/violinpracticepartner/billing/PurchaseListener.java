/*
 * Callback contract that receives a list of h objects after purchases change.
 */
package org.ixvatec.violinpracticepartner.billing;

import com.android.billingclient.api.h;

import java.util.List;

public interface PurchaseListener {
    public void onPurchasesUpdated(List<h> purchases);
}
