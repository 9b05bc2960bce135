package org.ixvatec.violinpracticepartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.superpoweredlib.SuperpoweredAudioPlayer;
import org.ixvatec.violinpracticepartner.activity.MainActivity;
import org.ixvatec.violinpracticepartner.activity.MenuActivity;
import org.ixvatec.violinpracticepartner.activity.YourPiecesActivity;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.factory.StoreManager;
import org.ixvatec.violinpracticepartner.player.Player;
import org.ixvatec.violinpracticepartner.service.AudioService;
import org.ixvatec.violinpracticepartner.view.RotateView;
import org.ixvatec.violinpracticepartner.view.SeekBarWithLoop;
import org.ixvatec.violinpracticepartner.view.Slider;
import org.ixvatec.violinpracticepartner.view.ToggleImageButton;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PlayerTest extends AppTestCase {
    static final String PIECE_EXTRA = MainActivity.EXTRA_PIECE_ID;

    /** Taps a view the way a finger does: down, then up. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Opens the player, waits for the demo pieces and opens the given one through onNewIntent. */
    static ActivityController<MainActivity> openPiece(String pieceId) {
        waitFor(() -> PieceRepository.getInstance().getPieceByTitle(pieceId).isCompleted());
        Player player = StoreManager.getInstance().getStore();
        waitFor(() -> bound(player));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(PIECE_EXTRA, pieceId));
        waitFor(() -> SuperpoweredAudioPlayer.getCurrent(RuntimeEnvironment.getApplication()).isLoaded());
        return controller;
    }

    static boolean bound(Player player) {
        try {
            java.lang.reflect.Field field = player.getClass().getDeclaredField("service");
            field.setAccessible(true);
            return field.get(player) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void playsPausesSeeksLoopsAndStopsADemoPiece() {
        ActivityController<MainActivity> controller = openPiece("demo_twinkle");
        MainActivity activity = controller.get();
        SuperpoweredAudioPlayer engine = SuperpoweredAudioPlayer.getCurrent(activity);
        Player player = StoreManager.getInstance().getStore();
        waitFor(() -> "0:05".equals(text(activity, R.id.totalTime)));
        waitFor(() -> "Twinkle, Twinkle, Little Star".equals(text(activity, R.id.selectTrack)));
        assertEquals(2, engine.getNumberOfParts());
        assertTrue(activity.findViewById(R.id.countButton).isEnabled());

        ToggleImageButton play = activity.findViewById(R.id.playButton);
        tap(play);
        assertTrue(player.isPlaying());
        waitFor(() -> player.getPosition() > 100);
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
        seekBar.onStopTrackingTouch(seekBar.getSeekBar());
        assertEquals(50, player.getProgressPercent());
        activity.findViewById(R.id.stopButton).performClick();
        assertEquals(engine.getTotalTime() * 0.25, player.getPosition(), 1);
        assertEquals(25, seekBar.getProgress());
    }

    @Test
    public void tempoWheelPartsAndPerformanceSwitchReachTheEngine() throws Exception {
        MainActivity activity = openPiece("demo_twinkle").get();
        SuperpoweredAudioPlayer engine = SuperpoweredAudioPlayer.getCurrent(activity);
        RotateView wheel = activity.findViewById(R.id.speedshiftWheel);
        ToggleImageButton speedshift = activity.findViewById(R.id.speedshiftButton);
        tap(speedshift);
        turn(wheel, 1);
        assertEquals(0.5, timeStretch(engine), 0.001);
        turn(wheel, -1);
        turn(wheel, -1);
        assertEquals(1.5, timeStretch(engine), 0.001);
        tap(speedshift);
        assertEquals(1.0, timeStretch(engine), 0.001);

        tap(activity.findViewById(R.id.leftHandButton));
        assertEquals(0, engine.getVolume(0));
        assertEquals(100, engine.getVolume(1));

        tap(activity.findViewById(R.id.humanQuantizedButton));
        waitFor(() -> "demo_twinkle_q_melody.mp3".equals(engine.getPlayableId()) && engine.isLoaded());
    }

    @Test
    public void countButtonOnlyForFavouritesAndLinksToMenuAndPieces() {
        MainActivity activity = openPiece("demo_ode").get();
        assertFalse(activity.findViewById(R.id.countButton).isEnabled());
        activity.findViewById(R.id.menuButton).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.selectTrack).performClick();
        assertEquals(YourPiecesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpShowsOnFirstRunAndFromTheMenuAndBackClosesIt() {
        waitFor(() -> bound(StoreManager.getInstance().getStore()));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View help = activity.findViewById(R.id.help);
        assertEquals(View.VISIBLE, help.getVisibility());
        activity.findViewById(R.id.helpNextButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help2).getVisibility());
        activity.findViewById(R.id.helpBackButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help1).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(activity.isFinishing());

        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, help.getVisibility());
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
        Robolectric.buildService(AudioService.class, new Intent().setAction("ACTION_STOP")).create().startCommand(0, 1);
        assertFalse(engine.getPlayingState());
    }

    /** Turns the wheel a quarter turn: 1 clockwise from its start, -1 the other way. */
    private static void turn(RotateView wheel, int direction) {
        long now = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f;
        float y = ((ImageView) wheel.findViewById(R.id.rotateImage)).getDrawable().getIntrinsicHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + 100, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y + 100 * direction, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y + 100 * direction, 0));
    }

    static double timeStretch(SuperpoweredAudioPlayer engine) throws ReflectiveOperationException {
        java.lang.reflect.Field field = SuperpoweredAudioPlayer.class.getDeclaredField("mTimeStretch");
        field.setAccessible(true);
        return field.getDouble(engine);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
