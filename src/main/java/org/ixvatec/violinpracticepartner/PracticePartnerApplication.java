/*
 * Performs process-wide setup at launch. It sets the audio engine's license key, enables crash
 * report collection and publishes the application context statically. It then creates the track
 * path provider and initializes the player manager, catalog repositories, billing and analytics.
 * Last, it starts a background task that copies bundled audio for unfinished practice pieces from
 * assets into the pieces directory. The provider must exist before that task is built, because the
 * task receives it through its constructor.
 */
package org.ixvatec.violinpracticepartner;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.ixvatec.superpoweredlib.SuperpoweredAudioPlayer;
import org.ixvatec.violinpracticepartner.billing.PurchaseManager;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog2.ExamRepository;
import org.ixvatec.violinpracticepartner.catalog2.GradeRepository;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.config.AppConfig;
import org.ixvatec.violinpracticepartner.factory.ServiceFactory;
import org.ixvatec.violinpracticepartner.factory.PlayerManager;
import org.ixvatec.violinpracticepartner.services.TrackPathProvider;

public class PracticePartnerApplication extends Application {
    /**
     * Set in onCreate, so it is null for any code that runs before the application is created.
     */
    public static Context applicationContext;
    private TrackPathProvider trackPathProvider;

    private void copyDemoPieces() {
        final CopyPiecesTask copyPiecesTask = new CopyPiecesTask(this.getAssets(), this.trackPathProvider);
        // doInBackground ignores the single argument.
        copyPiecesTask.execute(new String[] { "" });
    }

    private void initLibraries() {
        PieceRepository.getInstance();
        ExamRepository.getInstance();
        GradeRepository.getInstance();
        PurchaseManager.initialize(this);
        new FlurryAgent.Builder().withLogEnabled(true).build(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the player manager is set up, because SuperpoweredAudioPlayer reads the
        // static key only when its singleton is first created.
        SuperpoweredAudioPlayer.sLicenseKey = "YOUR_SUPERPOWERED_LICENSE_KEY";
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        PracticePartnerApplication.applicationContext = this.getApplicationContext();
        this.trackPathProvider = ServiceFactory.getInstance().createTrackPathProvider();
        PlayerManager.getInstance().init(this);
        this.initLibraries();
        this.copyDemoPieces();
    }

    /**
     * Declared static, so the task holds no reference to the application object, only the asset
     * manager and provider passed to it.
     */
    private static class CopyPiecesTask extends AsyncTask<String, String, String> {
        private AssetManager assets;
        private TrackPathProvider trackPathProvider;

        CopyPiecesTask(final AssetManager assets, final TrackPathProvider trackPathProvider) {
            this.assets = assets;
            this.trackPathProvider = trackPathProvider;
        }

        /**
         * Copies one asset to the same relative name under the pieces directory. If something that
         * is not a directory sits at that path, it is deleted so mkdirs can create the directory.
         * An existing target file is left as it is, so each file is copied only once across
         * launches.
         */
        private void copyAsset(final String name) {
            final File piecesDir = new File(AppConfig.getInstance().getPiecesDir());
            if (!piecesDir.isDirectory()) {
                piecesDir.delete();
            }
            piecesDir.mkdirs();
            final File target = new File(piecesDir, name);
            if (!target.exists()) {
                try (final InputStream input = this.assets.open(name);
                     final FileOutputStream output = new FileOutputStream(target)) {
                    // Copies in 1 KB chunks, writing only the count each read returned, until read
                    // reports end of stream with -1.
                    final byte[] buffer = new byte[1024];
                    while (true) {
                        final int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        output.write(buffer, 0, read);
                    }
                }
                catch (Exception ex) {
                    // A partial copy is removed so the next launch copies the file again. Wrapped
                    // so that the per-piece catch in doInBackground logs it and moves on to the
                    // next piece.
                    target.delete();
                    throw new RuntimeException(ex);
                }
            }
        }

        @Override
        protected String doInBackground(final String... array) {
            try {
                for (final Piece piece : PieceRepository.getInstance().getPracticePieces()) {
                    // Only pieces that are not completed are copied. Quantized files are copied
                    // only when the piece has a quantized track name, and refreshTrack runs after each
                    // piece's files are copied.
                    if (!piece.isCompleted()) {
                        try {
                            for (final String path : this.trackPathProvider.getPaths(piece, "performance")) {
                                this.copyAsset(path);
                            }
                            if (piece.hasQuantizedTrackName()) {
                                for (final String path : this.trackPathProvider.getPaths(piece, "quantized")) {
                                    this.copyAsset(path);
                                }
                            }
                            this.trackPathProvider.refreshTrack(piece);
                        }
                        catch (Exception ex) {
                            Log.e("CopyPiecesTask", "Failed to copy demo piece: " + piece.getDisplayName(), ex);
                        }
                    }
                }
                return "done";
            }
            catch (Exception ex2) {
                Log.e("CopyPiecesTask", "Failed to copy demo pieces", ex2);
                return null;
            }
        }
    }
}
