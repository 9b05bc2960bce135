/*
 * Lets the user choose a syllabus option or a product for one product group, and opens the piece
 * list narrowed by that choice. The group id comes from PiecesByProductGroupActivity's extra key.
 * Each of the two listener callbacks starts that activity with the group id plus either
 * EXTRA_SYLLABUS or EXTRA_PRODUCT. onCreate obtains the fragment, new or restored, and then on
 * every creation registers both listeners and loads the group's syllabi.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.fragment.SelectSyllabusFragment;

public class SelectSyllabusActivity extends BaseActivity implements SelectSyllabusFragment.OptionSelectionListener, SelectSyllabusFragment.PieceSelectionListener {
    private String productGroupId;
    private SelectSyllabusFragment syllabusFragment;

    @Override
    public void onOptionSelected(String syllabus) {
        Intent intent = new Intent(this, PiecesByProductGroupActivity.class);
        intent.putExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID, productGroupId);
        intent.putExtra(PiecesByProductGroupActivity.EXTRA_SYLLABUS, syllabus);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // A missing group id is replaced by an empty string.
        productGroupId = getIntent().hasExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID) ?
                getIntent().getStringExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID) : "";
        if(savedInstanceState == null) {
            // First-time init; create fragment
            syllabusFragment = new SelectSyllabusFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, syllabusFragment);
            fragmentTransaction.commit();
        } else {
            // Recreated: the restored fragment is set up below like a new one.
            syllabusFragment = (SelectSyllabusFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        // A restored fragment is a new object, so both listeners and the syllabus load are set
        // again on every creation, not only the first.
        syllabusFragment.setOptionListener(this);
        syllabusFragment.setPieceListener(this);
        syllabusFragment.loadSyllabus(productGroupId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The new intent's group id replaces the old one, which onOptionSelected and
        // onPieceSelected then forward.
        productGroupId = intent.hasExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID) ?
                intent.getStringExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID) : "";
        // Uses the fragment created or restored in onCreate.
        syllabusFragment.loadSyllabus(productGroupId);
    }

    @Override
    public void onPieceSelected(Syllabus product) {
        Intent intent = new Intent(this, PiecesByProductGroupActivity.class);
        intent.putExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID, productGroupId);
        intent.putExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT, product.getLabel());
        startActivity(intent);
    }

}
