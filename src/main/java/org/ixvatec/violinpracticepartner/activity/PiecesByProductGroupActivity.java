/*
 * Lists the pieces of one product group, optionally narrowed by a syllabus string or a product.
 * readExtras resolves the group id through GradeRepository and the product id through
 * ProductRepository, titles the screen after the group, and passes the group, syllabus and product
 * to the fragment's load. onCreate fetches both repositories before the first readExtras call, and
 * onNewIntent repeats that call for a relaunched instance.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.catalog.ProductGroup;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.catalog2.GradeRepository;
import org.ixvatec.violinpracticepartner.catalog2.ProductRepository;
import org.ixvatec.violinpracticepartner.fragment.PiecesByProductGroupFragment;

public class PiecesByProductGroupActivity extends BaseActivity {
    public static final String EXTRA_PRODUCT_GROUP_ID = "org.ixvatec.violinpracticepartner.activity." +
            "PiecesByProductGroup.productGroupId";
    public static final String EXTRA_SYLLABUS = "org.ixvatec.violinpracticepartner.activity." +
            "PiecesByProductGroup.syllabus";
    public static final String EXTRA_PRODUCT = "org.ixvatec.violinpracticepartner.activity." +
            "PiecesByProductGroup.product";
    private ProductGroup productGroup;
    private String productGroupId;
    private String syllabus;
    private PiecesByProductGroupFragment piecesFragment;

    private GradeRepository gradeRepository;

    private ProductRepository productRepository;

    private Syllabus product;

    private void readExtras() {
        if (getIntent().hasExtra(EXTRA_PRODUCT_GROUP_ID)) {
            productGroupId = getIntent().getStringExtra(EXTRA_PRODUCT_GROUP_ID);
        } else {
            // A missing group id is looked up as an empty id instead of null.
            productGroupId = "";
        }
        productGroup = gradeRepository.getGradeById(productGroupId);
        if (productGroup == null) {

            // If the group is unknown, the syllabus, product and title stay as they were and an
            // existing fragment is not reloaded. On a fresh start the new fragment below is loaded
            // with a null group and still-null syllabus and product.
            return;
        }

        if (getIntent().hasExtra(EXTRA_SYLLABUS)) {
            syllabus = getIntent().getStringExtra(EXTRA_SYLLABUS);
        } else {
            // Each call resets the syllabus to null when the extra is absent, so a relaunch
            // without it drops the earlier syllabus filter.
            syllabus = null;
        }

        if (getIntent().hasExtra(EXTRA_PRODUCT)) {
            // SelectProductActivity and SelectSyllabusActivity put a Syllabus label under this
            // key. The label is used as the product id, and the result is cast to Syllabus.
            product = (Syllabus) productRepository.findProductById(getIntent().getStringExtra(EXTRA_PRODUCT));
        } else {
            product = null;
        }

        // The title comes from the group and is set only after the group lookup has succeeded.
        setTitle(productGroup.getTitle());

        if (piecesFragment != null) {
            piecesFragment.load(productGroup, syllabus, product);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both repositories must exist before readExtras, which queries them at once.
        gradeRepository = GradeRepository.getInstance();
        productRepository = ProductRepository.getInstance();
        setContentView(R.layout.activity_fragment_container);
        // A recreated activity hands what it reads to the fragment the system restored.
        piecesFragment = (PiecesByProductGroupFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        readExtras();
        if(savedInstanceState == null) {
            // First-time init; create fragment
            piecesFragment = new PiecesByProductGroupFragment();
            piecesFragment.load(productGroup, syllabus, product);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, piecesFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readExtras();
    }
}
