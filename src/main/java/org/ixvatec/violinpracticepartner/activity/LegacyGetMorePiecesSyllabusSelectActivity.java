/*
 * Shows the syllabus-by-product fragment for one product group, whose id comes from a string
 * extra. readProductGroupId keeps the id field and the fragment in step. onCreate calls it after
 * looking up any restored fragment, and onNewIntent calls it after a new intent is delivered. On a
 * fresh start a new fragment is created, given the id and then added to the container.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.fragment.SyllabusByProductFragment;

public class LegacyGetMorePiecesSyllabusSelectActivity extends BaseActivity {
    /**
     * Same key string as GetMorePiecesProductGroupSelectActivity.EXTRA_PRODUCT_GROUP_ID, so either
     * constant works for launching this screen.
     */
    public static final String EXTRA_PRODUCT_GROUP_ID = "org.ixvatec.violinpracticepartner.activity." +
            "GetMorePiecesSyllabusSelectActivity.productGroupId";
    private String productGroupId = null;
    private SyllabusByProductFragment syllabusByProductFragment;

    /**
     * Rereads the id on every call, and an absent extra gives null. The fragment is updated only
     * once this instance holds it.
     */
    private void readProductGroupId() {
        productGroupId = getIntent().getStringExtra(EXTRA_PRODUCT_GROUP_ID);
        if (syllabusByProductFragment != null) {
            syllabusByProductFragment.setProductGroupId(productGroupId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // A recreated activity hands what it reads to the fragment the system restored.
        syllabusByProductFragment = (SyllabusByProductFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        readProductGroupId();
        if(savedInstanceState == null) {
            // First-time init; create fragment
            syllabusByProductFragment = new SyllabusByProductFragment();
            // The id is set before the fragment is added, because readProductGroupId ran while no
            // fragment existed yet.
            syllabusByProductFragment.setProductGroupId(productGroupId);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, syllabusByProductFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first, since readProductGroupId reads the id through getIntent().
        setIntent(intent);
        readProductGroupId();
    }
}
