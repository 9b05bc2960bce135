/*
 * Lists the details of one piece as a column of shaded rows: the title always, then subtitle,
 * composer, arranger and notes when they are non-empty. The caller passes the piece in with
 * setPiece, and the rows are built in onStart, after onViewCreated has found the list container.
 * lastPieceId holds the track id last rendered, so onStart rebuilds only for a different piece or
 * a fresh view. Each row's position picks its background drawable from whether it is first, last,
 * and odd or even.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.catalog.Piece;

public class PieceInfoFragment extends Fragment {
    /**
     * Track id of the piece whose rows are currently in pieceInfoList; null forces a rebuild.
     */
    private String lastPieceId;
    private Piece piece;
    private LinearLayout pieceInfoList;

    @Override
    public void onStart() {
        super.onStart();
        // setPiece must have been called before the fragment starts, because populateInfo
        // dereferences the piece.
        populateInfo(piece, pieceInfoList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_piece_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pieceInfoList = view.findViewById(R.id.pieceInfoList);
        // A new view starts empty, so the next onStart fills it whatever piece was shown before.
        lastPieceId = null;
    }

    /**
     * Only stores the piece; the display changes at the next onStart, and only if the track id
     * differs from the last one shown.
     */
    public void setPiece(Piece aPiece) {
        this.piece = aPiece;
    }

    private void populateInfo(Piece thePiece, ViewGroup parent) {
        if (lastPieceId == null || !lastPieceId.equals(this.piece.getTrackId())) {
            // Old rows are cleared first so that rows from a previous piece are not kept alongside
            // the new ones.
            pieceInfoList.removeAllViews();

            // work out how many rows we will need
            int rows = 1;
            // These conditions must match the ones used when adding rows below, so that rows
            // equals the number of rows added and the final row is marked last.
            if (thePiece.getSubtitle() != null && !thePiece.getSubtitle().equals("")) {
                rows++;
            }
            if (thePiece.getComposer() != null && !thePiece.getComposer().equals("")) {
                rows++;
            }
            if (thePiece.getArranger() != null && !thePiece.getArranger().equals("")) {
                rows++;
            }
            if (thePiece.getPieceNotes() != null && !thePiece.getPieceNotes().equals("")) {
                rows++;
            }

            // Position of the next row, starting at 0. For example, title plus composer gives rows
            // = 2: the title at 0 is first, and the composer at 1 is last and takes the alternate
            // shading.
            int row = 0;

            addInfoRow(thePiece.getDisplayName(),
                    getResources().getString(R.string.title), parent, row++, rows);
            if (thePiece.getSubtitle() != null && !thePiece.getSubtitle().equals("")) {
                addInfoRow(thePiece.getSubtitle(),
                        getResources().getString(R.string.subtitle), parent, row++, rows);
            }
            if (thePiece.getComposer() != null && !thePiece.getComposer().equals("")) {
                addInfoRow(thePiece.getComposer(),
                        getResources().getString(R.string.composer), parent, row++, rows);
            }
            if (thePiece.getArranger() != null && !thePiece.getArranger().equals("")) {
                addInfoRow(thePiece.getArranger(),
                        getResources().getString(R.string.arranger), parent, row++, rows);
            }
            if (thePiece.getPieceNotes() != null && !thePiece.getPieceNotes().equals("")) {
                // Notes are always the final row, so row is not advanced; the null label makes
                // addInfoItem drop the label view.
                addInfoRow(thePiece.getPieceNotes(), null, parent, row, rows);
            }

            // Recorded only after the rows exist, so a later onStart with the same piece does
            // nothing.
            lastPieceId = this.piece.getTrackId();
        }
    }

    /**
     * isFirst is true for row 0 and isLast for row total-1; the isEven flag is true for indices 1,
     * 3 and so on, which are the second, fourth and later even-numbered rows counting from one.
     */
    private void addInfoRow(String text, String label, ViewGroup parent, int row, int total) {
        addInfoItem(text, label, parent, row == 0, row == total - 1, row % 2 == 1);
    }

    private void addInfoItem(String text, String label, ViewGroup parent, boolean isFirst,
                             boolean isLast, boolean isEven) {
        // Inflated without a parent, so the root's layout attributes from the XML are not applied,
        // and addView gives the row default params.
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
                R.layout.list_info, null);
        LinearLayout content = v.findViewById(R.id.content);
        TextView t1 = v.findViewById(R.id.mainText);
        // The text is parsed as HTML, so markup in piece fields shows as styled text.
        t1.setText(Html.fromHtml(text));
        TextView t2 = v.findViewById(R.id.label);
        if (label != null && !label.equals("")) {
            t2.setText(label);
        } else {
            // Without a label, the label view is removed rather than left blank, so it takes no
            // space.
            content.removeView(t2);
        }
        setRoundedBackground(v, isFirst, isLast, isEven);
        parent.addView(v);
    }

    private void setRoundedBackground(View view, boolean isFirst, boolean isLast,
                                      boolean isEven) {
        // Each shading picks one of four drawables: a lone row that is both first and last, the
        // last row only, the first row only, or a middle row. For example, row 1 of 3 falls
        // through to the final else.
        if (isEven) {
            if (isLast && isFirst) {
                view.setBackgroundResource(R.drawable.rounded_background_alt);
            } else if (isLast && !isFirst) {
                view.setBackgroundResource(R.drawable.rounded_background_alt_bottom);
            } else if (!isLast && isFirst) {
                view.setBackgroundResource(R.drawable.rounded_background_alt_top);
            } else {
                view.setBackgroundResource(R.drawable.rounded_background_alt_none);
            }
        } else {
            if (isLast && isFirst) {
                view.setBackgroundResource(R.drawable.rounded_background);
            } else if (isLast && !isFirst) {
                view.setBackgroundResource(R.drawable.rounded_background_bottom);
            } else if (!isLast && isFirst) {
                view.setBackgroundResource(R.drawable.rounded_background_top);
            } else {
                view.setBackgroundResource(R.drawable.rounded_background_none);
            }
        }
    }
}
