/*
 * Builds the hands list once at construction and persists the chosen entry by name in private
 * shared preferences, using one string as both file name and key. getSelectedHands falls back to
 * the first entry when nothing is saved; otherwise it looks up the saved name.
 */
package org.ixvatec.violinpracticepartner.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.ixvatec.violinpracticepartner.catalog.Hands;

public class HandsRepository implements HandsStore {

	private Context context;
    private List<Hands> hands;

	public HandsRepository(Context context) {
        this.context = context;
        loadHands();
	}

	private void loadHands() {
        hands = HandsFactory.buildHands(context.getResources());
    }

	@Override
	public List<Hands> getHands() {
		return hands;
	}

	@Override
	public Hands getSelectedHands() {
        SharedPreferences preferences = context.getSharedPreferences("org.ixvatec.clarinetpracticepartner.HANDS_PREFERENCE", Context.MODE_PRIVATE);
		String handsName = preferences.getString("org.ixvatec.clarinetpracticepartner.HANDS_PREFERENCE", null);

		if (handsName == null) {
			return getHands().get(0);
		}

		return findHands(handsName);
	}

	public Hands findHands(String name) {
		// The expression after the colon still refers to the field; the loop variable shadows it
		// only inside the body. The first case-insensitive match wins, and an unknown name gives
		// null.
		for (Hands hands : hands) {
			if (hands.getName().equalsIgnoreCase(name)) {
				return hands;
			}
		}
		return null;
	}

	@Override
	public void saveSelectedHands(Hands hands) {
        SharedPreferences preferences = context.getSharedPreferences("org.ixvatec.clarinetpracticepartner.HANDS_PREFERENCE", Context.MODE_PRIVATE);
		// commit writes synchronously, so a following getSelectedHands sees the new name.
		preferences.edit().putString("org.ixvatec.clarinetpracticepartner.HANDS_PREFERENCE", hands.getName()).commit();
	}
}
