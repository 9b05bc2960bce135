/*
 * Contract for listing hands and for saving and reading back the selected one.
 */
package org.ixvatec.violinpracticepartner.services;

import java.util.List;

import org.ixvatec.violinpracticepartner.catalog.Hands;

public interface HandsStore {
	public List<Hands> getHands();
	public void saveSelectedHands(Hands hands);
	public Hands getSelectedHands();
}
