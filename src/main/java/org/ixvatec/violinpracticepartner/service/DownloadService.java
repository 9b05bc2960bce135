/*
 * Each entry given to the binder's enqueueDownload joins a queue. startNextDownload takes the head
 * of the queue only when no task is running, and it skips entries that trackPathProvider reports
 * as having no missing tracks. A download sends the entry's purchase token as a header, saves the
 * response as a zip named after the entry's title, unpacks it into the pieces directory and
 * deletes the zip. The task's result string chooses onDownloadComplete or onDownloadFailed, and
 * both clear currentProduct and call startNextDownload, so the queue drains one entry at a time.
 */
package org.ixvatec.violinpracticepartner.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.activity.YourPiecesActivity;
import org.ixvatec.violinpracticepartner.catalog.CatalogEntry;
import org.ixvatec.violinpracticepartner.config.AppConfig;
import org.ixvatec.violinpracticepartner.factory.ServiceFactory;
import org.ixvatec.violinpracticepartner.services.TrackPathProvider;
import org.zeroturnaround.zip.ZipException;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Downloads queued catalog entries one at a time on an AsyncTask. It shows progress in a
 * foreground notification and refreshes each entry through trackPathProvider when it ends.
 */
public class DownloadService extends Service {
    /**
     * -1 means no download is on display, so the next progress notification is always posted.
     */
    private int progress = -1;
    /**
     * Holds the entry being downloaded. It is set in startNextDownload and cleared by a completion
     * handler, and the task reads its token and title in the background.
     */
    private CatalogEntry currentProduct;
    private String channelId = "";
    private List<CatalogEntry> queue = new ArrayList<>();
    private DownloadTask downloadTask;
    private TrackPathProvider trackPathProvider = ServiceFactory.getInstance().createTrackPathProvider();

