/*
 * Robolectric tests that drive the practice player through its screen and through the audio engine
 * wrapper, then read results back from the shared Player, the engine and private fields reached by
 * reflection. openPiece is the usual entry point: it waits until the demo piece is completed in
 * PieceRepository and the Player from PlayerManager holds its service, hands the piece id to
 * MainActivity through onNewIntent, and waits for the engine to report a load. Taps are synthetic
 * touch events, and the main looper is idled by hand after taps and loads so that posted clicks
 * and delayed view updates run before the assertions. The DeviceMediaRecorder shadow adds recorder
 * state checks for the recording steps of the wrapper test.
 */
package org.ixvatec.violinpracticepartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.superpoweredlib.SuperpoweredAudioPlayer;
import org.ixvatec.violinpracticepartner.activity.MainActivity;
import org.ixvatec.violinpracticepartner.activity.MenuActivity;
import org.ixvatec.violinpracticepartner.activity.YourPiecesActivity;
import org.ixvatec.violinpracticepartner.catalog.Track;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.config.AppConfig;
import org.ixvatec.violinpracticepartner.exception.AudioFormatNotSupportedException;
import org.ixvatec.violinpracticepartner.factory.PlayerManager;
import org.ixvatec.violinpracticepartner.player.Player;
import org.ixvatec.violinpracticepartner.player.ServicePlayer;
import org.ixvatec.violinpracticepartner.service.AudioService;
import org.ixvatec.violinpracticepartner.view.RotateView;
import org.ixvatec.violinpracticepartner.view.SeekBarWithLoop;
import org.ixvatec.violinpracticepartner.view.Slider;
import org.ixvatec.violinpracticepartner.view.ToggleImageButton;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

public class PlayerTest extends AppTestCase {
    /**
     * Short alias for MainActivity's piece id extra, used by each intent here that opens a piece.
     */
    static final String PIECE_EXTRA = MainActivity.EXTRA_PIECE_ID;

    /** Taps a view the way a finger does: down, then up, and lets the click it posts run. */
    static void tap(View view) {
        // Both events share one timestamp and land at (1, 1) inside the view, so the pair reads as
        // a short tap with no movement.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the player, waits for the demo pieces and opens the given one through onNewIntent. */
    static ActivityController<MainActivity> openPiece(String pieceId) {
        // The lookup inside the lambda assumes the repository already has an entry for this id,
        // and the wait ends once that entry reports completion.
        waitFor(() -> PieceRepository.getInstance().getPieceByTrackId(pieceId).isCompleted());
        Player player = PlayerManager.getInstance().getPlayer();
        // The piece is sent only after bound() sees the player's service field set, so the load
        // goes to a player already connected to its service.
        waitFor(() -> bound(player));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The id arrives through onNewIntent on an activity that is already set up;
        // startedOnAPieceItPlaysItWithCountOnlyWhereItHasACountIn covers the launch-intent path
        // instead.
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(PIECE_EXTRA, pieceId));
        waitFor(() -> SuperpoweredAudioPlayer.getCurrent(RuntimeEnvironment.getApplication()).isLoaded());
        // lets the player's delayed screen updates after loading run, as they do before a user taps
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return controller;
    }

