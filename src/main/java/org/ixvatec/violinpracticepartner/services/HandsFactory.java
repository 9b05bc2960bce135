package org.ixvatec.violinpracticepartner.services;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.catalog.Progress;

public class HandsFactory {

    /**
     * Returns a new list holding a single entry. Callers that take index 0 as the default get this
     * one.
     */
    public static List<Progress> buildHands(Resources resources) {
        List<Progress> hands = new ArrayList<Progress>();
        hands.add(new Progress(
                resources.getString(R.string.clarinetist),
                R.drawable.clarinetist,
                R.drawable.clarinetist,
                R.drawable.clarinetist,
                R.drawable.pianist_dude,
                R.drawable.pianist_dude
        ));

        return hands;
    }
}
