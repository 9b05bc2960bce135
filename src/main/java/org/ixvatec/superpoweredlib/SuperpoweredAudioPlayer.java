/*
 * Wraps a native audio engine and exposes one process-wide instance through getCurrent, which must
 * be called first because it runs init and so the native setup. Native code reports back through
 * the static onLoadedCallback and onEndOfTrackCallback, which forward to that instance and do
 * nothing after cleanUp clears it. Volumes, offsets, pitch and time stretch are cached in fields
 * so that update, polled every 100 ms on the main looper, can replay them once a new load
 * completes. playPlayable queues the start of playback for onLoaded. A MediaRecorder can record
 * alongside; its file is kept on load or end of track and deleted on cancel.
 */
package org.ixvatec.superpoweredlib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuperpoweredAudioPlayer {
    /**
     * Fallbacks are kept as strings because init parses them with Integer.parseInt exactly like
     * the AudioManager properties they replace.
     */
    private static final String BUFFER_SIZE = "512";
    private static final String SAMPLE_RATE = "44100";
    private static final String TAG = "SuperpoweredAudioPlayer";
    /**
     * Read by init only when the singleton is first created, so a new value must be assigned
     * before the first getCurrent call to take effect; the static block gives it a default.
     */
    public static String sLicenseKey;
    /**
     * The instance that getCurrent returns and the native callbacks forward to; null until the
     * first getCurrent call and again after cleanUp.
     */
    private static SuperpoweredAudioPlayer Current = null;

    static {
        sLicenseKey = "ExampleLicenseKey-WillExpire-OnNextUpdate";
        // Loading the library in the static initializer means it is loaded before any instance can
        // call a native method.
        System.loadLibrary("SuperpoweredBridge");
    }

    private Context mContext;
    private File mCurrentRecordingFile = null;
    /**
     * Loop bounds, in the units getTotalTime returns; update resets them to the whole track on
     * each new load, and setUpLoop sends them to the native side.
     */
    private double mLoopEnd;
    private double mLoopStart;
    private List<PlayerListener> mListeners;
    private MediaRecorder mRecorder;
    /**
     * Java-side record that the current load has been seen as finished. It is separate from the
     * native isAudioLoaded, becomes true only in update, and is reset by playPlayable so the next
     * load replays the cached settings.
     */
    private boolean mAudioLoaded;
    private boolean mLooping;
    /**
     * Maps part index to offset, and mVolumes maps part index to volume; both are cached so update
     * can resend every entry after a load.
     */
    private Map<Integer, Integer> mOffsets;
    /**
     * Actions waiting for the next load; onLoaded runs them in insertion order and removes them.
     */
    private List<Runnable> mOnLoadedActions;
    private double mPitch;
    /**
     * What this class believes about playback; update clears it when the native side reports
     * stopped, which also ends polling.
     */
    private boolean mPlaying;
    private String mPlayableId;
    private double mTimeStretch;
    private Map<Integer, Integer> mVolumes;
    private Handler mTimeHandler;
    // Polls the player state every 100 ms while active.
    private Runnable runnable = new Runnable() {
        public void run() {
            // The runnable reposts itself before update runs, so a removeCallbacks from update,
            // cleanUp or playPlayable removes this post and polling stops.
            SuperpoweredAudioPlayer.this.mTimeHandler.postDelayed(this, 100L);
            SuperpoweredAudioPlayer.this.update();
        }
    };

    public SuperpoweredAudioPlayer() {
        this.mOnLoadedActions = new ArrayList<Runnable>();
        this.mListeners = new ArrayList<PlayerListener>();
        this.mPlaying = false;
        this.mAudioLoaded = false;
        this.mLooping = false;
        // Bound to the main looper, so the polling runnable, update and the end-of-track listener
        // calls all run on the main thread.
        this.mTimeHandler = new Handler(Looper.getMainLooper());
        this.mPitch = 0.0;
        this.mTimeStretch = 1.0;
        this.mOffsets = new HashMap<Integer, Integer>();
        this.mVolumes = new HashMap<Integer, Integer>();
    }

    /**
     * Native setup, called once per instance from init with the license key and the parsed sample
     * rate and buffer size.
     */
    private native void SuperpoweredBridge(final String licenseKey, final int sampleRate, final int bufferSize);

    private void cleanUpRecording() {
        if (this.mRecorder == null) {
            return;
        }
        try {
            this.mRecorder.stop();
        }
        catch (RuntimeException ex) {
            // A recorder that was only prepared, or has received no audio yet, cannot stop; it is
            // released all the same.
        }
        this.mRecorder.release();
        this.mRecorder = null;
    }

    private native double currentTime();

    /**
     * Stops and releases the recorder but keeps the file, unlike cancelRecording, which deletes
     * it.
     */
    private void finishRecording() {
        this.cleanUpRecording();
        this.mCurrentRecordingFile = null;
    }

    /**
     * Creates and initializes the instance on the first call; later calls only swap the context,
     * so the audio properties read in init come from the context passed first. After cleanUp, the
     * next call builds and initializes a fresh instance.
     */
    public static SuperpoweredAudioPlayer getCurrent(final Context context) {
        if (SuperpoweredAudioPlayer.Current == null) {
            SuperpoweredAudioPlayer.Current = new SuperpoweredAudioPlayer();
            SuperpoweredAudioPlayer.Current.setContext(context);
            SuperpoweredAudioPlayer.Current.init();
        }
        else {
            SuperpoweredAudioPlayer.Current.setContext(context);
        }
        return SuperpoweredAudioPlayer.Current;
    }

    private void init() {
        // Use the device's native output sample rate and buffer size when available.
        String bufferSizeProperty = null;
        String sampleRateProperty = null;
        // AudioManager.getProperty is only available from API 17; below that both values stay null
        // and the defaults are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final AudioManager audioManager = (AudioManager)this.mContext.getSystemService(Context.AUDIO_SERVICE);
            sampleRateProperty = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            bufferSizeProperty = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }
        String sampleRate;
        // Each property falls back on its own, so a device that reports a sample rate but no
        // buffer size gets its own rate with the 512 default.
        if ((sampleRate = sampleRateProperty) == null) {
            sampleRate = SAMPLE_RATE;
        }
        String bufferSize;
        if ((bufferSize = bufferSizeProperty) == null) {
            bufferSize = BUFFER_SIZE;
        }
        // Both values must be decimal integer strings, because Integer.parseInt throws
        // NumberFormatException otherwise.
        this.SuperpoweredBridge(SuperpoweredAudioPlayer.sLicenseKey, Integer.parseInt(sampleRate), Integer.parseInt(bufferSize));
    }

    private native boolean isAudioLoaded();

    private native boolean isLooping();

    private native boolean isPlaying();

    private native void loadParts(final String[] paths);

    private native int numberOfParts();

    private native int offsetForPart(final int part);

    private native void onBackground();

    private native void onCleanUp();

    /**
     * Posted to the main-looper handler so that finishing the recording and the listener calls run
     * on the main thread rather than on the thread of the native callback.
     */
    private void onEndOfTrack() {
        this.mTimeHandler.post(new Runnable() {
            @Override
            public void run() {
                SuperpoweredAudioPlayer.this.finishRecording();
                for (PlayerListener listener : SuperpoweredAudioPlayer.this.mListeners) {
                    listener.onEndOfTrack();
                }
            }
        });
    }

    /**
     * Static entry point for the native side; the event is dropped when no instance is current.
     */
    public static void onEndOfTrackCallback() {
        if (SuperpoweredAudioPlayer.Current != null) {
            SuperpoweredAudioPlayer.Current.onEndOfTrack();
        }
    }

    private native void onExitLoop();

    private native void onForeground();

    /**
     * Runs directly on the caller's thread, not through the handler. The loop takes the head of
     * the list, removes it before running it, and repeats until the list is empty, so an action
     * that queues another also sees that one run in the same pass. Listeners are told only after
     * all queued actions have run.
     */
    private void onLoaded() {
        this.finishRecording();
        while (this.mOnLoadedActions.size() > 0) {
            final Runnable runnable = this.mOnLoadedActions.get(0);
            this.mOnLoadedActions.remove(runnable);
            runnable.run();
        }
        for (PlayerListener listener : this.mListeners) {
            listener.onLoaded();
        }
    }

    public static void onLoadedCallback() {
        if (SuperpoweredAudioPlayer.Current != null) {
            SuperpoweredAudioPlayer.Current.onLoaded();
        }
    }

    private native void onLoopBetween(final double start, final double end);

    private native void onPlayPause(final boolean play);

    private native void onSeekNow();

    private native void onSeekTo(final double percent);

    private native void onSeekToMs(final int ms);

    private native void onSetMute(final boolean mute);

    private native void onSetOffsetForPart(final int part, final int offset);

    private native void onSetPitch(final double pitch);

    private native void onSetTimeStrech(final double timeStretch);

    private native void onSetVolumeForPart(final int part, final int volume);

    private native void onStartAudioSystem();

    private native void onStopAudioSystem();

    private native void onStopPlayBack();

    /**
     * Sends nothing while the native side has no audio; the loop fields keep their values either
     * way.
     */
    private void setUpLoop() {
        if (this.isAudioLoaded()) {
            if (this.mLooping) {
                this.onLoopBetween(this.mLoopStart, this.mLoopEnd);
                Log.v("SuperpoweredAudio", "onLoopBetween : mLooping: " + this.mLooping + " start:" + this.mLoopStart + " end:" + this.mLoopEnd);
            }
            else {
                this.onExitLoop();
                Log.v("SuperpoweredAudio", "onExitLoop : mLooping: " + this.mLooping);
            }
        }
    }

    private native int totalTime();

    /**
     * Called from the polling runnable every 100 ms. The first branch runs once per load, on the
     * tick where the Java flag is still false but the native side reports loaded. It resets the
     * loop to the full track and resends every cached volume, offset, pitch and time stretch. The
     * second branch stops polling once playback that this class recorded as started has ended on
     * the native side.
     */
    private void update() {
        // Apply the stored settings once the audio has finished loading.
        if (!this.mAudioLoaded && this.isAudioLoaded()) {
            this.mAudioLoaded = this.isAudioLoaded();
            this.mLoopStart = 0.0;
            this.mLoopEnd = this.getTotalTime();
            for (final Integer part : this.mVolumes.keySet()) {
                this.onSetVolumeForPart(part, this.mVolumes.get(part));
            }
            for (final Integer part : this.mOffsets.keySet()) {
                this.onSetOffsetForPart(part, this.mOffsets.get(part));
            }
            this.onSetPitch(this.mPitch);
            this.onSetTimeStrech(this.mTimeStretch);
        }
        if (this.mPlaying && !this.getPlayingState()) {
            this.mPlaying = false;
            this.mTimeHandler.removeCallbacks(this.runnable);
        }
    }

    private native int volumeForPart(final int part);

    /**
     * Duplicates, as judged by equals, are ignored, so each listener is notified once per event.
     */
    public void addListener(final PlayerListener playerListener) {
        if (!this.mListeners.contains(playerListener)) {
            this.mListeners.add(playerListener);
        }
    }

    /**
     * Releases the recorder and deletes the file it was writing, if there is one.
     */
    public void cancelRecording() {
        this.cleanUpRecording();
        if (this.mCurrentRecordingFile != null) {
            this.mCurrentRecordingFile.delete();
            this.mCurrentRecordingFile = null;
        }
    }

    /**
     * Clears the singleton first, so native callbacks that arrive during or after the native
     * cleanup are dropped.
     */
    public void cleanUp() {
        SuperpoweredAudioPlayer.Current = null;
        if (this.mAudioLoaded) {
            this.mTimeHandler.removeCallbacks(this.runnable);
        }
        this.onCleanUp();
    }

    public void clearLoop() {
        this.mLooping = false;
        this.setUpLoop();
    }

    public void enteredBackground() {
        this.onBackground();
    }

    public void enteredForeground() {
        this.onForeground();
    }

    /**
     * This and the other getters guarded by isAudioLoaded return 0 until the native side has
     * audio.
     */
    public double getCurrentTime() {
        if (this.isAudioLoaded()) {
            return this.currentTime();
        }
        return 0.0;
    }

    public int getNumberOfParts() {
        if (this.isAudioLoaded()) {
            return this.numberOfParts();
        }
        return 0;
    }

    public int getOffset(final int part) {
        return this.offsetForPart(part);
    }

    public String getPlayableId() {
        return this.mPlayableId;
    }

    public boolean getPlayingState() {
        return this.isPlaying();
    }

    public int getTotalTime() {
        if (this.isAudioLoaded()) {
            return this.totalTime();
        }
        return 0;
    }

    public int getVolume(final int part) {
        return this.volumeForPart(part);
    }

    public boolean isLoaded() {
        return this.isAudioLoaded();
    }

    /**
     * Starts loading a new set of parts. The Java load flag is reset so update replays settings
     * for this load, and the caches are cleared so values for parts of the previous playable do
     * not carry over. The array index is the part number, so volumes {80, 50} become parts 0 and
     * 1; each value is sent to native at once and cached for replay. The queued action runs from
     * onLoaded: it sets play or pause, seeks only when startMs is positive, then starts polling
     * after 100 ms.
     */
    public void playPlayable(final String mPlayableId, final String[] partPaths, final int[] volumes, final int[] offsets, final double startMs, final boolean play) {
        this.mPlayableId = mPlayableId;
        if (this.mAudioLoaded) {
            this.mTimeHandler.removeCallbacks(this.runnable);
        }
        this.mAudioLoaded = false;
        this.loadParts(partPaths);
        this.mVolumes.clear();
        for (int i = 0; i < volumes.length; ++i) {
            this.setVolume(i, volumes[i]);
        }
        this.mOffsets.clear();
        for (int j = 0; j < offsets.length; ++j) {
            this.setOffset(j, offsets[j]);
        }
        this.mOnLoadedActions.add(new Runnable() {
            @Override
            public void run() {
                SuperpoweredAudioPlayer.this.onPlayPause(play);
                SuperpoweredAudioPlayer.this.mPlaying = play;
                if (startMs > 0.0) {
                    SuperpoweredAudioPlayer.this.seekToMs(startMs);
                }
                SuperpoweredAudioPlayer.this.mTimeHandler.postDelayed(SuperpoweredAudioPlayer.this.runnable, 100L);
            }
        });
    }

    public boolean playerIsLooping() {
        return this.isLooping();
    }

    /**
     * Any earlier recording is cancelled and its file deleted first. The MediaRecorder calls keep
     * the order it requires: the source before the output format, and the format before the output
     * file and encoder. If prepare fails, the recorder is null afterwards, so startRecording does
     * nothing.
     */
    public void prepareRecording(final File mCurrentRecordingFile) {
        this.cancelRecording();
        this.mCurrentRecordingFile = mCurrentRecordingFile;
        this.mRecorder = new MediaRecorder();
        this.mRecorder.setAudioEncodingBitRate(127000);
        this.mRecorder.setAudioChannels(2);
        this.mRecorder.setAudioSamplingRate(44100);
        this.mRecorder.setAudioSource(1);
        this.mRecorder.setOutputFormat(6);
        this.mRecorder.setOutputFile(mCurrentRecordingFile.getAbsolutePath());
        this.mRecorder.setAudioEncoder(3);
        try {
            this.mRecorder.prepare();
        }
        catch (IOException ex) {
            // A recorder that failed to prepare cannot start, so it is released and cleared.
            Log.e("SuperpoweredAudioPlayer", "Failed to prepare audio recording", ex);
            this.mRecorder.release();
            this.mRecorder = null;
        }
    }

    public void removeListener(final PlayerListener playerListener) {
        if (this.mListeners.contains(playerListener)) {
            this.mListeners.remove(playerListener);
        }
    }

    public void seekNow() {
        this.onSeekNow();
    }

    /**
     * Ignored until audio is loaded. The native side gets the absolute value truncated to int,
     * while listeners get the signed truncation, so 1234.9 reaches both as 1234.
     */
    public void seekToMs(final double ms) {
        if (this.isAudioLoaded()) {
            this.onSeekToMs((int)Math.abs(ms));
            for (PlayerListener listener : this.mListeners) {
                listener.onSeekMs((int)ms);
            }
        }
    }

    /**
     * The native side gets the full double, while listeners get it truncated, so 47.8 is reported
     * to them as 47.
     */
    public void seekToPercent(final double percent) {
        if (this.isAudioLoaded()) {
            this.onSeekTo(percent);
            for (PlayerListener listener : this.mListeners) {
                listener.onSeekPercent((int)percent);
            }
        }
    }

    /**
     * Returns the cached flag, which update changes on polling ticks; getPlayingState asks the
     * native side directly.
     */
    public boolean serviceIsPlaying() {
        return this.mPlaying;
    }

    public void setContext(final Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Negative arguments select defaults: start becomes 0 and end becomes the total time, which is
     * 0 before audio loads. With a total of 180000, setLoopPoints(-1, -1) loops from 0 to 180000.
     */
    public void setLoopPoints(final double start, final double end) {
        this.mLooping = true;
        this.mLoopStart = ((start < 0.0) ? 0.0 : start);
        this.mLoopEnd = ((end < 0.0) ? this.getTotalTime() : end);
        this.setUpLoop();
    }

    public void setMute(final boolean mute) {
        this.onSetMute(mute);
    }

    /**
     * Sent to native immediately, even before a load completes, and cached so update resends it
     * once the load finishes.
     */
    public void setOffset(final int part, final int offset) {
        this.mOffsets.put(part, offset);
        this.onSetOffsetForPart(part, offset);
    }

    /**
     * Always stored but sent only once audio is loaded; otherwise update applies it when the load
     * completes.
     */
    public void setPitch(final double mPitch) {
        this.mPitch = mPitch;
        if (this.isAudioLoaded()) {
            this.onSetPitch(mPitch);
        }
    }

    /**
     * Does nothing while no audio is loaded, and leaves the flag unchanged in that case too.
     */
    public void setPlayPause(final boolean mPlaying) {
        if (this.isAudioLoaded()) {
            this.onPlayPause(mPlaying);
            // Playing again restarts the polling that update stopped with the last playback.
            if (mPlaying && !this.mPlaying) {
                this.mTimeHandler.removeCallbacks(this.runnable);
                this.mTimeHandler.postDelayed(this.runnable, 100L);
            }
            this.mPlaying = mPlaying;
        }
    }

    /**
     * Same store-then-send-if-loaded pattern as setPitch; update applies the stored value after a
     * load.
     */
    public void setTimeStrech(final double mTimeStretch) {
        this.mTimeStretch = mTimeStretch;
        if (this.isAudioLoaded()) {
            this.onSetTimeStrech(mTimeStretch);
        }
    }

    /**
     * Like setOffset, the value is sent at once and cached for replay after the next load.
     */
    public void setVolume(final int part, final int volume) {
        this.mVolumes.put(part, volume);
        this.onSetVolumeForPart(part, volume);
    }

    public void startAudioSystem() {
        this.onStartAudioSystem();
    }

    /**
     * Does nothing when prepareRecording was never called or its prepare failed.
     */
    public void startRecording() {
        if (this.mRecorder != null) {
            this.mRecorder.start();
        }
    }

    public void stopAudioSystem() {
        this.onStopAudioSystem();
    }

    public void stopPlayBack() {
        if (this.isAudioLoaded()) {
            this.onStopPlayBack();
        }
    }

    /**
     * onEndOfTrack arrives on the main thread through the handler, onLoaded on whichever thread
     * invokes onLoadedCallback, and the seek events on the thread that called the seek method.
     */
    public interface PlayerListener
    {
        void onEndOfTrack();

        void onLoaded();

        void onSeekMs(final int ms);

        void onSeekPercent(final int percent);
    }
}
