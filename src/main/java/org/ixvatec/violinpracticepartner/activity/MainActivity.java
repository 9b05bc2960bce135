/*
 * Hosts the player fragment with the action bar hidden by ThemedActivity, and applies two optional
 * launch extras: a track id that loads a piece and a flag that opens help. For the first intent
 * the extras are applied in onPostCreate, and for later intents in onNewIntent. In both cases
 * playerFragment is already set by onCreate. A back press goes to the fragment first, so it can
 * close help.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.fragment.PlayerFragment;

public class MainActivity extends ThemedActivity {
    public static final String EXTRA_PIECE_ID = "org.ixvatec.violinpracticepartner.activity." +
            "MainActivity.EXTRA_PIECE_ID";

    public static final String EXTRA_SHOW_HELP = "org.ixvatec.violinpracticepartner.activity." +
            "MainActivity.EXTRA_SHOW_HELP";

    private PlayerFragment playerFragment;

    private void showHelpIfRequested() {
        // The help extra only ever opens help. If it is absent or false, the current help state is
        // left as it is.
        if (getIntent().hasExtra(EXTRA_SHOW_HELP) && getIntent().getBooleanExtra(EXTRA_SHOW_HELP, false)) {
            if (playerFragment != null) {
                playerFragment.setHelpVisible(true);
            }
        }
    }

    private void showPieceIfRequested() {
        String pieceId = getIntent().getStringExtra(EXTRA_PIECE_ID);
        // A missing or empty track id means no piece was requested, and the player keeps whatever
        // it had.
        if (pieceId == null || "".equals(pieceId)) {
            return;
        }
        PieceRepository pieceRepository = PieceRepository.getInstance();
        Piece initialPiece = pieceRepository.getPieceByTrackId(pieceId);
        // A track id the repository does not know is ignored silently, and the current piece stays
        // loaded.
        if (initialPiece == null) {
            return;
        }
        // Relies on playerFragment having been assigned or restored in onCreate before this runs.
        playerFragment.setPiece(initialPiece);
    }

    @Override
    public void onBackPressed() {
        // If dismissHelp returns true, the press only closes help. If it returns false, or there
        // is no fragment, the default back handling runs and may finish the activity.
        if (playerFragment == null || !playerFragment.dismissHelp()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // A recreated activity gets back the fragment the system restored.
        playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // A new fragment is also created when state was saved but nothing was found in the
        // container, so playerFragment is non-null once onCreate returns.
        if(savedInstanceState == null || playerFragment == null) {
            // First-time init; create fragment
            playerFragment = new PlayerFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, playerFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both run once the fragment has its views (after onStart), so the launch extras apply to
        // it.
        showPieceIfRequested();
        showHelpIfRequested();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is replaced before the two helpers run, because both read their extras
        // through getIntent().
        setIntent(intent);
        showPieceIfRequested();
        showHelpIfRequested();
    }
}
