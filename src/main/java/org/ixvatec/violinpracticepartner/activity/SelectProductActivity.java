/*
 * Lets the user pick among the purchased syllabi of one product group and opens the piece list for
 * that choice. The group id arrives under PiecesByProductGroupActivity's key and goes out again
 * under the same key. onCreate gets the fragment, either new or restored, and then on every
 * creation registers this activity as its listener and asks it to load the group's syllabi.
 * onNewIntent reloads the fragment with the group id from the new intent.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.fragment.PurchasedSyllabusSelectFragment;

public class SelectProductActivity extends BaseActivity implements PurchasedSyllabusSelectFragment.SyllabusSelectListener {
    private String productGroupId;
    private PurchasedSyllabusSelectFragment syllabusSelectFragment;

    /**
     * A null product is allowed: then only the group id is sent, and the piece list opens without
     * a product filter.
     */
    @Override
    public void onProductSelected(Syllabus product) {
        Intent intent = new Intent(this, PiecesByProductGroupActivity.class);
        intent.putExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID, productGroupId);
        if (product != null) {
            // The label is sent as the product id, and the piece list looks it up in
            // ProductRepository.
            intent.putExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT, product.getLabel());
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // A missing group id becomes an empty string rather than null.
        productGroupId = getIntent().hasExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID) ?
                getIntent().getStringExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID) : "";
        if(savedInstanceState == null) {
            // First-time init; create fragment
            syllabusSelectFragment = new PurchasedSyllabusSelectFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, syllabusSelectFragment);
            fragmentTransaction.commit();
        } else {
            // Recreated: the restored fragment is set up below like a new one.
            syllabusSelectFragment = (PurchasedSyllabusSelectFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        // These run after both branches, so a restored fragment, which is a new object, is also
        // given this listener and the current group.
        syllabusSelectFragment.setListener(this);
        syllabusSelectFragment.loadSyllabus(productGroupId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Read straight from the new intent, with the same empty-string default as in onCreate.
        productGroupId = intent.hasExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID) ?
                intent.getStringExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID) : "";
        // Relies on syllabusSelectFragment having been created or restored in onCreate.
        syllabusSelectFragment.loadSyllabus(productGroupId);
    }
}
