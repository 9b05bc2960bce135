/*
 * Callback contract that receives the refreshed list of l objects.
 */
package org.ixvatec.violinpracticepartner.billing;

import com.android.billingclient.api.l;

import java.util.List;

public interface ProductDetailsListener {
    public void onProductDetailsUpdated(List<l> productDetails);
}
