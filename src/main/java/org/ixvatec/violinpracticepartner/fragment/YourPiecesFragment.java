/*
 * Builds the home screen from generated rows. Grade-group buttons are built once the view exists
 * and rebuilt on each purchase or product-details update, and recently played pieces are rebuilt
 * on every resume. Each row carries its Piece or ProductGroup as a view tag, and the click
 * handlers read that tag to open the player, the piece info screen or the group's product list.
 * The fragment is registered with PurchaseManager only while attached. Two buttons start a restore
 * of downloadable pieces or open the get-more-pieces screen.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.l;

import java.util.List;
import java.util.Locale;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.activity.GetMorePiecesGradeSelectActivity;
import org.ixvatec.violinpracticepartner.activity.MainActivity;
import org.ixvatec.violinpracticepartner.activity.PieceInfoActivity;
import org.ixvatec.violinpracticepartner.activity.SelectProductActivity;
import org.ixvatec.violinpracticepartner.billing.DownloadQueue;
import org.ixvatec.violinpracticepartner.billing.ProductDetailsListener;
import org.ixvatec.violinpracticepartner.billing.PurchaseListener;
import org.ixvatec.violinpracticepartner.billing.PurchaseManager;
import org.ixvatec.violinpracticepartner.catalog.ProductGroup;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog2.GradeRepository;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;

/**
 * Home list of recently played pieces and grade groups, with restore and get-more actions. Views
 * carry a Piece or ProductGroup tag that decides what a click opens.
 */
