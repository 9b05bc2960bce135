/*
 * Shows a syllabus's product details and its pieces grouped by grade, with buttons to open a
 * piece's details or to buy the bundle or a single piece. setProduct stores the syllabus and its
 * grade grouping. rebuildViews then clears and refills the two layouts found in onViewCreated: the
 * info section and the pieces section. It runs from onResume only when the shown title has
 * changed, and from every purchase update. Rows carry their Piece or Syllabus as a view tag, which
 * the two shared click listeners read to open the piece screen or to start a purchase through the
 * shared purchase manager.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.h;

import java.util.List;
import java.util.Locale;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.activity.PieceInfoActivity;
import org.ixvatec.violinpracticepartner.billing.PurchaseListener;
import org.ixvatec.violinpracticepartner.billing.PurchaseManager;
import org.ixvatec.violinpracticepartner.catalog.CatalogEntry;
import org.ixvatec.violinpracticepartner.catalog.ItemIndex;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog.PieceGroup;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.catalog2.ProductRepository;

public class ProductInfoFragment extends Fragment implements PurchaseListener {

    /**
     * Consulted per piece row to decide whether a single-piece buy button is offered.
     */
    private ProductRepository entitlements = ProductRepository.getInstance();
    private Syllabus product;
    private List<ItemIndex> grades;

    private LinearLayout infoLayout;
    private LinearLayout piecesLayout;
    private View.OnClickListener pieceClickListener;
    private View.OnClickListener buyClickListener;

    /**
     * Title of the syllabus last rendered, or null before the first render or when no product was
     * set.
     */
    private String lastProductKey;

    /**
     * Both layouts are emptied before refilling, so repeated rebuilds after purchases or resumes
     * never stack duplicate rows. The product section goes first, then the pieces heading and
     * intro text, then one section per grade.
     */
    private void rebuildViews(){
        infoLayout.removeAllViews();
        addProductSection(product, infoLayout);

        piecesLayout.removeAllViews();
        addSectionHeader(getString(R.string.included_pieces_uc), piecesLayout);
        addSimpleText(getString(R.string.included_pieces_info), piecesLayout);

        // Without a grouping, only the pieces heading and intro text remain.
        if (grades == null){return;}
        for (int i = 0; i < grades.size(); i++){
            addGradeSection(grades.get(i), piecesLayout);
        }
    }

    // Rebuilds the views only when a different product is shown.
    private void refreshIfChanged() {
        String currentProductKey = lastProductKey;
        String newProductKey = product != null ? product.getTitle() : null;
        // A null previous key always rebuilds, so with no product set the views are rebuilt on
        // every resume. Example: "Grade 1" shown, resumed again with "Grade 1" set, so this
        // returns and the existing rows stay.
        if (currentProductKey != null && currentProductKey.equals(newProductKey)) { return; }
        rebuildViews();
        // Recorded only after a successful rebuild, so the next resume compares against what is
        // actually on screen.
        lastProductKey = product != null ? product.getTitle() : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIfChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        PurchaseManager.getInstance().removePurchaseListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_info, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and removed in onDetach(), so purchase updates can arrive before the views
        // exist.
        PurchaseManager.getInstance().addPurchaseListener(this);
    }

    private void addSimpleText(String simpleText, ViewGroup parent){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View child = inflater.inflate(R.layout.simple_text, parent, false);
        TextView view = child.findViewById(R.id.simpleText);
        view.setText(simpleText);
        parent.addView(child);
    }

    private void addTitleText(String titleText, ViewGroup parent){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View child = inflater.inflate(R.layout.title_text, parent, false);
        TextView view = child.findViewById(R.id.titleText);
        view.setText(titleText);
        parent.addView(child);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        infoLayout = view.findViewById(R.id.productInfoList);
        piecesLayout = view.findViewById(R.id.productPiecesList);

        // Shared by the title text and the info icon of every row; both carry the same Piece tag.
        pieceClickListener = v -> {
            if (v.getTag() == null){return;}
            // Only tags whose class is exactly Piece open details, so a subclass or a Syllabus tag
            // is ignored here.
            if (v.getTag().getClass() != Piece.class){return;}

            Piece tappedPiece = (Piece) v.getTag();
            openPieceInfo(tappedPiece);
        };

        // Shared by the bundle button, which is tagged with the Syllabus, and the per-piece
        // buttons, which are tagged with the Piece.
        buyClickListener = v -> {
            if (v.getTag()==null) return;
            Class<?> type = v.getTag().getClass();
            if (type.isAssignableFrom(CatalogEntry.class)) return;
            startPurchase((CatalogEntry) v.getTag());
        };

    }

    @Override
    public void onPurchasesUpdated(List<h> purchases) {
        if (isDetached()){return;}
        rebuildViews();
    }

    /**
     * Expects a non-null syllabus, since its pieces are grouped at once. Views are not touched
     * here; the next onResume renders them if the title differs from the last one shown.
     */
    public void setProduct(Syllabus productToLoad) {
        product = productToLoad;
        grades = PieceRepository.getInstance().groupPiecesByGrade(product.getPieces());
    }

    /**
     * The section header is always added, even for a null syllabus, so the info area is never
     * blank.
     */
    private void addProductSection(Syllabus syllabus, ViewGroup parent){
        addSectionHeader(getString(R.string.product_info_uc), parent);
        if (syllabus == null) return;
        addTitleText(syllabus.getDisplayName(), parent);
        if (syllabus.getProductTitle()!=null && !"".equals(syllabus.getProductTitle())) {
            addSimpleText(syllabus.getProductTitle(), parent);
        }
        // Without a product name there is nothing to sell, so no bundle button follows. An already
        // purchased syllabus also gets none.
        if (syllabus.getProductName()==null || "".equals(syllabus.getProductName())) return;
        if (!syllabus.isPurchased()){
            addBuyButton(getString(R.string.buy_bundle, syllabus.getProductName()), syllabus, parent);
        }
    }

    private void addGradeSection(ItemIndex grade, ViewGroup parent){
        LinearLayout section = new LinearLayout(getActivity());
        section.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < grade.getGroups().size(); i++) {
            PieceGroup pieceList = grade.getGroups().get(i);
            addPieceListSection(grade, pieceList, section);
        }
        parent.addView(section, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addPieceListSection(ItemIndex grade, PieceGroup pieceList, ViewGroup parent){

        LinearLayout section = new LinearLayout(getActivity());
        section.setOrientation(LinearLayout.VERTICAL);
        String header;
        // More than one grade needs the grade key in every list header to tell the lists apart.
        // Example: grades of size 2, key "3" and list "A" give the grade_list_header text with "3"
        // and "A". An unnamed list falls back to the "other" header in either branch.
        if (grades!=null && grades.size() > 1){
            if (pieceList.getName() == null || pieceList.getName().equals("")){
                header = getString(R.string.grade_list_other_header, grade.getKey());
            } else {
                header = getString(R.string.grade_list_header, grade.getKey(), pieceList.getName());
            }

        } else {
            if (pieceList.getName() == null || pieceList.getName().equals("")){
                header = getString(R.string.list_other_header);
            } else {
                header = getString(R.string.list_header, pieceList.getName());
            }

        }
        addSectionHeader(header, section);
        for (int i = 0; i < pieceList.getPieces().size(); i++) {
            Piece piece = pieceList.getPieces().get(i);
            addPieceRow(piece, section);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // The spacing dimension is converted to whole pixels and placed below each list so
        // consecutive lists stay visually separate.
        lp.bottomMargin = (int)getResources().getDimension(R.dimen.base_spacing);

        parent.addView(section, lp);
    }

    private void addPieceRow(Piece piece, ViewGroup parent){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        RelativeLayout contentLayout = (RelativeLayout) inflater.inflate(R.layout.large_button_with_info_and_buy, parent, false);

        TextView mainText = contentLayout.findViewById(R.id.mainText);
        // A non-empty piece number is prefixed through the title format; otherwise only the
        // display name shows.
        if (piece.getNumber() != null&& !"".equals(piece.getNumber())){
            mainText.setText(getString(R.string.piece_title_format, piece.getNumber(), piece.getDisplayName()));
        } else {
            mainText.setText(piece.getDisplayName());
        }
        mainText.setOnClickListener(pieceClickListener);
        mainText.setTag(piece);

        ImageView infoButton = contentLayout.findViewById(R.id.infoButton);
        infoButton.setOnClickListener(pieceClickListener);
        infoButton.setTag(piece);

        Button buyButton = contentLayout.findViewById(R.id.buyButton);
        // A piece can be bought only if it is purchasable, not yet owned and available from the
        // repository. Failing any of these hides the button completely with GONE, so it takes no
        // space in the row.
        if (piece.isPurchasable() && !piece.isOwned() && entitlements.isAvailable(piece)) {
            buyButton.setOnClickListener(buyClickListener);
            buyButton.setTag(piece);
            buyButton.setText(piece.getProductName());
        } else {
            buyButton.setVisibility(View.GONE);
        }

        parent.addView(contentLayout);
    }

    private void addSectionHeader(String headerText, ViewGroup parent){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View headerView = inflater.inflate(R.layout.section_header, parent, false);
        TextView sectionHeader = headerView.findViewById(R.id.sectionHeaderText);
        // Headers are upper-cased in the device's default locale, whatever case the source string
        // uses.
        sectionHeader.setText(headerText.toUpperCase(Locale.getDefault()));
        parent.addView(headerView);
    }

    private void addBuyButton(String title, Syllabus product, ViewGroup parent){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View headerView = inflater.inflate(R.layout.buy_button, parent, false);

        Button buyButton = headerView.findViewById(R.id.buyButton);
        buyButton.setText(title);
        buyButton.setTag(product);
        buyButton.setOnClickListener(buyClickListener);

        parent.addView(headerView);
    }

    private void openPieceInfo(Piece piece) {
        Intent intent = new Intent(getActivity(), PieceInfoActivity.class);
        // The piece screen receives the track id under this key, not the Piece object itself.
        intent.putExtra("org.ixvatec.violinpracticepartner.activity.PieceInfo.pieceId", piece.getTrackId());
        startActivity(intent);
    }

    private void startPurchase(CatalogEntry item) {
        // Nothing is started for a missing item. Otherwise the current activity is passed to the
        // purchase manager, which runs the purchase and later reports through onPurchasesUpdated.
        if (item == null) return;
        PurchaseManager.getInstance().purchase(getActivity(), item);
    }

}
