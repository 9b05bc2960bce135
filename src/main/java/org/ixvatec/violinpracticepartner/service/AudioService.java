/*
 * Runs as a bound Android service that owns the audio player. onCreate gets the player from
 * SuperpoweredAudioPlayer.getCurrent and, on Android O and later, creates the notification
 * channel. Each client that binds gets the same AudioBinder, whose methods forward to that player
 * and return a default or do nothing while the player is null, as it is after onDestroy. Clients
 * bring the service to the foreground with applyNotification and take it out with
 * removeNotification. A start command that carries ACTION_STOP stops playback and drops the
 * foreground notification.
 */
package org.ixvatec.violinpracticepartner.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.superpoweredlib.SuperpoweredAudioPlayer;

public class AudioService extends Service {
    private Binder binder;
    /**
     * Keeps its initial value until createNotificationChannel runs, which happens only on Android
     * O and later.
     */
    private String channelId = "";
    private SuperpoweredAudioPlayer player;

    /**
     * Gives bound clients control over the audio player.
     */
    public class AudioBinder extends Binder {
        /**
         * Used only by addListener, to reach a player when the service's own field is null.
         */
        private AudioService service;
        AudioBinder(AudioService s) {
            service = s;
        }
        public double getPosition() {
            // Position, part count and duration all fall back to 0 when there is no player.
            return player != null ? player.getCurrentTime() : 0;
        }
        public int getNumberOfParts() {
            return player != null ? player.getNumberOfParts() : 0;
        }
        public int getDuration() {
            return player != null ? player.getTotalTime() : 0;
        }
        public void removeNotification() {
            stopForegroundService();
        }
        public boolean isLoaded() {
            return player != null && player.isLoaded();
        }
        public boolean isPlaying() {
            return player != null && player.serviceIsPlaying();
        }
        /**
         * Pauses playback; false when there is no player or nothing is loaded to pause.
         */
        public boolean pause() {
            if (player == null || !player.isLoaded()) {
                return false;
            }
            player.setPlayPause(false);
            return true;
        }
        public void stopPlayback() {
            if (player != null) {
                player.stopPlayBack();
            }
        }
        public void playTrack(String playableId, String[] partPaths, int[] volumes, int[] offsets, double startMs, boolean play) {
            if (player != null) {
                player.playPlayable(playableId, partPaths, volumes, offsets, startMs, play);
            }
        }
        public void setTimeStretch(double t) {
            if (player != null) {
                player.setTimeStrech(t);
            }
        }
        public void setPlayPause(boolean b) {
            if(player != null) {
                player.setPlayPause(b);
            }
        }
        public void setVolume(int part, int volume) {
            if(player != null) {
                // Part indices at or above the loaded part count are ignored instead of being
                // passed to the player.
                if(part < getNumberOfParts()) {
                    player.setVolume(part, volume);
                }
            }
        }
        public void seekToPercent(double p) {
            if(player != null) {
                player.seekToPercent(p);
            }
        }
        public void setLoopPoints(float startPercentage, float endPercentage) {
            if(player != null) {
                player.setLoopPoints(startPercentage, endPercentage);
            }
        }
        public void applyNotification(NotificationCompat.Builder notification) {
            // Overwrites the builder's channel with this service's channel before the notification
            // is shown under NOTIFICATION_ID.
            notification.setChannelId(channelId);
            startForegroundNotification(notification.build());
        }

        public void addListener(SuperpoweredAudioPlayer.PlayerListener listenerToAdd) {
            if (player != null) {
                player.addListener(listenerToAdd);
            } else {
                // When there is no player, the listener is registered instead on the player that
                // getCurrent returns for this service.
                SuperpoweredAudioPlayer.getCurrent(service).addListener(listenerToAdd);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder is created once and reused, so every client binds to the same AudioBinder.
        if (binder == null) {
            binder = new AudioBinder(this);
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = SuperpoweredAudioPlayer.getCurrent(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // The player is cleaned up and cleared before the service leaves the foreground, so
            // binder calls made after this hit the null checks.
            player.cleanUp();
            player = null;
        }
        stopForegroundService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like any other command that is not a stop.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            if (player != null) {
                player.stopPlayBack();
            }
            stopForegroundService();
        }
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent, which the check above allows for.
        return START_STICKY;
    }

    /**
     * Create the notification channel
     * @return channel id
     */
    private String createNotificationChannel() {
        // This guard means the channel is created only once; later calls just return the stored
        // id.
        if ("".equals(channelId)) {
            channelId = "audio_service";
            CharSequence name = getString(R.string.download_service_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            String description = getString(R.string.download_service_notification_channel_description);
            channel.setDescription(description);
            channel.enableVibration(false);
            channel.enableLights(false);
            // Vibration, lights and sound are all turned off, so updates to this notification stay
            // silent.
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    public static final int NOTIFICATION_ID = 258;

    private void startForegroundNotification(Notification notification) {
        startForeground(NOTIFICATION_ID, notification);
    }

    private void stopForegroundService() {
        // Passing true also removes the notification posted by startForegroundNotification.
        stopForeground(true);
    }

    static final String ACTION_STOP = "ACTION_STOP";
}