    /**
     * Reads the private service field of the player's runtime class. Wrapping the checked
     * reflection exception in AssertionError lets this be called inside the waitFor lambdas, and
     * it turns a renamed field into a test failure.
     */
    static boolean bound(Player player) {
        try {
            return field(player.getClass(), "service").get(player) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void playsPausesSeeksLoopsAndStopsADemoPiece() {
        ActivityController<MainActivity> controller = openPiece("demo_twinkle");
        MainActivity activity = controller.get();
        SuperpoweredAudioPlayer engine = SuperpoweredAudioPlayer.getCurrent(activity);
        Player player = PlayerManager.getInstance().getPlayer();
        // The labels are polled like the load itself, so the test does not depend on when the
        // screen fills them in.
        waitFor(() -> "0:05".equals(text(activity, R.id.totalTime)));
        waitFor(() -> "Twinkle, Twinkle, Little Star".equals(text(activity, R.id.selectTrack)));
        assertEquals(2, engine.getNumberOfParts());
        // The count button is enabled for this piece, in contrast with demo_ode in the
        // launch-intent test.
        assertTrue(activity.findViewById(R.id.countButton).isEnabled());

        ToggleImageButton play = activity.findViewById(R.id.playButton);
        tap(play);
        assertTrue(player.isPlaying());
        // Position must pass 100 before the activity is paused, so the notification check happens
        // while playback is under way.
        waitFor(() -> player.getPosition() > 100);
        // Pausing the activity while playing must leave exactly one notification. Resuming brings
        // the screen back before the second tap pauses playback.
        controller.pause();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        controller.resume();
        tap(play);
        assertFalse(player.isPlaying());

        SeekBarWithLoop seekBar = activity.findViewById(R.id.playerSeekBar);
        ((Slider) seekBar.findViewById(R.id.loopFromSlider)).setPosition(25, true);
        assertTrue(engine.playerIsLooping());
        seekBar.getSeekBar().setProgress(50);
        // setProgress from code is not a user drag, so onStopTrackingTouch is called directly to
        // make the seek bar pass the 50 percent position to the player.
        seekBar.onStopTrackingTouch(seekBar.getSeekBar());
        assertEquals(50, player.getProgressPercent());
        activity.findViewById(R.id.stopButton).performClick();
        // Stop returns to the loop start, not to zero: with a total time of 5000 the expected
        // position is 1250, within 1.
        assertEquals(engine.getTotalTime() * 0.25, player.getPosition(), 1);
        assertEquals(25, seekBar.getProgress());
    }

    @Test
    public void tempoWheelPartsAndPerformanceSwitchReachTheEngine() throws Exception {
        MainActivity activity = openPiece("demo_twinkle").get();
        SuperpoweredAudioPlayer engine = SuperpoweredAudioPlayer.getCurrent(activity);
        RotateView wheel = activity.findViewById(R.id.speedshiftWheel);
        ToggleImageButton speedshift = activity.findViewById(R.id.speedshiftButton);
        // Speedshift must be on before the wheel changes the tempo; turning it off again resets
        // the stretch to 1.0.
        tap(speedshift);
        // One clockwise quarter turn gives 0.5 and two turns back give 1.5, which fits steps of
        // 0.5 starting from 1.0.
        turn(wheel, 1);
        assertEquals(0.5, timeStretch(engine), 0.001);
        turn(wheel, -1);
        turn(wheel, -1);
        assertEquals(1.5, timeStretch(engine), 0.001);
        tap(speedshift);
        assertEquals(1.0, timeStretch(engine), 0.001);

        // The left-hand button mutes part 0 and leaves part 1 at full volume 100.
        tap(activity.findViewById(R.id.leftHandButton));
        assertEquals(0, engine.getVolume(0));
        assertEquals(100, engine.getVolume(1));

        // The performance switch swaps the loaded playable, so the wait covers both the new id and
        // the end of its load.
        tap(activity.findViewById(R.id.humanQuantizedButton));
        waitFor(() -> "demo_twinkle_q_melody.mp3".equals(engine.getPlayableId()) && engine.isLoaded());
    }

    @Test
    public void startedOnAPieceItPlaysItWithCountOnlyWhereItHasACountIn() {
        // These are the same waits as in openPiece, but the piece id goes in the launch intent so
        // that onCreate handles it.
        waitFor(() -> PieceRepository.getInstance().getPieceByTrackId("demo_ode").isCompleted());
        waitFor(() -> bound(PlayerManager.getInstance().getPlayer()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(PIECE_EXTRA, "demo_ode")).setup().get();
        waitFor(() -> "Ode to Joy".equals(text(activity, R.id.selectTrack)));
        // demo_ode has no count-in, so its count button is disabled, unlike the one for
        // demo_twinkle.
        assertFalse(activity.findViewById(R.id.countButton).isEnabled());
        activity.findViewById(R.id.menuButton).performClick();
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // selectTrack click.
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.selectTrack).performClick();
        assertEquals(YourPiecesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpShowsOnFirstRunAndFromTheMenuAndBackClosesIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View help = activity.findViewById(R.id.help);
        // A fresh setup counts as a first run here, so help is showing without any request.
        assertEquals(View.VISIBLE, help.getVisibility());
        activity.findViewById(R.id.helpNextButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help2).getVisibility());
        // Back returns from page 2 to page 1 without closing help.
        activity.findViewById(R.id.helpBackButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help1).getVisibility());
        // Back closes the help overlay, and the activity itself keeps running.
        activity.onBackPressed();
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(activity.isFinishing());

        // A full stop and restart must not bring help back once it has been closed.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, help.getVisibility());
        // EXTRA_SHOW_HELP on a new intent reopens help; Next and then Begin close it from page 2.
        controller.pause().newIntent(new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_SHOW_HELP, true)).resume();
        assertEquals(View.VISIBLE, help.getVisibility());
        activity.findViewById(R.id.helpNextButton).performClick();
        activity.findViewById(R.id.helpBeginButton).performClick();
        assertEquals(View.GONE, help.getVisibility());
    }

