/*
 * Lists the catalog entries of one grade that match a filter, each with an info button and a buy
 * button that is hidden once the entry is purchased. setFilter must set the grade id and filter
 * key before onStart. onStart looks up the grade and, when exactly one syllabus matches, opens its
 * product info and finishes the activity. It also asks PurchaseManager for product details when no
 * exams are loaded yet, and then builds the list. The fragment listens for purchases from onAttach
 * to onDetach, and each update rebuilds the list so the buy buttons reflect the new state.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.content.Context;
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
import org.ixvatec.violinpracticepartner.billing.PurchaseListener;
import org.ixvatec.violinpracticepartner.billing.PurchaseManager;
import org.ixvatec.violinpracticepartner.catalog.ProductGroup;
import org.ixvatec.violinpracticepartner.catalog.CatalogEntry;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.catalog2.ExamRepository;
import org.ixvatec.violinpracticepartner.catalog2.GradeRepository;

public class ProductCatalogFragment extends Fragment implements PurchaseListener {
    private LinearLayout container;
    private GradeRepository catalog;
    private View.OnClickListener buyListener;
    private View.OnClickListener infoListener;
    private ProductGroup productGroup;
    /**
     * Both filter fields stay null until setFilter; onStart passes syllabusName to getGradeById
     * and filterKey to the matching queries.
     */
    private String filterKey = null;
    private String syllabusName = null;

    @Override
    public void onDetach() {
        super.onDetach();
        PurchaseManager.getInstance().removePurchaseListener(this);
    }

    public ProductCatalogFragment() {
        // Required empty public constructor
        catalog = GradeRepository.getInstance();
    }

    /**
     * Needs container from onViewCreated. Removing all views first stops the repeated calls, from
     * onStart and from each purchase update, from stacking copies of the list.
     */
    private void refreshList() {
        container.removeAllViews();
        addProductGroup(productGroup, container);
    }


    @Override
    public void onStart() {
        super.onStart();
        productGroup = catalog.getGradeById(syllabusName);

        List<Syllabus> items = productGroup.getSyllabiMatching(filterKey);
        // With a single match, the user is sent to that syllabus's info and the host activity is
        // finished; the method then carries on and still builds the list.
        if (items.size() == 1) {
            openProductInfo(items.get(0));
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        // Product details are requested only while ExamRepository reports no available exams.
        if (ExamRepository.getInstance().getAvailableExams().size() == 0) {
            PurchaseManager.getInstance().queryProductDetails();
        }
        refreshList();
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
        // Both listeners act only when the view's tag has exactly the runtime class Syllabus; tags
        // of any other class, subclasses included, are ignored.
        buyListener = view -> {
            if (view.getTag().getClass() == Syllabus.class) {
                buyProduct((Syllabus) view.getTag());
            }
        };
        infoListener = view -> {
            if (view.getTag().getClass() == Syllabus.class) {
                openProductInfo((Syllabus) view.getTag());
            }
        };
    }

    private void openProductInfo(Syllabus product) {
        if (product == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), ProductInfoActivity.class);
        intent.putExtra("org.ixvatec.violinpracticepartner.activity.ProductInfo.productId", product.getTitle());
        startActivity(intent);
    }

    public void setFilter(@NonNull String syllabusName, @NonNull String filterKey) {
        this.syllabusName = syllabusName;
        this.filterKey = filterKey;
    }


    /**
     * The purchases themselves are not inspected; any update just redraws every entry, so
     * isPurchased is read again.
     */
    @Override
    public void onPurchasesUpdated(List<com.android.billingclient.api.h> purchases) {
        refreshList();
    }

    /**
     * The header goes straight into container while the buttons go into subList, which is added
     * last so the header sits above its entries. Every entry except the last gets a bottom margin:
     * with 3 entries, the first two are spaced and the last sits flush.
     */
    private void addProductGroup(ProductGroup productGroup, LinearLayout container) {
        LinearLayout subList = (LinearLayout) getLayoutInflater().inflate(R.layout.sub_list, container, false);
        addSectionHeader(productGroup.getTitle(), container);
        List<CatalogEntry> entries = productGroup.getItemsMatching(filterKey);
        for (int i = 0; i < entries.size(); i++) {
            CatalogEntry entry = (CatalogEntry) entries.get(i);
            addProductButton(entry, subList, i != (entries.size() - 1));
        }
        container.addView(subList);
    }


    private void addSectionHeader(@NonNull String text, @NonNull ViewGroup container) {
        View header = getLayoutInflater().inflate(R.layout.section_header, container, false);
        ((TextView) header.findViewById(R.id.sectionHeaderText)).setText(text.toUpperCase(Locale.getDefault()));
        container.addView(header);
    }

    /**
     * Both buttons carry the entry as their tag, so the shared click listeners can tell which item
     * was tapped. The buy button is taken out of the layout with GONE for purchased entries.
     */
    private void addProductButton(@NonNull CatalogEntry entry, @NonNull LinearLayout container, boolean addMargin) {
        ViewGroup buttonWithBuy = (ViewGroup) getLayoutInflater().inflate(R.layout.large_button_with_buy, container, false);

        Button productBtn = buttonWithBuy.findViewById(R.id.mainButton);
        productBtn.setText(entry.getDisplayName());
        productBtn.setTag(entry);
        productBtn.setOnClickListener(infoListener);

        Button buyButton = buttonWithBuy.findViewById(R.id.buyButton);
        buyButton.setTag(entry);
        buyButton.setOnClickListener(buyListener);
        if (entry.isPurchased()) {
            buyButton.setVisibility(View.GONE);
        }
        else {
            buyButton.setVisibility(View.VISIBLE);
        }

        container.addView(buttonWithBuy);
        if (addMargin) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonWithBuy.getLayoutParams();
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.
                    list_margin);
        }
    }

    private void buyProduct(@NonNull Syllabus syllabus) {
        if (syllabus == null) {
            return;
        }

        PurchaseManager.getInstance().purchase(getActivity(), syllabus);
    }

    /**
     * Registration here pairs with removal in onDetach, so purchase updates reach the fragment
     * only while it is attached.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        PurchaseManager.getInstance().addPurchaseListener(this);
    }
}
