/*
 * Shows every grade from GradeRepository as a headed section of syllabus buttons with dividers
 * between them, and opens the product info screen for the syllabus tapped. onViewCreated binds the
 * container and creates the shared click listener. onStart then requests product details when no
 * exams are loaded, reloads the grades and rebuilds the list, so the view is refreshed on each
 * start. Each button's tag holds its Syllabus, which the listener reads to choose the product.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Locale;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.activity.ProductInfoActivity;
import org.ixvatec.violinpracticepartner.billing.PurchaseManager;
import org.ixvatec.violinpracticepartner.catalog.ProductGroup;
import org.ixvatec.violinpracticepartner.catalog.CatalogEntry;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.catalog2.ExamRepository;
import org.ixvatec.violinpracticepartner.catalog2.GradeRepository;

public class ProductGroupListFragment extends Fragment {
    private LinearLayout container;
    private GradeRepository catalog;
    private View.OnClickListener productClickListener;
    private List<ProductGroup> productGroups;


    public ProductGroupListFragment() {
        // Required empty public constructor
        catalog = GradeRepository.getInstance();
    }

    /**
     * The container is cleared so each start rebuilds the list rather than appending to it. A
     * group with no visible items gets no section, but the separator test uses only the index: for
     * groups A, empty B and C, the output is A, separator, separator, C.
     */
    private void showProductGroups (List<ProductGroup> productGroups) {
        container.removeAllViews();
        for (int i = 0; i < productGroups.size(); i++) {
            ProductGroup productGroup = productGroups.get(i);
            if (productGroup.getVisibleItems().size() > 0) {
                addProductGroup(productGroup, container);
            }
            if (i != (productGroups.size() - 1)) {
                addSeparator(container);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (ExamRepository.getInstance().getAvailableExams().size() == 0) {
            PurchaseManager.getInstance().queryProductDetails();
        }

        productGroups = catalog.getGrades();
        showProductGroups(productGroups);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.get_more_pieces, container, false );
        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        container = v.findViewById(R.id.productGroupsList);
        // Acts only on tags whose runtime class is exactly Syllabus, the type that
        // addProductButton stores.
        productClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag().getClass() == Syllabus.class) {
                    openProductInfo((Syllabus) view.getTag());
                }
            }
        };
    }


    /**
     * Entries that are not Syllabus are skipped, but the margin test counts positions in the full
     * visible list. So if the final entry is not a Syllabus, the last button shown still gets a
     * bottom margin. The header is added to container before subList, which places it above its
     * buttons.
     */
    private void addProductGroup(ProductGroup productGroup, LinearLayout container) {
        LinearLayout subList = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.sub_list, container, false);
        addSectionHeader(productGroup.getTitle(), container);
        List<CatalogEntry> entries = productGroup.getVisibleItems();
        for (int i = 0; i < entries.size(); i++) {
            if(Syllabus.class.isAssignableFrom(entries.get(i).getClass())) {
                Syllabus entry = (Syllabus) entries.get(i);
                addProductButton(entry, subList, i != (entries.size() - 1));
            }
        }
        container.addView(subList);
    }

    private void addSectionHeader(@NonNull String text, @NonNull ViewGroup container) {
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.section_header, container, false);
        ((TextView) header.findViewById(R.id.sectionHeaderText)).setText(text.toUpperCase(Locale.getDefault()));
        container.addView(header);
    }

    /**
     * Separators come from their own layout and go straight into the outer container, between
     * groups.
     */
    private void addSeparator(@NonNull LinearLayout container) {
        container.addView(LayoutInflater.from(getActivity()).inflate(R.layout.separator, container, false));
    }

    private void addProductButton(@NonNull Syllabus product, @NonNull LinearLayout container, boolean addMargin) {
        // Inflating against container with attachToRoot false gives the button LinearLayout
        // params, which the margin code below casts to.
        Button productBtn = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.large_arrow_button_smaller_font, container, false);
        productBtn.setText(product.getDisplayName());
        productBtn.setTag(product);
        productBtn.setOnClickListener(productClickListener);

        container.addView(productBtn);
        if (addMargin) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) productBtn.getLayoutParams();
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.
                    list_margin);
        }
    }

    /**
     * The productId extra carries the syllabus title, so the product is named to
     * ProductInfoActivity by its title.
     */
    private void openProductInfo(@NonNull Syllabus product) {
        if (product == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), ProductInfoActivity.class);
        intent.putExtra("org.ixvatec.violinpracticepartner.activity.ProductInfo.productId", product.getTitle());
        startActivity(intent);
    }
}