public class YourPiecesFragment extends Fragment implements View.OnClickListener,
        ProductDetailsListener,
        PurchaseListener {
    /**
     * Recently played pieces as read on the last resume.
     */
    private List<Piece> pieces;
    private List<ProductGroup> productGroups;
    private ViewGroup recentlyPlayedList;
    private ViewGroup productGroupsList;
    private View recentlyGroupsSeparator;
    private Button restoreButton;
    private Button getMoreButton;
    private View.OnClickListener pieceClickListener;
    private View.OnClickListener infoClickListener;
    /**
     * pieceRepository supplies grade levels and productRepository supplies the recently played
     * pieces.
     */
    private GradeRepository pieceRepository =
            GradeRepository.getInstance();
    private PieceRepository productRepository =
            PieceRepository.getInstance();

    private void showProductGroups(List<ProductGroup> groups) {
        // Clearing first makes every call a full rebuild, since purchase and product-details
        // updates call this again after onViewCreated.
        this.productGroupsList.removeAllViews();
        int i;
        for (i = 0; i < groups.size(); ++i) {
            // Every button but the last gets a bottom margin; with three groups, indexes 0 and 1
            // get one and index 2 does not.
            this.addProductButton(groups.get(i).getTitle().toUpperCase(Locale.getDefault()),
                    this.productGroupsList, i < groups.size() - 1, groups.get(i));
        }

    }

    private void showRecentlyPlayed(List<Piece> recentPieces) {
        // With no recent pieces, only the separator is hidden and the method returns before
        // touching recentlyPlayedList.
        if (recentPieces.size() < 1) {
            this.recentlyGroupsSeparator.setVisibility(View.GONE);
            return;
        }

        this.recentlyGroupsSeparator.setVisibility(View.VISIBLE);
        // The list is cleared and the header re-added each time, so repeated resumes do not stack
        // duplicate rows.
        this.recentlyPlayedList.removeAllViews();
        this.addSectionHeader(this.getString(R.string.recently_played_uc), this.recentlyPlayedList);
        int i;
        for (i = 0; i < recentPieces.size(); ++i) {
            this.addPieceButton(recentPieces.get(i), this.recentlyPlayedList, i != recentPieces.size() - 1);
        }

    }

    private void setupListeners() {
        // Both row listeners compare the tag's exact class, so a view whose tag is not exactly a
        // Piece, including a subclass, is ignored.
        this.infoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((view.getTag() != null) && (view.getTag().getClass() == Piece.class)) {
                    YourPiecesFragment.this.openPieceInfo(((Piece) view.getTag()));
                }
            }
        };
        // Attached to the text area of each piece row, while infoClickListener goes on the row's
        // info button.
        this.pieceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((view.getTag() != null) && (view.getTag().getClass() == Piece.class)) {
                    YourPiecesFragment.this.openPiece(((Piece) view.getTag()));
                }
            }
        };
        this.restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YourPiecesFragment.this.restorePurchases();
            }
        });
        this.getMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YourPiecesFragment.this.openGetMorePieces();
            }
        });
    }

    private void openGetMorePieces() {
        this.startActivity(new Intent(getActivity(), GetMorePiecesGradeSelectActivity.class));
    }

    private void restorePurchases() {
        // A result of -1 shows awaiting_sku_details, 0 shows not_restoring_pieces, and any other
        // value, such as 3, shows restoring_pieces.
        int result = DownloadQueue.getInstance().enqueueAllDownloadable();
        int message = result == -1 ? R.string.awaiting_sku_details :
                result == 0 ? R.string.not_restoring_pieces : R.string.restoring_pieces;
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.getActivity(), message, 1).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume instead of once, so the list follows the repository each time
        // the fragment returns to the foreground.
        this.pieces = this.productRepository.getRecentlyPlayedPieces();
        this.showRecentlyPlayed(this.pieces);
    }

    @Override
    public void onClick(View view) {
        // Only Button views are handled here, which are the grade-group buttons from
        // addProductButton; piece rows have their own listeners. The tag is matched by exact class
        // to choose openPiece or openProductGroup.
        if (Button.class.isAssignableFrom(view.getClass())) {
            Object tag = view.getTag();
            if (tag.getClass() == Piece.class) {
                this.openPiece(((Piece) tag));
            }

            if (tag.getClass() == ProductGroup.class) {
                this.openProductGroup(((ProductGroup) tag));
            }
        }
    }

    private void openPiece(Piece piece) {
        // A piece that has not finished downloading opens a dismissible notice instead of the
        // player.
        if (!piece.isCompleted()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(R.string.still_downloading);
            builder.setCancelable(true);
            builder.setNeutralButton(R.string.ok, null);
            builder.setMessage(R.string.still_downloading_text);
            builder.create().show();
            return;
        }

        Intent intent = new Intent(this.getActivity(), MainActivity.class);
        // The piece id extra is filled from getTrackId; openPieceInfo does the same.
        intent.putExtra("org.ixvatec.violinpracticepartner.activity.MainActivity.EXTRA_PIECE_ID", piece.getTrackId());
        this.startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Removed again in onDetach, so updates reach only an attached fragment.
        PurchaseManager.getInstance().addPurchaseListener(this);
        PurchaseManager.getInstance().addProductDetailsListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        PurchaseManager.getInstance().removePurchaseListener(this);
        PurchaseManager.getInstance().removeProductDetailsListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_your_pieces, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All grade levels are shown at first; later purchase and product-details updates switch
        // to getActiveGradeLevels.
        this.productGroups = this.pieceRepository.getGradeLevels();
        this.recentlyGroupsSeparator =
                view.findViewById(R.id.recentlyGroupsSeparator);
        this.recentlyPlayedList =
                (ViewGroup) view.findViewById(R.id.recentlyPlayedList);
        this.productGroupsList =
                (ViewGroup) view.findViewById(R.id.productGroupsList);
        this.restoreButton = (Button) view.findViewById(R.id.restorePieces);
        this.getMoreButton = ((Button) view.findViewById(R.id.getMorePieces));
        this.showProductGroups(this.productGroups);
        // Runs after the views are found because it attaches to restoreButton and getMoreButton.
        // It also builds the row listeners that addPieceButton assigns during onResume, which
        // comes after this.
        this.setupListeners();
    }

    private void addSectionHeader(String title, ViewGroup parent) {
        // Inflated against parent without attaching, so it gets the parent's layout params, then
        // added explicitly.
        View header = LayoutInflater.from(this.getActivity())
                .inflate(R.layout.section_header, parent, false);
        ((TextView) header.findViewById(R.id.sectionHeaderText))
                .setText(title.toUpperCase(Locale.getDefault()));
        parent.addView(header);
    }

    @Override
    public void onPurchasesUpdated(List<com.android.billingclient.api.h> purchases) {
        // Rebuilds the group buttons from getActiveGradeLevels on each purchase update; the
        // purchase list itself is not read.
        this.showProductGroups(this.pieceRepository.getActiveGradeLevels());
    }

    @SuppressLint("NewApi")
    private void addPieceButton(Piece piece, ViewGroup parent, boolean addMargin) {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this.getActivity())
                .inflate(R.layout.large_button_with_info_and_subtitle_and_arrow, parent, false);
        // The click target is this inner text view, not the whole row, so the info button keeps
        // its own listener.
        View textView = layout.findViewById(R.id.text);
        ((TextView) layout.findViewById(R.id.mainText))
                .setText(piece.getDisplayName());
        ((TextView) layout.findViewById(R.id.subText))
                .setText(piece.getComposer());
        ImageButton infoButton = layout.findViewById(R.id.infoButton);
        infoButton.setOnClickListener(this.infoClickListener);
        infoButton.setTag(piece);
        parent.addView(layout);
        // The cast requires parent to be a LinearLayout; the params are read after addView, and
        // the margin below is set on that same object.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
        textView.setTag(piece);
        textView.setOnClickListener(this.pieceClickListener);
        // Pieces that are still downloading are shown dimmed.
        if (piece.isCompleted()) {
            ViewCompat.setAlpha(layout, 1f);
        }
        else {
            ViewCompat.setAlpha(layout, 0.5f);
        }

        if (addMargin) {
            layoutParams.bottomMargin =
                    this.getResources().getDimensionPixelSize(R.dimen.list_margin);
        }

    }

    private void addProductButton(String title, ViewGroup parent, boolean addMargin, Object tag) {
        // The tag is a ProductGroup for group buttons, which onClick routes to openProductGroup.
        Button button =
                (Button) this.getLayoutInflater().inflate(R.layout.large_arrow_button, parent, false);
        button.setText(title);
        parent.addView(button);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
        button.setTag(tag);
        // The fragment itself handles the click and routes it by the tag set just above.
        button.setOnClickListener(this);
        if (addMargin) {
            layoutParams.bottomMargin = this.getResources().getDimensionPixelSize(R.dimen.list_margin);
        }

    }

    private void openProductGroup(ProductGroup group) {
        // The group id goes in the productGroupId extra for SelectProductActivity.
        Intent intent = new Intent(this.getActivity(), SelectProductActivity.class);
        intent.putExtra("org.ixvatec.violinpracticepartner.activity.PiecesByProductGroup.productGroupId", group.getId());
        this.startActivity(intent);
    }

    private void openPieceInfo(Piece piece) {
        Intent intent = new Intent(this.getActivity(), PieceInfoActivity.class);
        intent.putExtra("org.ixvatec.violinpracticepartner.activity.PieceInfo.pieceId", piece.getTrackId());
        this.startActivity(intent);
    }

    @Override
    public void onProductDetailsUpdated(List<l> details) {
        // Same rebuild as onPurchasesUpdated, run when product details arrive.
        this.showProductGroups(this.pieceRepository.getActiveGradeLevels());
    }
}
