/*
 * Shows a product group's pieces as sections, one per PieceGroup, each with a header and a row per
 * piece. Tapping a row plays the piece, and its info icon opens the piece details. load builds the
 * groups through PieceRepository. onStart then rebuilds the list unless the product id and group
 * key match those last drawn, and it passes every group's pieces to the TrackPathProvider. Pieces
 * that are not completed are faded, and tapping one shows a still-downloading dialog instead of
 * playing it.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.app.AlertDialog;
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

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Locale;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.activity.GetMorePiecesGradeSelectActivity;
import org.ixvatec.violinpracticepartner.activity.MainActivity;
import org.ixvatec.violinpracticepartner.activity.PieceInfoActivity;
import org.ixvatec.violinpracticepartner.factory.ServiceFactory;
import org.ixvatec.violinpracticepartner.catalog.ProductGroup;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog.PieceGroup;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.services.TrackPathProvider;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.util.StringEquality;

public class PiecesByProductGroupFragment extends Fragment {
    private Button getMorePiecesButton;
    private ProductGroup productGroup;
    private String groupKey;
    /**
     * Built by load; while it is null the list stays empty.
     */
    private List<PieceGroup> pieceGroups;
    private View.OnClickListener infoClickListener;
    private View.OnClickListener rowClickListener;
    private LinearLayout piecesList;
    private TrackPathProvider trackPathProvider;
    /**
     * Product id and group key that the current rows were built from; a null lastProductId makes
     * the next refreshList rebuild.
     */
    private String lastProductId;
    private String lastGroupKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_pieces_by_product_group, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, so it is kept when the view is recreated.
        trackPathProvider = ServiceFactory.getInstance().createTrackPathProvider();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        piecesList = view.findViewById(R.id.piecesList);
        getMorePiecesButton = view.findViewById(R.id.getMorePieces);
        // The listeners must exist before any row is added, since addPieceRow attaches these
        // fields; refreshList runs later, in onStart.
        setUpListeners();
        // A new view starts empty, so the next refreshList fills it.
        lastProductId = null;
    }

    private void setUpListeners() {
        infoClickListener = view -> {
            // The exact class is compared, so only a tag whose class is Piece itself opens info;
            // other tags are ignored.
            if (view.getTag() != null && view.getTag().getClass() == Piece.class) {
                openPieceInfo((Piece) view.getTag());
            }
        };

        rowClickListener = view -> {
            if (view.getTag() != null && view.getTag().getClass() == Piece.class) {
                playPiece((Piece) view.getTag());
            }
        };

        getMorePiecesButton.setOnClickListener(v -> openGetMorePieces());
    }

    private void openGetMorePieces() {
        startActivity(new Intent(getContext(), GetMorePiecesGradeSelectActivity.class));
    }

    private void refreshList() {
        // The rebuild is skipped only when the recorded product id is non-null and equal to the
        // current one, and the keys match under StringEquality. With productGroup null, the
        // current id is null, so equals fails and the list is rebuilt.
        if (lastProductId != null && lastProductId.equals(productGroup != null ? productGroup.getId() : null)
                && StringEquality.equalsIgnoreCaseNullSafe(lastGroupKey, groupKey)) {
            return;
        }
        piecesList.removeAllViews();

        if(pieceGroups != null) {
            for (int i = 0; i < pieceGroups.size(); i++) {
                PieceGroup group = pieceGroups.get(i);
                addSection(group, piecesList, i < pieceGroups.size() - 1);
            }
        }
        // Recorded after the rows are built.
        lastProductId = productGroup != null ? productGroup.getId() : null;
        lastGroupKey = groupKey;
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshList();
        // This runs on every start, even when refreshList kept the existing rows.
        if(pieceGroups != null) {
            for (PieceGroup pieceGroup : pieceGroups) {
                trackPathProvider.refreshItems(pieceGroup.getPieces());
            }
        }
    }
    private void playPiece(Piece piece) {
        // A completed piece opens MainActivity with its track id as an extra. Any other piece gets
        // a cancelable dialog whose single OK button only closes it.
        if (piece.isCompleted()) {
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.putExtra("org.ixvatec.violinpracticepartner.activity.MainActivity.EXTRA_PIECE_ID",
                    piece.getTrackId());
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.still_downloading);
            builder.setCancelable(true);
            builder.setNeutralButton(R.string.ok, null);
            builder.setMessage(R.string.still_downloading_text);
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    public void load(ProductGroup productGroup, String groupKey, Syllabus syllabus) {
        this.productGroup = productGroup;
        this.groupKey = groupKey;
        // productGroup must be non-null, because it is dereferenced here; the grouping is computed
        // immediately, not when the fragment starts.
        pieceGroups = PieceRepository.getInstance().groupPiecesByWork(this.productGroup.getAllPieces(),
             this.groupKey, syllabus);
        // The groups also depend on the syllabus, so the next refreshList rebuilds the list.
        lastProductId = null;
    }

    private void addSection(PieceGroup pieceGroup, ViewGroup parent,
                            boolean addMargin) {
        LinearLayout listContainer;

        listContainer = new LinearLayout(getContext());
        listContainer.setOrientation(LinearLayout.VERTICAL);

        // A group with a null or empty name gets the generic header string.
        if (pieceGroup.getName() != null && !pieceGroup.getName().equals("")) {
            addSectionHeader(getString(R.string.list_header,
                    pieceGroup.getName()), listContainer);
        } else {
            addSectionHeader(getString(R.string.list_other_header), listContainer);
        }
        for (int i = 0; i < pieceGroup.getPieces().size(); i++) {
            // addSpace is true for every row, so each piece row gets the bottom margin.
            addPieceRow(pieceGroup.getPieces().get(i), listContainer, true);
        }
        parent.addView(listContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void addSectionHeader(String text, ViewGroup parent) {
        View v = getLayoutInflater().inflate(
                R.layout.section_header, parent, false);
        TextView t = v.findViewById(R.id.sectionHeaderText);
        // Uppercased using the device's default locale.
        t.setText(text.toUpperCase(Locale.getDefault()));
        parent.addView(v);
    }

    private void addPieceRow(Piece p, ViewGroup parent, boolean addSpace) {
        // Inflating against the parent without attaching gives the row LinearLayout params, which
        // the cast below relies on.
        RelativeLayout v = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.large_button_with_info_and_subtitle_and_arrow, parent, false);
        // Only the text area plays the piece; the info icon has its own listener.
        View clickableView = v.findViewById(R.id.text);

        TextView t1 = v.findViewById(R.id.mainText);
        // With a number, the title combines the number and the name through piece_title_format;
        // otherwise it is the name alone.
        if (p.getNumber() != null && !"".equals(p.getNumber())) {
            t1.setText(getString(R.string.piece_title_format, p.getNumber(),
                p.getDisplayName()));
        } else {
            t1.setText(p.getDisplayName());
        }
        TextView t2 = v.findViewById(R.id.subText);
        t2.setText(p.getComposer());

        ImageView infoButton = v.findViewById(R.id.infoButton);
        infoButton.setOnClickListener(infoClickListener);
        // The tags carry the Piece, so the shared listeners know which piece was tapped.
        infoButton.setTag(p);

        parent.addView(v);
        // This params object is the one the row holds, so changing its margin before the first
        // layout pass takes effect.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();

        clickableView.setTag(p);
        clickableView.setOnClickListener(rowClickListener);

        // pieces that are not ready yet are shown faded
        if (p.isCompleted()) {
            ViewCompat.setAlpha(v, 1.0f);
        } else {
            // Half opacity marks pieces that are not yet completed.
            ViewCompat.setAlpha(v, 0.5f);
        }

        if (addSpace) {
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.list_margin);
        }
    }

    private void openPieceInfo(Piece piece) {
        Intent intent = new Intent(getContext(), PieceInfoActivity.class);
        // The key is split over two literals that join into one string.
        intent.putExtra("org.ixvatec.violinpracticepartner.activity."
                + "PieceInfo.pieceId", piece.getTrackId());
        startActivity(intent);
    }
}
