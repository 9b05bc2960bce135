/*
 * Runs the practice player screen by tying its transport buttons, looping seek bar, tempo wheel,
 * hands panel, count button and help overlay to the shared Player taken from PlayerManager. User
 * actions call the player directly. The player's listener callbacks go through refreshUi, which
 * updates the track name, play button, playing flag and times on the UI thread after a short
 * delay. A background thread polls every 50 ms and, when a piece is playing with no seek or
 * count-in under way, posts the progress percentage to a handler that moves the seek bar. setPiece
 * chooses a piece; playPiece loads the merged track for the selected category at an offset.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.activity.MenuActivity;
import org.ixvatec.violinpracticepartner.activity.YourPiecesActivity;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog.Track;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.services.HeaderCoverProvider;
import org.ixvatec.violinpracticepartner.services.MetadataMerger;
import org.ixvatec.violinpracticepartner.exception.AudioFormatNotSupportedException;
import org.ixvatec.violinpracticepartner.player.Player;
import org.ixvatec.violinpracticepartner.factory.ServiceFactory;
import org.ixvatec.violinpracticepartner.factory.PlayerManager;
import org.ixvatec.violinpracticepartner.view.ExpandingRelativeLayout;
import org.ixvatec.violinpracticepartner.view.RotateView;
import org.ixvatec.violinpracticepartner.view.SeekBarWithLoop;
import org.ixvatec.violinpracticepartner.view.ToggleImageButton;

/**
 * Every view field below is assigned in onViewCreated, so the listeners and helpers assume
 * bindViews has already run.
 */
public class PlayerFragment extends Fragment {
    private BaseSelectionFragment performersFragment;
    private ToggleImageButton playButton;
    private ToggleImageButton humanQuantizedButton;
    private ToggleImageButton speedshiftButton;
    private ToggleImageButton handsButton;
    private ToggleImageButton countButton;
    private RotateView speedshiftWheel;
    private ImageView speedshiftMarker;
    private ImageView speedshiftPipe;
    private TextView trackNameView;
    private SeekBarWithLoop playerSeekBar;
    private ImageView headerImage;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created on first use by formatTime and reused for every later call.
     */
    private SimpleDateFormat timeFormat;

    private MetadataMerger trackLoader;
    private Player audioPlayer;

    /**
     * Created in onCreateView on the main thread, so runnables posted to it run there.
     */
    private Handler uiHandler;
    private Runnable progressPoller;
    private Handler progressHandler;
    /**
     * Runs progressPoller from bindPlayerViews until onDestroyView interrupts it or the activity
     * finishes.
     */
    private Thread playbackThread;

    private Button menuButton;
    private ExpandingRelativeLayout wheelSectionLayout;
    private ExpandingRelativeLayout handsSectionLayout;

    private View helpView;
    private View help1View;
    private View help2View;

    /**
     * Null until setPiece is called; while null, playback requests return early and the times show
     * 0:00.
     */
    private Piece currentPiece;
    /**
     * Holds the last wheel factor even while speedshift is off; the player then gets 1.0 instead.
     */
    private float speedFactor = 1.0f;

    /**
     * Written by updatePlayingFlag and the stop button, read by the poller thread to decide
     * whether to push progress.
     */
    private boolean playing = false;
    /**
     * True from the first touch on the seek bar until shortly after the seek is sent, so the
     * poller doesn't move the bar under the finger.
     */
    private boolean seeking = false;
    /**
     * Set by startPlayback before a reload from the current position and cleared by the ready
     * callback or a load failure. While it is set, the times and play button stay frozen and the
     * poller sends nothing.
     */
    private boolean countingIn = false;
    /**
     * Forces the help overlay on the next resume; hideHelp clears it again.
     */
    private boolean helpVisible = false;

