/*
 * Shows a menu of five buttons, each starting an activity: the player, the user's pieces, hands,
 * help and about. The buttons are looked up and wired once the view exists. The hands button is
 * then hidden unless the HandsStore from ServiceFactory holds at least two hands. Help and player
 * both open MainActivity; help differs only by a boolean extra.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.activity.AboutActivity;
import org.ixvatec.violinpracticepartner.activity.HandsActivity;
import org.ixvatec.violinpracticepartner.activity.MainActivity;
import org.ixvatec.violinpracticepartner.activity.YourPiecesActivity;
import org.ixvatec.violinpracticepartner.factory.ServiceFactory;
import org.ixvatec.violinpracticepartner.services.HandsStore;

public class MenuFragment extends Fragment {
    private Button playerButton;
    private Button yourPiecesButton;
    private Button handsButton;
    private Button helpButton;
    private Button aboutButton;
    private HandsStore handsStore;

    private void openAbout() {
        startActivity(new Intent(getContext(), AboutActivity.class));
    }

    private void openHands() {
        startActivity(new Intent(getContext(), HandsActivity.class));
    }

    private void openHelp() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        // MainActivity can read this flag only under this exact key string, since the key is
        // written out literally here rather than shared as a constant.
        intent.putExtra("org.ixvatec.violinpracticepartner.activity.MainActivity.EXTRA_SHOW_HELP", true);
        startActivity(intent);
    }

    private void openPlayer() {
        startActivity(new Intent(getContext(), MainActivity.class));
    }

    private void openYourPieces() {
        startActivity(new Intent(getContext(), YourPiecesActivity.class));
    }

    /**
     * Each id must exist in fragment_menu: findViewById would return null for a missing id, and
     * the following setOnClickListener would then throw.
     */
    private void bindButtons(View v) {
        playerButton = v.findViewById(R.id.playerButton);
        playerButton.setOnClickListener(view -> openPlayer());
        yourPiecesButton = v.findViewById(R.id.yourPieces);
        yourPiecesButton.setOnClickListener(view -> openYourPieces());
        handsButton = v.findViewById(R.id.hands);
        handsButton.setOnClickListener(view -> openHands());
        helpButton = v.findViewById(R.id.help);
        helpButton.setOnClickListener(view -> openHelp());
        aboutButton = v.findViewById(R.id.about);
        aboutButton.setOnClickListener(view -> openAbout());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before the visibility line below, which reads handsButton.
        bindButtons(view);
        // A store is created each time the view is created, so the button's visibility reflects
        // the hands present at that moment.
        handsStore = ServiceFactory.getInstance().createHandsStore(getContext());
        // With zero or one hand the button is GONE and takes no space; for example, a size of 1
        // gives GONE and a size of 2 gives VISIBLE.
        handsButton.setVisibility(handsStore.getHands().size() < 2 ? View.GONE : View.VISIBLE);
    }
}
