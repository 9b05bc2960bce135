/*
 * Shows the product catalog filtered by a product group id and a syllabus, both taken from string
 * extras of the launching intent. readExtras keeps the two fields and the fragment's filter in
 * step. onCreate and onNewIntent both call it, so a relaunch of the running instance refilters the
 * same fragment instead of adding another. On a fresh start the filter is set on the new fragment
 * before the fragment is added to the container.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.fragment.ProductCatalogFragment;

public class GetMorePiecesBySyllabusAndProductGroupActivity extends BaseActivity {
    /**
     * Callers put the product group id and the syllabus under these keys. Either extra may be left
     * out, and a missing one gives a null filter value.
     */
    public static final String EXTRA_PRODUCT_GROUP = "org.ixvatec.violinpracticepartner.activity." +
            "GetMorePiecesBySyllabusAndProductGroupActivity.productGroup";
    public static final String EXTRA_SYLLABUS = "org.ixvatec.violinpracticepartner.activity." +
            "GetMorePiecesBySyllabusAndProductGroupActivity.syllabus";
    /**
     * Holds the last values readExtras took from the intent, and null when the extra was absent.
     * onCreate needs them to set up a newly created fragment.
     */
    private String productGroupId = null;
    private String syllabus = null;
    private ProductCatalogFragment catalogFragment;

    /**
     * Rereads both extras from the current intent, and an absent extra becomes null. The filter is
     * forwarded only once this instance holds the fragment, created or restored.
     */
    private void readExtras() {
        productGroupId = getIntent().hasExtra(EXTRA_PRODUCT_GROUP) ?
                getIntent().getStringExtra(EXTRA_PRODUCT_GROUP) : null;
        syllabus = getIntent().hasExtra(EXTRA_SYLLABUS) ?
                getIntent().getStringExtra(EXTRA_SYLLABUS) : null;
        if (catalogFragment != null) {
            catalogFragment.setFilter(productGroupId, syllabus);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // A recreated activity hands what it reads to the fragment the system restored.
        catalogFragment = (ProductCatalogFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // On a fresh start the lookup above finds no fragment, so this call only fills the fields,
        // and the new fragment below receives them through setFilter.
        readExtras();
        if(savedInstanceState == null) {
            // First-time init; create fragment
            catalogFragment = new ProductCatalogFragment();
            catalogFragment.setFilter(productGroupId, syllabus);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, catalogFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent has to come before readExtras, because readExtras reads getIntent() and would
        // otherwise see the old extras.
        setIntent(intent);
        readExtras();
    }
}
