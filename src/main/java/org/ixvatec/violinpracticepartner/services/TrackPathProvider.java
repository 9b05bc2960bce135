/*
 * Contract for building a piece's track paths by category, recomputing completion flags on pieces
 * and catalog entries, and reporting incomplete pieces.
 */
package org.ixvatec.violinpracticepartner.services;

import org.ixvatec.violinpracticepartner.catalog.CatalogEntry;
import org.ixvatec.violinpracticepartner.catalog.Piece;

import java.util.List;

/**
 * Where we get paths for tracks.
 */
public interface TrackPathProvider {

    public List<String> getTrackPaths(Piece piece, String category);
    public void refreshItems(List<? extends CatalogEntry> items);
    public void refreshItem(CatalogEntry item);
    public void refreshTrack(Piece piece);
    public List<String> getPaths(Piece piece, String category);
    public boolean hasMissingTracks(CatalogEntry item);

}
