/*
 * Shows details of one piece, looked up by track id from an intent extra in the PieceRepository
 * singleton. loadPiece turns the id into the piece field and passes it on when a fragment is
 * present. onCreate calls loadPiece before creating a new fragment, and onNewIntent calls it for a
 * relaunched instance. The repository is fetched in onCreate ahead of loadPiece, which depends on
 * it.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.fragment.PieceInfoFragment;

public class PieceInfoActivity extends BaseActivity {
    public static final String EXTRA_PIECE_ID = "org.ixvatec.violinpracticepartner.activity." +
            "PieceInfo.pieceId";

    private PieceInfoFragment pieceInfoFragment;
    private String pieceId;
    private PieceRepository pieceRepository;
    private Piece piece;

    private void loadPiece() {
        if (getIntent().hasExtra(EXTRA_PIECE_ID)) {
            pieceId = getIntent().getStringExtra(EXTRA_PIECE_ID);
        } else {
            // A missing extra is looked up as an empty id rather than passed on as null.
            pieceId = "";
        }
        piece = pieceRepository.getPieceByTrackId(pieceId);
        if (piece == null) {

            // On a miss, piece is left null and an existing fragment keeps its previous piece. A
            // fragment created in onCreate is still given the null piece.
            return;
        }

        if (pieceInfoFragment != null) {
            pieceInfoFragment.setPiece(piece);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before loadPiece, which uses the repository straight away.
        pieceRepository = PieceRepository.getInstance();
        setContentView(R.layout.activity_fragment_container);
        // A recreated activity hands what it reads to the fragment the system restored.
        pieceInfoFragment = (PieceInfoFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        loadPiece();
        if(savedInstanceState == null) {
            // First-time init; create fragment
            pieceInfoFragment = new PieceInfoFragment();
            pieceInfoFragment.setPiece(piece);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, pieceInfoFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadPiece();
    }
}
