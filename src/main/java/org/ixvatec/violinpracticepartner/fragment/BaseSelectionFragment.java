package org.ixvatec.violinpracticepartner.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;

import org.ixvatec.violinpracticepartner.player.Player;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.services.TrackPathProvider;
import org.ixvatec.violinpracticepartner.factory.ServiceFactory;
import org.ixvatec.violinpracticepartner.factory.PlayerManager;

/**
 * Base for screens that pick values for a selected piece. Subclasses supply items and values, and
 * this class writes the values to the player.
 */
public abstract class BaseSelectionFragment extends Fragment {
    protected Piece selectedPiece = null;
    protected Player player;
    protected TrackPathProvider trackPathProvider;

    public interface Listener {
    }

    // Init services
    private void initServices() {
        ServiceFactory serviceFactory = ServiceFactory.getInstance();
        trackPathProvider = serviceFactory.createTrackPathProvider();

        PlayerManager playerManager = PlayerManager.getInstance();
        player = playerManager.getPlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Services must exist before subclasses build their views, because persistValues and
        // subclasses use player and trackPathProvider.
        initServices();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected abstract void onPieceSelected(@NonNull  Piece piece);

    /**
     * The piece is stored first so onPieceSelected implementations can also read
     * selectedPiece.
     */
    public void setSelectedPiece(@NonNull Piece piece) {
        this.selectedPiece = piece;
        onPieceSelected(selectedPiece);
    }

    public void setListener(Listener listener) {
    }

    /**
     * Value i goes to slot i, so {4, 7} writes 4 to slot 0 and 7 to slot 1. An empty array writes
     * nothing. onCreateView must have run first, or player is null.
     */
    public void persistValues() {
        int[] values = getValues();
        for (int i = 0; i < values.length; i++) {
            player.setVolume(i, values[i]);
        }
    }

    public abstract List<String> getItemsFor(String itemKey);

    public abstract int[] getValues();
}