    private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Set true only in onPostExecute, so it marks a task that has finished, and isFinished
         * reports it.
         */
        private boolean cancelled = false;
        @Override
        protected String doInBackground(String... params) {
            progress = 0;
            // With no URL argument the task returns null, which onPostExecute treats as a failure.
            if(params.length < 1) {
                return null;
            }
            URL url;
            try {
                url = new URL(params[0]);
            } catch (MalformedURLException e) {
                Log.e("DownloadTask", "Error creating URL.", e);
                return null;
            }

            try {
                int count;
                URLConnection conection = url.openConnection();

                if(url.getPath().contains("2022")) {
                    conection.setRequestProperty("Type", "mp3");
                }

                conection.setRequestProperty("AppId", getPackageName());

                // Without a current entry or a purchase token nothing is fetched, and the null
                // result is reported as a failed download.
                if(currentProduct == null || currentProduct.getPurchaseToken() == null) {
                    return null;
                }
                conection.setRequestProperty("PlayToken", currentProduct.getPurchaseToken());

                conection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = conection.getContentLength();

                // download the file
                File dir = new File(AppConfig.getInstance().getPiecesDir());
                dir.mkdirs();
                File saveFile = new File(dir, currentProduct.getTitle() + ".zip");
                // Deletes any zip left from an earlier attempt with the same title.
                saveFile.delete();

                // The streams are closed however the download ends.
                try (InputStream input = conection.getInputStream();
                     BufferedInputStream inputBuff = new BufferedInputStream(input);
                     OutputStream output = new FileOutputStream(saveFile)) {
                    // Reads go through a 1024-byte buffer, so progress is published at most once
                    // per chunk of up to 1024 bytes.
                    byte data[] = new byte[1024];

                    long total = 0;

                    int emptyReads = 0;
                    while ((count = inputBuff.read(data)) != -1) {
                        // total is a long so total * 100 cannot overflow. For example, 512 of 2048
                        // bytes publishes 25. Without a known length no percentage is published.
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) {
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        output.write(data, 0, count);
                        // Zero-byte reads are counted, and after 500 of them the download is
                        // abandoned with a null result instead of looping on.
                        if (count == 0) {
                            emptyReads++;
                        }
                        if (emptyReads == 500) {
                            return null;
                        }
                    }
                    output.flush();
                }

                try {
                    // Unpacking writes into the same pieces directory, and the finally block
                    // removes the zip whether or not unpacking succeeds.
                    ZipUtil.unpack(saveFile, dir);
                } finally {
                    saveFile.delete();
                }

                return "done";

            } catch (ZipException e) {
                // A zip error whose message mentions an invalid entry size returns "EZIPINV", and
                // any other zip error returns null. Both end in onDownloadFailed.
                if (e.getMessage() != null && e.getMessage().toLowerCase().contains("invalid entry size")) {
                    Log.e("DownloadTask", "Unzipping files, file is invalid", e);
                    return "EZIPINV";
                } else {
                    Log.e("DownloadTask", "Error unzipping files", e);
                    return null;
                }
            } catch (IOException e) {
                // The message is lower-cased so that an ENOSPC error from a full device is
                // recognised in either case. It is reported as "ENOSPC", which still ends as a
                // failure.
                if (e.getMessage() != null && e.getMessage().toLowerCase().contains("enospc")) {
                    Log.e("DownloadTask", "Error downloading or unzipping files, device has no storage", e);
                    return "ENOSPC";
                } else {
                    Log.e("DownloadTask", "Error IO downloading or unzipping files", e);
                    return null;
                }
            } catch (Exception e) {
                Log.e("DownloadTask", "Error downloading or unzipping files", e);
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            showProgressNotification(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Marking the task finished before the handlers run lets startNextDownload, which they
            // call, begin the next entry.
            cancelled = true;
            if(result != null && result.equals("done")) {
                DownloadService.this.onDownloadComplete();
            } else {
                DownloadService.this.onDownloadFailed();
            }
        }

        public boolean isFinished() {
            return cancelled;
        }
    }

    public class DownloadBinder extends Binder {
        public void enqueueDownload(CatalogEntry arg) {
            // Null entries are dropped here rather than queued.
            if(arg != null) {
                enqueueProduct(arg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return createBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel3();
        }
    }

    @Override
    public void onDestroy() {
        // A download still running when the last client unbinds ends with the service.
        if (downloadTask != null) {
            // cancel(true) may interrupt the running thread. After cancellation onPostExecute does
            // not run, so no next download starts.
            downloadTask.cancel(true);
        }
        stopForegroundNotification();
    }

    public static final int NOTIFICATION_ID = 457;
    /**
     * The failure notification has its own id, so the next download's progress notification does
     * not replace it.
     */
    public static final int FAILED_NOTIFICATION_ID = 458;

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    private void showProgressNotification(int newProgress) {
        // Repeated percentages are skipped, so the notification is rebuilt only when the number
        // changes. For example, many chunks that all give 25 post it once.
        if(progress == newProgress && progress != -1) {
            return;
        }
        progress = newProgress;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this, channelId);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getString(R.string.downloader_title));
        Intent i = new Intent(this, YourPiecesActivity.class);
        if(currentProduct != null) {
            // At 100 every byte has been read and unpacking comes next, so the text switches to
            // the unzipping message.
            if(newProgress < 100) {
                builder.setContentText(getString(R.string.downloading_product, currentProduct.getDisplayName(), newProgress));
            } else {
                builder.setContentText(getString(R.string.unzipping_product, currentProduct.getDisplayName()));
            }
        } else {
            builder.setContentText(getString(R.string.downloader));
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
        // Each call updates the notification under NOTIFICATION_ID and keeps the service in the
        // foreground while the download runs.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void showStartNotification() {
        showProgressNotification(0);
    }

    private void createNotificationChannel3() {
        // Called only on Android O and later; on older versions channelId keeps its initial value.
        channelId = "download_service";
        CharSequence name = getString(R.string.download_service_notification_channel_name);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        String description = getString(R.string.download_service_notification_channel_description);
        channel.setDescription(description);
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setSound(null, null);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(channel);
    }

    private IBinder createBinder() {
        return new DownloadBinder();
    }

    private boolean isDownloadTaskFinished() {
        // Having no task yet counts as finished, so the first entry can start.
        if(downloadTask == null) {
            return true;
        }
        return downloadTask.isFinished();
    }

    private void startDownload(CatalogEntry p) {
        downloadTask = new DownloadTask();
        showStartNotification();
        downloadTask.execute(buildDownloadUrl(p.getTitle()));
    }

    private void showErrorNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this, channelId);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getString(R.string.downloader_title));
        builder.setAutoCancel(true);
        Intent intent = new Intent(this, YourPiecesActivity.class);
        if(currentProduct != null) {
            builder.setContentText(getString(R.string.error_downloading_product, currentProduct.getDisplayName()));
        } else {
            builder.setContentText(getString(R.string.error_downloading));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification is removed before the error is posted, and setAutoCancel lets
        // a tap dismiss the error.
        mNotifyManager.cancel(NOTIFICATION_ID);
        mNotifyManager.notify(FAILED_NOTIFICATION_ID, builder.build());
    }

    private void onDownloadFailed() {
        progress = -1;
        // showErrorNotification reads currentProduct for its text, so it must run before
        // currentProduct is cleared.
        stopForegroundNotification();
        showErrorNotification();
        trackPathProvider.refreshItem(currentProduct);
        currentProduct = null;
        startNextDownload();
    }

    private void onDownloadComplete() {
        progress = -1;
        stopForegroundNotification();
        // The entry is refreshed before it is cleared, and clearing it lets startNextDownload take
        // the next entry.
        trackPathProvider.refreshItem(currentProduct);
        currentProduct = null;
        startNextDownload();
    }

    private void enqueueProduct(CatalogEntry p) {
        queue.add(p);
        startNextDownload();
    }

    /**
     * Download the next item in the queue unless a download is still running
     */
    private void startNextDownload() {
        // && binds tighter than ||, so this returns when the queue is empty, or when a task is
        // still running and an entry is current. For example, enqueuing while a download runs only
        // appends to the queue.
        if(!isDownloadTaskFinished() && currentProduct != null || queue.size() < 1) {
            return;
        }
        currentProduct = queue.get(0);
        queue.remove(0);
        trackPathProvider.refreshItem(currentProduct);
        if(trackPathProvider.hasMissingTracks(currentProduct)) {
            startDownload(currentProduct);
        } else {
            // Each entry with nothing missing is skipped by one more recursive call, without
            // touching the notification.
            startNextDownload();
        }
    }

    private String buildDownloadUrl(String p) {
        // The title goes into the URL unchanged, so a title "X" gives the base URL followed by
        // "/productdownloads/X".
        return AppConfig.getInstance().getApiBaseUrl() + "/productdownloads/" + p;
    }
}
