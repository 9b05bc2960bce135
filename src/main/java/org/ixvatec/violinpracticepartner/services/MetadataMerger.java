package org.ixvatec.violinpracticepartner.services;

import java.util.List;

import org.ixvatec.violinpracticepartner.catalog.Track;

/**
 * Merge metadata for a list of tracks into one track that combines all of them.
 * The final track should contain common data, such as basename or title.
 */
public interface MetadataMerger {
    /**
     * Returns a single track. Fields that no input track supplies stay unset.
     */
    Track mergeMetadata(List<String> trackPaths);
}
