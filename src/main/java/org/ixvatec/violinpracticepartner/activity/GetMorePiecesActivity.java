/*
 * Hosts the product group list in the shared fragment container and, each time the screen comes to
 * the foreground, reminds the user of an unfinished purchase. The list fragment is added only on a
 * fresh start, because after recreation the fragment manager restores the one already there.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.billing.PurchaseManager;
import org.ixvatec.violinpracticepartner.fragment.ProductGroupListFragment;

public class GetMorePiecesActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if(savedInstanceState == null) {
            // First-time init; create fragment
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, new ProductGroupListFragment());
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PurchaseManager purchaseManager = PurchaseManager.getInstance();
        // This check runs in onResume rather than onCreate, so the message reappears on every
        // return to this screen while PurchaseManager still reports a purchase in progress.
        if (purchaseManager.isPurchaseInProgress()) {
            showMessage(getString(R.string.pending_purchases));
        }
    }
}
