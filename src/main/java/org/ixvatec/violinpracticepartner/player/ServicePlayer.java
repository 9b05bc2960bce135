/*
 * Implements Player by forwarding calls to AudioService through its binder. The constructor starts
 * binding, and until onServiceConnected stores the binder, most calls return early and getters
 * return 0 or false, while loop percentages are only stored. On connection the stored loop points
 * are sent and a SuperpoweredAudioPlayer listener is added that turns load and end-of-track events
 * into PlayerListener callbacks. release unbinds the connection.
 */
package org.ixvatec.violinpracticepartner.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.superpoweredlib.SuperpoweredAudioPlayer;
import org.ixvatec.violinpracticepartner.activity.MainActivity;
import org.ixvatec.violinpracticepartner.catalog.Track;
import org.ixvatec.violinpracticepartner.exception.AudioFormatNotSupportedException;
import org.ixvatec.violinpracticepartner.factory.ServiceFactory;
import org.ixvatec.violinpracticepartner.services.FormatFilter;
import org.ixvatec.violinpracticepartner.service.AudioService;

public class ServicePlayer implements Player {
    private static final String TAG = "b";
    private Context context;
    private AudioService.AudioBinder service;
    private Track piece;
    private FormatFilter formatChecker;
    private PlayerListener listener;
    private ServiceConnection connection = new BindingConnection();
    /**
     * Loop start and end are percentages of the duration and cover 0 to 99 until changed.
     */
    private int loopStart = 0;
    private int loopEnd = 99;
    /**
     * Set by stop and cleared by start; pause leaves it alone, which is how isReady tells a
     * stopped player from a paused one.
     */
    private boolean stopped = true;

    public ServicePlayer(Context context) {
        this.context = context;
        this.formatChecker = ServiceFactory.getInstance().createFormatFilter(this.context);
        this.bindService();
    }

