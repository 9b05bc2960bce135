/*
 * Builds a new list of selectable hands on each call, holding one entry named by a localized
 * string. The Hands constructor gets three clarinetist drawables followed by two pianist
 * drawables.
 */
package org.ixvatec.violinpracticepartner.services;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.catalog.Hands;

public class HandsFactory {

    public static List<Hands> buildHands(Resources resources) {
        List<Hands> hands = new ArrayList<Hands>();
        hands.add(new Hands(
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
