/*
 * Decides whether a path is a supported audio file by taking the text after its last dot and
 * comparing it, ignoring case, with the extension list read from app resources at construction.
 */
package org.ixvatec.violinpracticepartner.services;

import android.content.Context;
import android.content.res.Resources;

import org.ixvatec.clarinetpracticepartner.R;

/**
 * Checks a file path against the list of audio formats supported by the app.
 */
public class AudioFormatChecker implements FormatFilter {

    private String[] extensions;

    public AudioFormatChecker(Context context) {
        Resources resources = context.getResources();
        resources.getStringArray(R.array.supported_audio_formats);
        extensions = resources.getStringArray(R.array.supported_audio_formats_extensions);
        resources.getStringArray(R.array.supported_audio_formats_human);
    }

    /**
     * Example: "songs/a.b.MP3" splits on dots into three parts and yields "MP3"; a path with no
     * dot yields an empty string.
     */
    private String extractExtension(String path) {
        String extension = "";

        if (!path.contains(".")) {
            return extension;
        }

        String[]parts = path.split("\\.");
        return parts[parts.length - 1];
    }

    @Override
    public boolean isSupported(String path) {
        // The search stops at the first case-insensitive match.
        String extension = extractExtension(path);
        boolean supported = false;
        for (String candidate : extensions) {
            if (candidate.equalsIgnoreCase(extension)) {
                supported = true;
                break;
            }
        }

        return supported;
    }
}
