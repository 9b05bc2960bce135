/*
 * Shows the stored Hands options as a grid of image buttons, saves the one the user taps and then
 * opens MainActivity. onViewCreated reads the options from HandsStore and the column count from
 * resources. populateHands then fills rows of that many buttons each and pads the last row with
 * empty placeholders. Every button shares this fragment as its click listener, and the Hands
 * object in its tag tells onClick which option was picked; placeholders carry a null tag and are
 * ignored.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.activity.MainActivity;
import org.ixvatec.violinpracticepartner.catalog.Hands;
import org.ixvatec.violinpracticepartner.services.HandsStore;
import org.ixvatec.violinpracticepartner.factory.ServiceFactory;

public class HandsFragment extends Fragment implements View.OnClickListener {
    private HandsStore handsStore;
    private List<Hands> hands;
    /**
     * This is only a default; onViewCreated replaces it with the hands_cols resource before any
     * row is built.
     */
    private int columns = 3;
    private LinearLayout handsContainer;


    public HandsFragment() {
    }

    /**
     * Old rows are cleared first so buttons are not duplicated. iteration counts buttons in the
     * current row: with 3 columns and 4 hands, row one gets 3 buttons, a new row starts and gets
     * 1, and the padding loop adds 2 placeholders. When the count is an exact multiple of columns,
     * or zero, the final row holds only placeholders.
     */
    private void populateHands(View v) {
        handsContainer.removeAllViews();
        int iteration = 0;
        LinearLayout row = addRow(handsContainer);
        for (int i = 0; i < hands.size(); i++) {
            Hands user = hands.get(i);
            addHandButton(user, row);
            iteration++;
            if (iteration == columns) {
                iteration = 0;
                row = addRow(handsContainer);
            }
        }

        // Pad the last row with empty placeholders
        while(iteration != columns) {
            addHandButton(null, row);
            iteration++;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_hands, container, false );
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if(view.getTag() != null && Hands.class.isAssignableFrom(view.getTag().getClass())) {
            selectHand((Hands)view.getTag());
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        handsStore = ServiceFactory.getInstance().createHandsStore(getActivity());
        hands = handsStore.getHands();
        handsContainer = v.findViewById(R.id.handsTopList);
        columns = getResources().getInteger(R.integer.hands_cols);
        populateHands(v);
    }

    private LinearLayout addRow(@NonNull LinearLayout container) {
        LinearLayout row = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.hands_row, null);
        container.addView(row);
        // The params exist only after addView, because the row was inflated without a parent; the
        // LinearLayout container supplies LinearLayout params, which makes the cast valid.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) row.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = this.getResources().getDimensionPixelSize(R.dimen.violinist_height);
        layoutParams.bottomMargin = this.getResources().getDimensionPixelSize(R.dimen.base_spacing);
        return row;
    }

    private void addHandButton(@Nullable Hands user, @NonNull LinearLayout row) {
        ImageView handsView = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.hands_button, null);
        handsView.setTag(user);
        handsView.setOnClickListener(this);
        if (user != null) {
            // The value of getHandsImage() is used as a drawable resource id.
            handsView.setImageDrawable(getResources().getDrawable(user.getHandsImage()));
        } else {
            handsView.setImageDrawable(getResources().getDrawable(R.drawable.hands_trans_thumb));
        }
        row.addView(handsView);
        // As in addRow, the params are read only after addView. Equal weight with wrap_content
        // width splits the row's spare width evenly, so placeholders keep the real buttons in the
        // last row the same size as in full rows.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) handsView.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.weight = 1;
    }

    private void selectHand(Hands anHand) {
        handsStore.saveSelectedHands(anHand);
        startActivity(new Intent(getActivity(), MainActivity.class));
    }

}