    @Test
    public void audioServiceStopActionStopsPlayback() {
        MainActivity activity = openPiece("demo_twinkle").get();
        tap(activity.findViewById(R.id.playButton));
        SuperpoweredAudioPlayer engine = SuperpoweredAudioPlayer.getCurrent(activity);
        assertTrue(engine.getPlayingState());
        // The service is built with an ACTION_STOP intent and given start id 1 with no flags; the
        // assertion then checks the engine the activity was using.
        Robolectric.buildService(AudioService.class, new Intent().setAction("ACTION_STOP")).create().startCommand(0, 1);
        assertFalse(engine.getPlayingState());
    }

    @Test
    public void recreatedPlayerKeepsOneFragmentAndEndsTheOldPoller() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The old fragment and its private playbackThread are captured before recreation, because
        // the new activity has its own.
        Fragment old = controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        Thread poller = (Thread) field(old.getClass(), "playbackThread").get(old);
        // Play is tapped so that playback is running when the activity is recreated.
        tap(controller.get().findViewById(R.id.playButton));
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Exactly one fragment means the restored fragment and a new one did not both end up
        // attached.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        // join waits up to 1000 ms; a thread still alive after that means the old fragment's
        // poller was left running.
        poller.join(1000);
        assertFalse(poller.isAlive());
    }

    @Test
    @Config(shadows = DeviceMediaRecorder.class)
    public void wrapperCallsReachTheEngineAndReadBack() throws Exception {
        waitFor(() -> PieceRepository.getInstance().getPieceByTrackId("demo_ode").isCompleted());
        waitFor(() -> bound(PlayerManager.getInstance().getPlayer()));
        SuperpoweredAudioPlayer engine = SuperpoweredAudioPlayer.getCurrent(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        // The listener records each callback as text in arrival order, so the list check below
        // tests both which callbacks fired and their sequence.
        engine.addListener(new SuperpoweredAudioPlayer.PlayerListener() {
            public void onEndOfTrack() { heard.add("end"); }
            public void onLoaded() { heard.add("loaded"); }
            public void onSeekMs(int ms) { heard.add("ms " + ms); }
            public void onSeekPercent(int percent) { heard.add("percent " + percent); }
        });
        String dir = AppConfig.getInstance().getPiecesDir();
        // A playable whose file does not exist is loaded first; the exact list checked below shows
        // that it produced no callback and did not stop the next load.
        engine.playPlayable("ode", new String[] { dir + "/missing_melody.mp3" }, new int[0], new int[0], 0, true);
        // Two parts with volumes 80 and 60 and offsets 5 and 7, starting at 1500.
        engine.playPlayable("ode", new String[] { dir + "/demo_ode_melody.mp3", dir + "/demo_ode_accomp.mp3" },
                new int[] { 80, 60 }, new int[] { 5, 7 }, 1500, true);
        waitFor(() -> heard.contains("loaded"));
        // The seek to the 1500 start is reported before the load completes, and nothing else
        // arrives.
        assertEquals("[ms 1500, loaded]", heard.toString());
        assertTrue(engine.getPlayingState());
        assertTrue(engine.serviceIsPlaying());
        // stopPlayBack must end the service's playback and the polling; the 200 ms idle lets
        // posted work run first.
        engine.stopPlayBack();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(engine.serviceIsPlaying());
        assertFalse(polling(engine));
        // setPlayPause(true) on its own must reschedule the polling runnable.
        engine.setPlayPause(true);
        assertTrue(polling(engine));
        // stopAudioSystem halts the clock while the player still counts as playing: the time read
        // after a 50 ms sleep must equal the one before, within 0.001.
        engine.stopAudioSystem();
        double held = engine.getCurrentTime();
        Thread.sleep(50);
        assertEquals(held, engine.getCurrentTime(), 0.001);
        assertTrue(engine.getPlayingState());
        // After a restart the clock must move past the held time again.
        engine.startAudioSystem();
        waitFor(() -> engine.getCurrentTime() > held);
        // The second part keeps the volume 60 and offset 7 passed at load.
        assertEquals(60, engine.getVolume(1));
        assertEquals(7, engine.getOffset(1));
        // These calls are only expected to complete without throwing.
        engine.setPitch(2);
        engine.setMute(true);
        engine.enteredBackground();
        engine.enteredForeground();

        // Loop points 1000 to 2000 turn looping on; seekToPercent(30) on a total of 5000 must land
        // near 1500, within 50.
        engine.setLoopPoints(1000, 2000);
        assertTrue(engine.playerIsLooping());
        engine.seekToPercent(30);
        assertEquals(engine.getTotalTime() * 0.3, engine.getCurrentTime(), 50);
        engine.clearLoop();
        assertFalse(engine.playerIsLooping());
        // Seeking to 30 before the end and applying the seek at once lets the end-of-track
        // callback fire and playback stop.
        engine.seekToMs(engine.getTotalTime() - 30);
        engine.seekNow();
        waitFor(() -> heard.contains("end"));
        assertFalse(engine.getPlayingState());

        // Preparing a recording that is never started, then preparing another one, must not throw
        // out of the wrapper.
        engine.prepareRecording(new File(dir, "unstarted.aac"));
        File recording = new File(dir, "take.aac");
        // The take file is created up front so that its deletion on cancel can be checked.
        assertTrue(recording.createNewFile());
        engine.prepareRecording(recording);
        engine.startRecording();
        engine.cancelRecording();
        assertFalse(recording.exists());
        // With the shadow, prepare throws IOException for the missing folder; start and cancel are
        // then expected to return without throwing.
        engine.prepareRecording(new File(dir, "missing/take.aac"));
        engine.startRecording();
        engine.cancelRecording();
    }

    /** Whether the engine wrapper's polling is scheduled on the main looper. */
    private static boolean polling(SuperpoweredAudioPlayer engine) throws ReflectiveOperationException {
        // hasCallbacks checks the handler for the wrapper's own private runnable, so a different
        // runnable posted on the same handler does not count.
        return ((Handler) field(SuperpoweredAudioPlayer.class, "mTimeHandler").get(engine))
                .hasCallbacks((Runnable) field(SuperpoweredAudioPlayer.class, "runnable").get(engine));
    }

    /**
     * MediaRecorder in the states a device keeps: prepare needs a folder to write to, start a
     * prepared recorder and stop a started one.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // The output path's parent must be an existing folder, as on a device. The IOException
            // goes through sneaky because this override declares no checked exception.
            if (!new File(getOutputPath()).getParentFile().isDirectory()) {
                throw DeviceMediaRecorder.<RuntimeException>sneaky(new IOException("no folder"));
            }
            super.prepare();
        }

        @Implementation
        @Override
        protected void start() {
            // Start is allowed only from the prepared state, so starting after a failed prepare
            // throws.
            if (getState() != STATE_PREPARED) {
                throw new IllegalStateException("not prepared");
            }
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            // Stop is allowed only while recording, which mirrors the check in start.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("not started");
            }
            super.stop();
        }

        @SuppressWarnings("unchecked")
        private static <E extends Exception> E sneaky(Exception e) throws E {
            // The cast to E is unchecked and erased, so the original exception is thrown
            // unchanged; the caller picks RuntimeException for E, so no throws clause is needed.
            throw (E) e;
        }
    }

    @Test
    public void servicePlayerAnswersBeforeItIsBound() throws Exception {
        // A freshly built ServicePlayer has no service yet; each getter must return a default and
        // setTempo must not throw.
        Player player = new ServicePlayer(RuntimeEnvironment.getApplication());
        assertEquals(0, player.getDuration(), 0);
        assertEquals(0, player.getProgressPercent());
        assertTrue(player.isReady());
        assertFalse(player.isPlaying() || player.isPaused());
        player.setTempo(1.5);
        Track track = new Track();
        track.setBaseName("/pieces/a_melody.mp3");
        // new int[2] passes two zeros, and an mp3 part loads without error while the player is
        // unbound.
        player.loadPiece(track, Arrays.asList("/pieces/a_melody.mp3"), new int[2], 0, false);
        track.setBaseName("/pieces/a_melody.wav");
        try {
            // The same call with a wav part must throw AudioFormatNotSupportedException.
            player.loadPiece(track, Arrays.asList("/pieces/a_melody.wav"), new int[2], 0, false);
            fail("a wav part is not played");
        } catch (AudioFormatNotSupportedException expected) {
        }
    }

    /** Turns the wheel a quarter turn: 1 clockwise from its start, -1 the other way. */
    private static void turn(RotateView wheel, int direction) {
        long now = SystemClock.uptimeMillis();
        // x is the wheel's horizontal centre; y is half the rotating drawable's intrinsic height.
        float x = wheel.getWidth() / 2f;
        float y = ((ImageView) wheel.findViewById(R.id.rotateImage)).getDrawable().getIntrinsicHeight() / 2f;
        // The finger starts 100 px right of centre and moves to 100 px below it for direction 1,
        // or above it for -1. Screen y grows downward, so direction 1 sweeps from three o'clock to
        // six o'clock, which is clockwise.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + 100, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y + 100 * direction, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y + 100 * direction, 0));
    }

    static double timeStretch(SuperpoweredAudioPlayer engine) throws ReflectiveOperationException {
        // Reads the wrapper's private mTimeStretch field, which the tempo test compares against
        // 0.5, 1.0 and 1.5.
        return field(SuperpoweredAudioPlayer.class, "mTimeStretch").getDouble(engine);
    }

    private static String text(MainActivity activity, int id) {
        // Converts the label's text to a String so it can be compared with equals.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
