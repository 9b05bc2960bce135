package org.ixvatec.violinpracticepartner.services;

import java.util.List;

import org.ixvatec.violinpracticepartner.catalog.Progress;

/**
 * Holds the available hand sets and the user's selected one.
 */
public interface HandsStore {
	public List<Progress> getHands();
	public void saveSelectedHands(Progress hands);
	public Progress getSelectedHands();
}
