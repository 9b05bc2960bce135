/*
 * Lets the user switch the left-hand and right-hand parts on or off and reports them as volume
 * values. onCreateView gets the HandsStore, onViewCreated finds the two ToggleImageButtons and
 * attaches a shared listener, and onResume loads the selected Hands and sets the button images.
 * The lifecycle runs in that order, so the store and both buttons are already set when
 * bindInstrument uses them. Every toggle calls the inherited persistValues, and getValues turns
 * the two button states into the values array.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog.Hands;
import org.ixvatec.violinpracticepartner.factory.ServiceFactory;
import org.ixvatec.violinpracticepartner.services.HandsStore;
import org.ixvatec.violinpracticepartner.view.ToggleImageButton;

public class PerformersFragment extends BaseSelectionFragment {
    /**
     * Replaced with the store's current selection on every resume.
     */
    private Hands instrument;
    private ToggleImageButton leftHandButton;
    private ToggleImageButton rightHandButton;
    private HandsStore instrumentProvider;

    /**
     * Must run before onResume, which reads instrumentProvider through bindInstrument.
     */
    private void initServices() {
        this.instrumentProvider = ServiceFactory.getInstance().createHandsStore(this.getActivity());
    }

    /**
     * Needs bindViews to have run, since both buttons are dereferenced here. Each button gets a
     * normal and an alternate image resource taken from the selected Hands.
     */
    private void bindInstrument() {
        this.instrument = this.instrumentProvider.getSelectedHands();
        leftHandButton.setImageResource(this.instrument.getLeftHandImage());
        leftHandButton.setAltImageResource(this.instrument.getLeftHandAltImage());
        rightHandButton.setImageResource(this.instrument.getRightHandImage());
        rightHandButton.setAltImageResource(this.instrument.getRightHandAltImage());
    }

    private void attachListeners() {
        // One listener serves both buttons and ignores which one changed and its new state, so
        // every change leads to the same persistValues call.
        ToggleImageButton.OnCheckedChangeListener listener =
                new ToggleImageButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(ToggleImageButton button, boolean checked) {
                        PerformersFragment.this.persistValues();
                    }
                };
        leftHandButton.setOnCheckedChangeListener(listener);
        rightHandButton.setOnCheckedChangeListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.bindInstrument();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.initServices();
        return inflater.inflate(R.layout.fragment_performers, container, false);
    }

    @Override
    public List<String> getItemsFor(String name) {
        // Track paths come from the inherited trackPathProvider for the inherited selectedPiece
        // and the given name.
        return this.trackPathProvider.getTrackPaths(this.selectedPiece, name);
    }

    @Override
    public int[] getValues() {
        // Order is left then right, each 100 when checked and 0 when not; for example, left on and
        // right off gives {100, 0}.
        return new int[]{this.leftHandButton.isChecked() ? 100 : 0,
                (this.rightHandButton.isChecked() ? 100 : 0)};
    }

    private void bindViews(View view) {
        // Both casts assume the layout's leftHandButton and rightHandButton ids are
        // ToggleImageButtons.
        this.leftHandButton = (ToggleImageButton) view.findViewById(R.id.leftHandButton);
        this.rightHandButton = (ToggleImageButton) view.findViewById(R.id.rightHandButton);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.bindViews(view);
        this.attachListeners();
    }

    @Override
    protected void onPieceSelected(Piece piece) {

    }
}