    /**
     * Fetches the services and shared player each time a view is built, and creates uiHandler on
     * the main thread for later posts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ServiceFactory.getInstance().createTrackPathProvider();
        trackLoader = ServiceFactory.getInstance().createMetadataMerger(getActivity());
        audioPlayer = PlayerManager.getInstance().getPlayer();

        // The button field is non-null only when fields remain from an earlier view of this
        // fragment; the wheel's tempo is then re-sent to the player fetched just above.
        if (speedshiftButton != null) {
            if (speedshiftButton.isChecked() && speedshiftWheel != null) {
                applySpeedFactor();
            }
        }

        View v = inflater.inflate(R.layout.fragment_player, container, false);

        uiHandler = new Handler();

        return v;
    }

    /**
     * Treats ms as an elapsed duration: with the UTC zone, 83000 ms formats as 1:23 with no local
     * offset added.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatTime(int ms) {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("m:ss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return timeFormat.format(new Date(ms));
    }

    @Override
    public void onViewCreated(View v, Bundle bundle) {
        super.onViewCreated(v, bundle);

        headerImage = (ImageView) v.findViewById(R.id.playerHeader);

        // The selection fragment comes from the layout and supplies the item lists, values and
        // selected piece used by playPiece and setPiece.
        performersFragment = (BaseSelectionFragment) getChildFragmentManager().findFragmentById(R.id.performersFragment);
        performersFragment.setListener(new BaseSelectionFragment.Listener() {
        });

        bindViews(v);
    }

    private void bindViews(View v) {
        menuButton = (Button) v.findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });

        bindHandsViews(v);
        // The listener goes on the player before the views exist; its callbacks reach those views
        // only through refreshUi's delayed post.
        bindPlayerListener(v);
        bindPlayerViews(v);
        bindCountView(v);
        bindSpeedshiftViews(v);
        bindHelpViews(v);
    }

    private void bindPlayerViews(View v) {
        trackNameView = (TextView) v.findViewById(R.id.selectTrack);
        // Selecting the view lets a marquee title scroll without needing focus.
        trackNameView.setSelected(true);
        trackNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPieceList();
            }
        });

        playButton = (ToggleImageButton) v.findViewById(R.id.playButton);
        playButton.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleImageButton b, boolean isChecked) {
                // Checked means paused: checking pauses a playing player and unchecking starts an
                // idle one. The isPlaying checks keep a repeated state from reissuing the call.
                if (isChecked) {
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.pause();
                    }
                } else {
                    if (!audioPlayer.isPlaying()) {
                        audioPlayer.start();
                    }
                }
            }
        });

        ImageButton stopButton = (ImageButton) v.findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing playing stops the poller's updates, so the bar stays at the loop's
                // start point (getFromPosition) instead of being overwritten.
                audioPlayer.stop();
                playing = false;
                playerSeekBar.setProgress(playerSeekBar.getFromPosition());
            }
        });

        playerSeekBar = (SeekBarWithLoop) v.findViewById(R.id.playerSeekBar);
        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            // Seeks to where the thumb was released. seeking stays true for one 50 ms poll
            // interval after seekTo, so the poller sends no progress in that window.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                audioPlayer.seekTo(seekBar.getProgress());
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    // ignored
                }
                seeking = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // Moving a loop slider jumps playback to the slider's position and starts the player
        // there.
        playerSeekBar.setOnSeekBarOverrideListener(new SeekBarWithLoop.OnSeekBarOverrideListener() {
            @Override
            public void onLoopSliderMoved(int progress) {
                audioPlayer.seekTo(progress);
                Log.d("PlayerFragment", "Progress Override: " + progress);
                audioPlayer.start();
            }
        });

        // Both loop points go to the player unchanged, whether or not the user moved them.
        playerSeekBar.setOnLoopPointsChangedListener(new SeekBarWithLoop.OnLoopPointsChangedListener() {
            @Override
            public void onLoopPointsChanged(int leftPoint, int rightPoint, boolean fromUser) {
                audioPlayer.setLoopStart(leftPoint);
                audioPlayer.setLoopEnd(rightPoint);
            }
        });

        currentTimeView = (TextView) v.findViewById(R.id.currentTime);
        totalTimeView = (TextView) v.findViewById(R.id.totalTime);
        // With no piece chosen yet, both time fields show 0:00.
        updateTimes();

        // Made on the main thread, so its handleMessage updates the seek bar there even though the
        // poller runs on its own thread.
        progressHandler = new ProgressHandler(playerSeekBar);

        // Polls the player while the activity is alive and forwards progress to the seek bar
        progressPoller = new Runnable() {
            @Override
            public void run() {
                try {
                    // Keeps looping while getActivity() is null. It ends once it reports finishing or
                    // onDestroyView interrupts the thread. Each pass sleeps 50 ms, which gives about 20
                    // updates per second.
                    while (getActivity() == null || !getActivity().isFinishing()) {
                        Thread.sleep(50L);
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateTimes();
                                }
                            });
                        // what 39 is the single code that ProgressHandler reacts to; arg1 carries
                        // the percentage the bar is set to.
                        if (audioPlayer != null && playing && !seeking && !countingIn) {
                            Message m = new Message();
                            m.what = 39;
                            m.arg1 = audioPlayer.getProgressPercent();
                            progressHandler.sendMessage(m);
                        }
                    }
                } catch (InterruptedException e) {
                    // ignored
                }
            }
        };
        // One poller thread per view; onDestroyView stops it by interrupting the sleep.
        playbackThread = new Thread(progressPoller);
        playbackThread.start();
    }

    private void bindSpeedshiftViews(View v) {
        speedshiftButton = (ToggleImageButton) v.findViewById(R.id.speedshiftButton);
        // The listener uses the wheel, marker and pipe assigned further down this method; they are
        // set before any toggle can fire.
        speedshiftButton.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleImageButton b, boolean isChecked) {
                applySpeedFactor();

                speedshiftWheel.setImageResource(isChecked ? R.drawable.shifter_wheel : R.drawable.shifter_wheel_off);
                speedshiftMarker.setImageResource(isChecked ? R.drawable.speedshift_marker : R.drawable.speedshift_marker_off);
                speedshiftPipe.setImageResource(isChecked ? R.drawable.pipe : R.drawable.pipe_off);
            }
        });
        // Raised above overlapping views in the layout, as are the wheel and marker below.
        speedshiftButton.bringToFront();

        speedshiftWheel = (RotateView) v.findViewById(R.id.speedshiftWheel);
        speedshiftWheel.setOnValueChangedListener(new RotateView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                applySpeedFactor();
            }
        });
        speedshiftWheel.bringToFront();

        humanQuantizedButton = (ToggleImageButton) v.findViewById(R.id.humanQuantizedButton);
        // Switching between the performance and quantized items reloads playback through
        // pulseButton, which also blocks the button for a second.
        humanQuantizedButton.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleImageButton b, boolean isChecked) {
                pulseButton(b);
            }
        });

        speedshiftPipe = (ImageView) v.findViewById(R.id.speedshiftPipe);
        speedshiftMarker = (ImageView) v.findViewById(R.id.speedshiftMarker);
        speedshiftMarker.bringToFront();
    }

    private void bindPlayerListener(View v) {
        audioPlayer.setListener(new Player.PlayerListener() {
            @Override
            public void onPieceLoaded(Track track) {
                refreshUi();
            }

            @Override
            public void onReset() {
                refreshUi();
            }

            @Override
            public void onStarted() {
                refreshUi();
            }

            @Override
            public void onStopped() {
                // After 250 ms the UI is refreshed and the play button returns to its paused look,
                // unless a count-in is running, in which case it is left alone until onReady ends
                // the count-in.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshUi();
                        if (!countingIn) {
                            checkPlayButton();
                        }
                    }
                }, 250L);
            }

            @Override
            public void onPaused() {
                refreshUi();
            }

            @Override
            public void onReady() {
                // Ends the count-in 250 ms after the ready callback. The loop points are re-sent only
                // if a count-in was running.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (countingIn) {
                            audioPlayer.refreshLoopPoints();
                        }
                        countingIn = false;
                        refreshUi();
                    }
                }, 250L);
            }
        });
    }

    /**
     * Returns at once when detached, then defers the update by 100 ms on uiHandler so callbacks
     * from any thread reach the views on the main thread.
     */
    private void refreshUi() {
        if (getActivity() == null) {
            return;
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have left its activity during the delay.
                if (getActivity() == null) {
                    return;
                }
                // uiHandler already runs on the main thread, so runOnUiThread runs this block
                // right away there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshes name, button, playing flag and times in that order on each
                        // callback.
                        updateTrackName();
                        updatePlayButtonState();
                        updatePlayingFlag();
                        updateTimes();
                    }
                });
            }
        }, 100L);
    }

    /**
     * Positions and durations are in milliseconds. A position of zero or below shows 0:00, and a
     * duration of zero or below leaves the last total shown.
     */
    private void updateTimes() {
        if (countingIn) {
            return;
        }

        if (audioPlayer != null && currentPiece != null) {
            double position = audioPlayer.getPosition();
            if (position > 0) {
                currentTimeView.setText(formatTime((int) position));
            } else {
                currentTimeView.setText(formatTime(0));
            }

            double duration = audioPlayer.getDuration();
            if (duration > 0) {
                totalTimeView.setText(formatTime((int) duration));
            }
        } else {
            currentTimeView.setText(formatTime(0));
            totalTimeView.setText(formatTime(0));
        }
    }

    private void updatePlayButtonState() {
        if (countingIn) {
            return;
        }

        // Only a player that is neither paused nor ready counts as playing and unchecks the
        // button; every other state, including a missing player, shows the paused look.
        if (audioPlayer != null && !audioPlayer.isPaused() && !audioPlayer.isReady()) {
            uncheckPlayButton();
        } else {
            checkPlayButton();
        }
    }

    /**
     * Sets the flag the poller reads: true only for a player that is playing with a piece loaded
     * and no count-in under way.
     */
    private void updatePlayingFlag() {
        if (countingIn) {
            playing = false;
        } else {
            if (audioPlayer != null && currentPiece != null && audioPlayer.isPlaying()) {
                playing = true;
            } else if (audioPlayer != null && audioPlayer.isReady()) {
                playing = false;
                if (!countingIn) {
                    // A ready player that isn't playing has its seek bar put back at the loop
                    // start.
                    playerSeekBar.setProgress(playerSeekBar.getFromPosition());
                }
            } else {
                playing = false;
            }
        }
    }

    /**
     * Text is written only when it differs from what is shown, so refreshes leave an unchanged
     * title untouched.
     */
    private void updateTrackName() {
        String shownName = trackNameView.getText().toString();
        if (currentPiece == null) {
            String trackName = getResources().getString(R.string.select_track);
            if (!shownName.equals(trackName)) {
                trackNameView.setText(trackName);
            }
        } else if (!currentPiece.getDisplayName().equals(shownName)) {
            trackNameView.setText(currentPiece.getDisplayName());
        }
    }

    /**
     * Blocks input for 100 ms before the restart and re-enables the button 1000 ms after it.
     */
    private void pulseButton(ToggleImageButton button) {
        animateButton(button, 100L, 1000L, true);
    }

    /**
     * Returns without effect when no piece is set. Otherwise disables the button, dims it to half
     * alpha when resume is true, waits timeBefore, restarts playback and re-enables the button
     * after timeAfter.
     */
    @SuppressLint("NewApi")
    private void animateButton(ToggleImageButton button, long timeBefore, long timeAfter, boolean resume) {
        if (currentPiece == null) {
            return;
        }
        button.setEnabled(false);
        if (resume) {
            ViewCompat.setAlpha(button, 0.5f);
        }
        try {
            // The wait runs on the calling thread, which for the toggle listener is the UI thread.
            Thread.sleep(timeBefore);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        startPlayback();
        Timer timer = new Timer();
        // The Timer fires on its own thread, so re-enabling is posted back to the UI thread. Its
        // one task ends the timer's thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the timer's thread once the button is restored.
                timer.cancel();
                // The fragment may have left its activity during the delay.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewCompat.setAlpha(button, 1f);
                        button.setEnabled(true);
                    }
                });
            }
        }, timeAfter);
    }

    /**
     * Needs the view bound, since it touches the seek bar and selection fragment. Position and
     * loop points reset only for a new track: switching from track A to B, or choosing a first
     * piece, seeks to 0. Picking A again keeps both.
     */
    public void setPiece(Piece piece) {
        if (audioPlayer != null) {
            // && binds tighter than ||, so this reads: both pieces exist and their ids differ, or
            // there is no current piece.
            if (currentPiece != null && piece != null && !currentPiece.getTrackId().equals(piece.getTrackId())
                    || currentPiece == null) {
                audioPlayer.seekTo(0);
                playerSeekBar.resetLoopPoints();
            }
        }

        // The piece is recorded as recently played before it becomes current, then playback
        // restarts from the beginning.
        PieceRepository.getInstance().saveRecentlyPlayed(piece);

        currentPiece = piece;
        performersFragment.setSelectedPiece(currentPiece);
        playFromStart();
    }

    /**
     * Loads the current piece starting at offset. The human toggle picks the performance items and
     * otherwise the quantized ones. It also sets the count button and header, then hands the
     * merged track to the player.
     */
    @SuppressLint("NewApi")
    private void playPiece(int offset) {
        String category = "quantized";
        if (humanQuantizedButton.isChecked()) {
            category = "performance";
        }
        // The selection fragment supplies the item list for the category, and the track is merged
        // from that list.
        List<String> items = performersFragment.getItemsFor(category);

        // The count button is usable only for pieces with a count-in. Otherwise it is disabled and drawn
        // at half alpha.
        countButton.setEnabled(currentPiece.hasCountIn());
        if (currentPiece.hasCountIn()) {
            countButton.setAlpha(1f);
        } else {
            countButton.setAlpha(0.5f);
        }

        if (getActivity() != null) {
            headerImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), HeaderCoverProvider.getHeaderCover(currentPiece)));
        }

        Track track = trackLoader.mergeMetadata(items);
        // With no merged track nothing is loaded and the player keeps its previous piece.
        if (track == null) {
            return;
        }

        try {
            int[] values = performersFragment.getValues();

            // The last argument is true only when a count-in was requested and the player is still
            // playing.
            audioPlayer.loadPiece(track, items, values, offset, countingIn && audioPlayer.isPlaying());
        } catch (AudioFormatNotSupportedException e) {
            e.printStackTrace();
            // Nothing loads, so no ready callback will end a count-in.
            countingIn = false;
        }
    }

    private void openPieceList() {
        Intent intent = new Intent(getActivity(), YourPiecesActivity.class);
        startActivity(intent);
    }

    /**
     * A playing or paused player reloads at its current position with a count-in; an idle one
     * starts the piece from 0.
     */
    private void startPlayback() {
        if (currentPiece == null) {
            return;
        }

        // This local shadows the field, so the poller's flag is not changed here.
        boolean playing;
        // The position is truncated to an int and passed unchanged as the load offset.
        int startTicks = (int) audioPlayer.getPosition();

        if (audioPlayer.isPlaying() || audioPlayer.isPaused()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playing) {
            countingIn = true;
            playPiece(startTicks);
        } else {
            playFromStart();
        }
    }

    /**
     * Both helpers return early when the button already shows the wanted state.
     */
    private void uncheckPlayButton() {
        if (!playButton.isChecked())
            return;
        playButton.applyChecked(false, false);
    }

    private void checkPlayButton() {
        if (playButton.isChecked())
            return;
        playButton.applyChecked(true, false);
    }

    /**
     * The reverse of collapseWheel: unchecks the hands button and shows the wheel section in place
     * of the hands section.
     */
    private void showHandsPanel() {
        handsButton.applyChecked(false, false);
        handsSectionLayout.collapse();
        wheelSectionLayout.expand();
    }

    /**
     * Shows the overlay when setHelpVisible asked for it or the stored flag is still false. The
     * flag is then written true, so without a request it appears on only one resume.
     */
    private void showHelpIfNeeded() {
        if (helpVisible || !getActivity().getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE).getBoolean("HasViewedHelp", false)) {
            showHelp();
            getActivity().getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE).edit().putBoolean("HasViewedHelp", true).apply();
        }
    }

    /**
     * Returns true only when it has just hidden a visible overlay, so the caller can tell whether
     * anything was dismissed.
     */
    public boolean dismissHelp() {
        if (helpView != null) {
            if (helpView.getVisibility() == View.VISIBLE) {
                hideHelp();
                return true;
            }
        }
        return false;
    }

    /**
     * Needs the speedshift button bound. When speedshift is off, the player gets 1.0 while the
     * wheel's factor is still kept in speedFactor.
     */
    private void applySpeedFactor() {
        speedFactor = computeSpeedFactor();
        if (audioPlayer != null) {
            audioPlayer.setTempo(speedshiftButton.isChecked() ? (double) speedFactor : 1.0d);
        }
    }

    // Maps the wheel position to a tempo factor from 0.5 (minimum) to 1.5 (maximum)
    private float computeSpeedFactor() {
        // Integer division takes half the wheel range as the centre. With a maximum of 100 the
        // centre is 50, so a value of 25 gives 1 + (-0.01)(25) = 0.75.
        float maxValue = (float) (speedshiftWheel.getMaxValue() / 2);
        float value = speedshiftWheel.getValue();
        if (value < maxValue) {
            return 1.0f + (-0.5f / maxValue) * (maxValue - value);
        }
        if (value > maxValue) {
            // Above the centre the negative slope is subtracted, so a value of 75 gives 1 -
            // (-0.01)(25) = 1.25.
            return 1.0f - (-0.5f / maxValue) * (value - maxValue);
        }
        return 1.0f;
    }

    /**
     * Releases the shared player when the fragment itself is destroyed, not just its view.
     */
    @Override
    public void onDestroy() {
        audioPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The poller belongs to this view; a new view starts its own.
        playbackThread.interrupt();
        super.onDestroyView();
    }

    /**
     * Leaving the screen while playing shows the player's notification, and onResume hides it
     * again.
     */
    @Override
    public void onPause() {
        if (audioPlayer.isPlaying()) {
            audioPlayer.showNotification();
        }
        super.onPause();
    }

    /**
     * Hides any notification from onPause, then checks whether the help overlay should appear.
     */
    @Override
    public void onResume() {
        super.onResume();

        audioPlayer.hideNotification();
        showHelpIfNeeded();
    }

    /**
     * Help runs in two steps: Next moves to step two and shows the wheel, Back returns to step one
     * with the hands panel, and Begin closes the overlay.
     */
    private void bindHelpViews(View v) {
        helpView = v.findViewById(R.id.help);
        help1View = v.findViewById(R.id.help1);
        help2View = v.findViewById(R.id.help2);

        help1View.findViewById(R.id.helpNextButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                help1View.setVisibility(View.GONE);
                help2View.setVisibility(View.VISIBLE);
                showHandsPanel();
            }
        });

        help2View.findViewById(R.id.helpBackButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                help2View.setVisibility(View.GONE);
                help1View.setVisibility(View.VISIBLE);
                collapseWheel();
            }
        });

        help2View.findViewById(R.id.helpBeginButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHelp();
            }
        });
    }

    /**
     * Each toggle of the count button tells the selection fragment to persist its values.
     */
    private void bindCountView(View v) {
        countButton = (ToggleImageButton) v.findViewById(R.id.countButton);
        ToggleImageButton.OnCheckedChangeListener countListener = new ToggleImageButton.OnCheckedChangeListener() {
            public void onCheckedChanged(ToggleImageButton button, boolean isChecked) {
                performersFragment.persistValues();
            }
        };

        countButton.setOnCheckedChangeListener(countListener);
    }

    private void bindHandsViews(View v) {
        wheelSectionLayout = (ExpandingRelativeLayout) v.findViewById(R.id.wheelSectionLayout);
        handsSectionLayout = (ExpandingRelativeLayout) v.findViewById(R.id.handsSectionLayout);
        handsButton = (ToggleImageButton) v.findViewById(R.id.speedshiftHandsButton);
        handsButton.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
            public void onCheckedChanged(ToggleImageButton button, boolean isChecked) {
                // A toggle during an expand or collapse animation is undone, so the button state
                // stays matched to the visible section.
                if (wheelSectionLayout.isAnimating() || handsSectionLayout.isAnimating()) {
                    button.applyChecked(!isChecked, false);
                } else if (isChecked) {
                    wheelSectionLayout.collapse();
                    handsSectionLayout.expand();
                } else {
                    handsSectionLayout.collapse();
                    wheelSectionLayout.expand();
                }
            }
        });
    }

    /**
     * Checks the hands button and shows the hands section; used when help opens, closes or steps
     * back.
     */
    private void collapseWheel() {
        handsButton.applyChecked(true, false);
        wheelSectionLayout.collapse();
        handsSectionLayout.expand();
    }

    /**
     * Closing help hides all three overlay views and leaves the hands section shown.
     */
    private void hideHelp() {
        help1View.setVisibility(View.GONE);
        help2View.setVisibility(View.GONE);
        helpView.setVisibility(View.GONE);
        collapseWheel();
        helpVisible = false;
    }

    /**
     * Opens the overlay at step one with the hands section shown.
     */
    private void showHelp() {
        collapseWheel();
        helpView.setVisibility(View.VISIBLE);
        help1View.setVisibility(View.VISIBLE);
        help2View.setVisibility(View.GONE);
    }

    private void playFromStart() {
        playPiece(0);
    }

    /**
     * Static, so it holds only the seek bar and no reference to the fragment.
     */
    private static class ProgressHandler extends Handler {
        private SeekBarWithLoop seekBar;

        public ProgressHandler(SeekBarWithLoop s) {
            seekBar = s;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 39:
                    // The bar is set only when the percentage has changed since the last message.
                    if (seekBar.getProgress() != msg.arg1) {
                        seekBar.setProgress(msg.arg1);
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Takes effect on the next onResume through showHelpIfNeeded.
     */
    public void setHelpVisible(boolean visible) {
        helpVisible = visible;
    }

    /**
     * Opens the menu screen as a separate activity, as openPieceList does for the piece list.
     */
    private void openMenu() {
        Intent intent = new Intent(getActivity(), MenuActivity.class);
        startActivity(intent);
    }
}
