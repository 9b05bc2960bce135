/*
 * Shows details of one syllabus product, found by name in the ExamRepository singleton from a
 * string extra. loadProduct resolves the name, sets the screen title from the display name and
 * passes the product to the fragment when one is present. onCreate fetches the repository, looks
 * up any restored fragment and calls loadProduct, then on a fresh start creates the fragment with
 * the product. onNewIntent reloads the product for a relaunched instance.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.catalog2.ExamRepository;
import org.ixvatec.violinpracticepartner.fragment.ProductInfoFragment;

public class ProductInfoActivity extends BaseActivity {
    public static final String EXTRA_PRODUCT_ID = "org.ixvatec.violinpracticepartner.activity." +
            "ProductInfo.productId";

    private ProductInfoFragment productInfoFragment;
    private String productId;
    private ExamRepository examRepository;
    private Syllabus product;

    private void loadProduct() {
        if (getIntent().hasExtra(EXTRA_PRODUCT_ID)) {
            productId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
        } else {
            // A missing extra is looked up as an empty name rather than null.
            productId = "";
        }
        // The extra's value serves as the exam name in the lookup.
        product = examRepository.getExamByName(productId);
        if (product == null) {

            // On a miss the title stays unchanged and an existing fragment keeps its product. A
            // fragment created in onCreate is handed the null product.
            return;
        }
        setTitle(product.getDisplayName());
        if (productInfoFragment != null) {
            productInfoFragment.setProduct(product);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before loadProduct, which queries the repository.
        examRepository = ExamRepository.getInstance();
        setContentView(R.layout.activity_fragment_container);
        // A recreated activity hands what it reads to the fragment the system restored.
        productInfoFragment = (ProductInfoFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        loadProduct();
        if(savedInstanceState == null) {
            // First-time init; create fragment
            productInfoFragment = new ProductInfoFragment();
            productInfoFragment.setProduct(product);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, productInfoFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadProduct();
    }

}
