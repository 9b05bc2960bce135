/*
 * Builds the expected file names of a piece as "<track name>_<part>.mp3", one per part, optionally
 * prefixed with the configured pieces directory. It uses them to mark a piece complete when the
 * files exist. The refresh methods walk entries down to pieces: a Syllabus expands to its pieces,
 * and each Piece gets refreshTrack.
 */
package org.ixvatec.violinpracticepartner.services;

import org.ixvatec.violinpracticepartner.catalog.CatalogEntry;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.config.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrackPathResolver implements TrackPathProvider {

    // Same as collectPaths, but each path is prefixed with the pieces directory.
    private List<String> buildPaths(Piece piece, String suffix, String onlyForPartName) {
        List<String> paths = collectPaths(piece, suffix, onlyForPartName);
        // Replacing each element in place keeps collectPaths' order; "song_melody.mp3" becomes
        // "<piecesDir>/song_melody.mp3".
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            paths.remove(i);
            path = String.format("%s/%s", AppConfig.getInstance().getPiecesDir(), path);
            paths.add(i, path);
        }
        return paths;
    }

    @Override
    public List<String> getTrackPaths(Piece piece, String category) {
        return getTrackPathsFiltered(piece, category, null);
    }

    @Override
    public List<String> getPaths(Piece piece, String category) {
        // Unlike getTrackPathsFiltered, these names carry no directory prefix; any other category
        // gives an empty list.
        if (category.equalsIgnoreCase("performance")) {
            return collectPaths(piece, piece.getPerformanceTrackName(), null);
        } else if (category.equalsIgnoreCase("quantized")) {
            return collectPaths(piece, piece.getQuantizedTrackName(), null);
        }
        return new ArrayList<String>();
    }

    /**
     * instrumentName selects one part: "Melody" with track name "song" gives only
     * "<dir>/song_melody.mp3"; null or a name matching no part gives every part.
     */
    public List<String> getTrackPathsFiltered(Piece piece, String category, String instrumentName) {
        if (category.equalsIgnoreCase("performance")) {
            return buildPaths(piece, piece.getPerformanceTrackName(), instrumentName);
        } else if (category.equalsIgnoreCase("quantized")) {
            return buildPaths(piece, piece.getQuantizedTrackName(), instrumentName);
        }
        return new ArrayList<String>();
    }

    @Override
    public boolean hasMissingTracks(CatalogEntry item) {
        // Refreshing first makes the completed flags reflect the files as they are now.
        refreshItem(item);
        boolean hasMissingTracks = false;
        for (Piece piece : item.getPieces()) {
            if (!piece.isCompleted()) {
                hasMissingTracks = true;
            }
        }
        return hasMissingTracks;
    }

    @Override
    public void refreshItems(List<? extends CatalogEntry> items) {
        for (CatalogEntry item : items) {
            // The exact class comparison skips subclasses of Piece or Syllabus instead of
            // refreshing them.
            if (item.getClass() == Piece.class) {
                refreshTrack((Piece) item);
            } else if (item.getClass() == Syllabus.class) {
                // A syllabus recurses into its pieces, which the first branch then refreshes.
                refreshItems(item.getPieces());
            }
        }
    }

    private List<String> collectPaths(Piece piece, String suffix, String onlyForPartName) {
        List<String> paths = new ArrayList<String>();
        for (String partName : PartNameList.getPartNames(piece)) {
            String path = String.format("%s_%s.mp3", suffix, partName);
            // A match throws away the parts gathered so far and returns just that one path.
            if (onlyForPartName != null && partName.equalsIgnoreCase(onlyForPartName)) {
                paths = new ArrayList<String>();
                paths.add(path);
                return paths;
            } else {
                paths.add(path);
            }
        }
        return paths;
    }

    @Override
    public void refreshItem(CatalogEntry item) {
        refreshItems(item.getPieces());
    }

    // A piece is complete when all its performance files exist, and its quantized files too if it has any.
    @Override
    public void refreshTrack(Piece piece) {
        boolean allComplete = true;
        for (String path : getTrackPaths(piece, "performance")) {
            File file = new File(path);
            // After one missing file, the loop stops at the next path because the result is
            // already decided.
            if (!allComplete) {
                break;
            }
            if (!file.exists() || !file.isFile()) {
                allComplete = false;
            }
        }
        // Quantized files are checked only when every performance file exists and the piece has a
        // quantized track name.
        if (allComplete && piece.hasQuantizedTrackName()) {
            for (String path : getTrackPaths(piece, "quantized")) {
                File file = new File(path);
                if (!allComplete) {
                    break;
                }
                if (!file.exists() || !file.isFile()) {
                    allComplete = false;
                }
            }
        }
        // The flag is written on every call, so a complete piece turns incomplete as soon as one
        // of its files disappears.
        piece.setCompleted(allComplete);
    }
}
