/*
 * Declares the playback contract: loading a track from a list of part files with per-part volumes
 * and a start offset in milliseconds, transport control, tempo, and loop and seek points given as
 * percentages of the track. Implementations report events through PlayerListener.
 */
package org.ixvatec.violinpracticepartner.player;

import java.util.List;

import org.ixvatec.violinpracticepartner.catalog.Track;
import org.ixvatec.violinpracticepartner.exception.AudioFormatNotSupportedException;

public interface Player {
    double getPosition();

    void setTempo(double tempo);

    void setLoopStart(int percent);

    void setVolume(int part, int volume);

    void loadPiece(Track track, List<String> fileNames, int[] volumes, int startMs, boolean autoPlay)
            throws AudioFormatNotSupportedException;

    void setListener(PlayerListener listener);

    void refreshLoopPoints();

    void setLoopEnd(int percent);

    void pause();

    void seekTo(int percent);

    boolean isReady();

    int getProgressPercent();

    double getDuration();

    boolean isPlaying();

    void hideNotification();

    void start();

    void release();

    boolean isPaused();

    void showNotification();

    void stop();

    /**
     * Callbacks for loading, readiness, reset and transport changes.
     */
    interface PlayerListener {
        void onReady();

        void onPieceLoaded(Track track);

        void onReset();

        void onStarted();

        void onStopped();

        void onPaused();
    }
}
