package org.ixvatec.violinpracticepartner.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.ixvatec.violinpracticepartner.catalog.Track;

public class MetadataLoader implements MetadataMerger {

    public MetadataLoader(Context context) {
    }

    /**
     * Last path segment plus the fragment, but only when the '#' comes after the last '/'. For
     * example, "/a/b.mp3#t=5" gives "b.mp3#t=5".
     */
    private String buildDisplayName(Uri uri) {
        String uriString = uri.toString();
        String fragment = null;

        if (uriString.contains("#") && uriString.indexOf('#') > uriString.lastIndexOf('/')) {
            fragment = uriString.substring(uriString.indexOf('#'));
        }

        String name = uri.getLastPathSegment();
        if (fragment != null) {
            return name + fragment;
        } else {
            return name;
        }
    }

    /**
     * Decoded path plus everything from the first '#'. For example, "/a/b.mp3#t=5" gives
     * "/a/b.mp3#t=5".
     */
    private String buildPathWithFragment(Uri uri) {
        String uriString = uri.toString();
        String fragment = null;

        if (uriString.contains("#")) {
            fragment = uriString.substring(uriString.indexOf('#'));
        }

        String path = uri.getPath();

        if (fragment != null) {
            return path + fragment;
        } else {
            return path;
        }
    }

    public Track loadTrack(Uri uri) {
        Track track = new Track();
        String path = buildPathWithFragment(uri);
        track.setBaseName(path);
        track.setFileName(buildDisplayName(uri));
        File file = new File(path);
        // When no file exists at the path, only the base name and file name are set.
        if (file.exists()) {
            // The file length in bytes, cast to int.
            track.setFileLength((int) file.length());
            try {
                readId3Tags(track);
            } catch (Exception ex) {
                Log.e("TrackService", "Error getting ID3 tags from track", ex);
            }
        }
        return track;
    }

    @SuppressLint("NewApi")
    private Track readId3Tags(Track track) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(track.getBaseName());
            // The title tag is stored as the custom name, and the artist tag is stored as the title.
            track.setCustomName(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            track.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        } finally {
            retriever.release();
        }
        return track;
    }

    /**
     * Load metadata for a track.
     *
     * @param url the URL of the track, including path and any fragment
     * @return the metadata for the track, or null if the URL cannot be parsed
     */
    public Track loadTrackFromString(String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return null;
        }

        return loadTrack(uri);
    }

    /**
     * Merge metadata for a list of tracks into one track that combines all of them.
     * Each field takes the first non-empty value found among the tracks.
     *
     * @param trackPaths paths to tracks
     * @return a single track with all their metadata combined
     */
    @Override
    public Track mergeMetadata(List<String> trackPaths) {
        Track track = new Track();

        // Each field takes the first value found, so list order decides precedence. An empty list
        // returns a track with every field unset.
        for (String path : trackPaths) {
            Track item = loadTrackFromString(path);
            if (track.getTitle() == null && item.getTitle() != null) {
                track.setTitle(item.getTitle());
            }
            if (track.getFileName() == null && item.getFileName() != null) {
                track.setFileName(item.getFileName());
            }
            // Zero counts as unset, so only a positive length is taken.
            if (track.getFileLength() == 0 && item.getFileLength() > 0) {
                track.setFileLength(item.getFileLength());
            }
            if (track.getCustomName() == null && item.getCustomName() != null) {
                track.setCustomName(item.getCustomName());
            }
            if (track.getBaseName() == null && item.getBaseName() != null) {
                track.setBaseName(item.getBaseName());
            }
        }

        return track;
    }
}