    private void bindService() {
        // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later in
        // BindingConnection.
        this.context.bindService(new Intent(this.context, AudioService.class), this.connection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        // unbindService throws IllegalArgumentException when the connection is not bound, for
        // example on a second release; that case is only logged.
        try {
            this.context.unbindService(this.connection);
        } catch (IllegalArgumentException e) {
            Log.e(ServicePlayer.TAG, "Failed to unbind service", e);
        }
    }

    /**
     * Both values are scaled by one percent of the duration before being sent as loop points. For
     * example, a duration of 200 gives onePercent 2, so loopStart 25 becomes 50 and loopEnd
     * 99 becomes 198.
     */
    private void applyLoopPoints() {
        if (this.service != null) {
            // The stored values are percentages of the track duration.
            double onePercent = this.getDuration() / 100;
            this.service.setLoopPoints((float) (this.loopStart * onePercent),
                    (float) (onePercent * this.loopEnd));
        }
    }

    @Override
    public boolean isReady() {
        // Ready means no service yet, or not playing and stopped; && binds before ||, so a paused
        // player whose stopped flag is false is not ready.
        return this.service == null || !this.service.isPlaying() && this.stopped;
    }

    @Override
    public int getProgressPercent() {
        // Position over duration times 100, truncated; for example, 30 of 120 gives 25.
        return this.service == null ? 0 :
                (int) (this.service.getPosition() / this.service.getDuration() * 100);
    }

    @Override
    public double getDuration() {
        return this.service == null ? 0 : this.service.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return this.service == null ? false : this.service.isPlaying();
    }

    @Override
    public void hideNotification() {
        if (this.service == null) {
            return;
        }

        this.service.removeNotification();
    }

    @Override
    public void start() {
        if (this.service == null) {
            return;
        }

        this.stopped = false;
        this.service.setPlayPause(true);
        if (this.listener != null) {
            this.listener.onStarted();
        }
    }

    @Override
    public void release() {
        this.unbindService();
    }

    @Override
    public boolean isPaused() {
        return this.service == null ? false : !this.service.isPlaying();
    }

    @Override
    public void showNotification() {
        if (this.service == null) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(this.context.getString(R.string.app_name));
        // Once bound, isPaused is the negation of isPlaying, so exactly one of these two texts is
        // set when a piece is loaded, and neither is set with no piece.
        if (this.isPlaying() && (this.piece != null)) {
            builder.setContentText(String.format(this.context.getString(R.string.notification_playing),
                    this.piece.getDisplayName()));
        }

        if ((this.isPaused()) && (this.piece != null)) {
            builder.setContentText(String.format(this.context.getString(R.string.notification_paused),
                    this.piece.getDisplayName()));
        }

        Intent intent = new Intent(this.context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new one, and the EXTRA_PLAYER extra goes with it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("org.ixvatec.violinpracticepartner.activity.MainActivity.EXTRA_PLAYER", true);
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent already made with request
        // code 0.
        builder.setContentIntent(PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        this.service.applyNotification(builder);
    }

    public void reset() {
        if (this.service == null) {
            return;
        }

        // stop fires onStopped before onReset is fired below.
        this.stop();
        this.piece = null;
        if (this.listener != null) {
            this.listener.onReset();
        }

    }

    @Override
    public void stop() {
        if (this.service == null) {
            return;
        }

        this.stopped = true;
        // stopPlayback is called only when pause returns true.
        if (this.service.pause()) {
            this.service.stopPlayback();
        }

        // onStopped fires whether or not playback was running.
        if (this.listener != null) {
            this.listener.onStopped();
        }

    }

    @Override
    public void setLoopEnd(int percent) {
        this.loopEnd = percent;
        this.applyLoopPoints();
    }

    @Override
    public void pause() {
        if (this.service == null) {
            return;
        }

        // setPlayPause(false) is sent only while playing, but onPaused still fires when already
        // paused.
        if (this.service.isPlaying()) {
            this.service.setPlayPause(false);
        }

        if (this.listener != null) {
            this.listener.onPaused();
        }

    }

    @Override
    public void loadPiece(Track track, List<String> fileNames, int[] volumes, int startMs, boolean autoPlay)
            throws AudioFormatNotSupportedException {
        // The format check runs before the binder check, so an unsupported base name throws even
        // while unbound, while a supported one returns without loading if unbound.
        if (!this.formatChecker.isSupported(track.getBaseName())) {
            throw new AudioFormatNotSupportedException();
        }

        if (this.service == null) {
            return;
        }

        // Resetting stops the current track and fires onReset before the new piece is recorded.
        this.reset();
        this.piece = track;
        track.getFileNames();
        // File names come from the fileNames argument, and the extra int array holds one zero per
        // file.
        this.service.playTrack(track.getDisplayName(), fileNames.toArray(new String[fileNames.size()]), volumes,
                new int[fileNames.size()], startMs, autoPlay);
        if (this.listener != null) {
            this.listener.onPieceLoaded(this.piece);
        }

    }

    @Override
    public void refreshLoopPoints() {
        this.applyLoopPoints();
    }

    @Override
    public void setTempo(double tempo) {
        if (this.service == null) {
            return;
        }

        this.service.setTimeStretch(tempo);
    }

    @Override
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVolume(int part, int volume) {
        if (this.service == null) {
            return;
        }

        this.service.setVolume(part, volume);
    }

    @Override
    public void setLoopStart(int percent) {
        // Stored even when unbound; applyLoopPoints does nothing then, and onServiceConnected
        // sends the value later.
        this.loopStart = percent;
        this.applyLoopPoints();
    }

    @Override
    public double getPosition() {
        return this.service == null ? 0 : this.service.getPosition();
    }

    @Override
    public void seekTo(int percent) {
        if (this.service == null) {
            return;
        }

        this.service.seekToPercent(percent);
    }

    private class BindingConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Loop points set before binding are sent as soon as the binder is available.
            ServicePlayer.this.service = ((AudioService.AudioBinder) binder);
            ServicePlayer.this.applyLoopPoints();
            ServicePlayer.this.service.addListener(new SuperpoweredAudioPlayer.PlayerListener() {
                @Override
                public void onLoaded() {
                    if (ServicePlayer.this.listener != null) {
                        ServicePlayer.this.listener.onReady();
                    }

                }

                @Override
                public void onEndOfTrack() {
                    // Reaching the end stops playback, which sets stopped and fires onStopped.
                    ServicePlayer.this.stop();
                }

                @Override
                public void onSeekPercent(int percent) {
                }

                @Override
                public void onSeekMs(int position) {
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
