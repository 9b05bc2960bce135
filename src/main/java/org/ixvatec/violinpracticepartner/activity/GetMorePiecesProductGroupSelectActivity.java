/*
 * Shows the syllabus selection fragment for one product group, whose id arrives as a string extra.
 * The id goes from the intent through readProductGroupId into the fragment. This happens at
 * creation and again when onNewIntent hands a new intent to the running instance. The fragment
 * reference comes either from the container, after recreation, or from a new instance added on a
 * fresh start.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.fragment.SyllabusSelectFragment;

public class GetMorePiecesProductGroupSelectActivity extends BaseActivity {
    /**
     * This key holds the same string as
     * LegacyGetMorePiecesSyllabusSelectActivity.EXTRA_PRODUCT_GROUP_ID, so an intent built with
     * either constant delivers the id to both activities.
     */
    public static final String EXTRA_PRODUCT_GROUP_ID = "org.ixvatec.violinpracticepartner.activity." +
            "GetMorePiecesSyllabusSelectActivity.productGroupId";
    private String productGroupId = null;
    private SyllabusSelectFragment syllabusFragment;

    private void readProductGroupId() {
        // An absent extra gives null. The value is forwarded only once this instance holds the
        // fragment, created or restored.
        productGroupId = getIntent().getStringExtra(EXTRA_PRODUCT_GROUP_ID);
        if (syllabusFragment != null) {
            syllabusFragment.setProductGroupId(productGroupId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // A recreated activity hands what it reads to the fragment the system restored.
        syllabusFragment = (SyllabusSelectFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        readProductGroupId();
        if(savedInstanceState == null) {
            // First-time init; create fragment
            syllabusFragment = new SyllabusSelectFragment();
            // readProductGroupId found no fragment just above, so the new fragment is given the id
            // here, before it is attached.
            syllabusFragment.setProductGroupId(productGroupId);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, syllabusFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is replaced first so that readProductGroupId reads the new extra rather than
        // the one from launch.
        setIntent(intent);
        readProductGroupId();
    }
}
