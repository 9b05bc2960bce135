package org.ixvatec.violinpracticepartner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.android.billingclient.api.c_2;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.ixvatec.superpoweredlib.SuperpoweredAudioPlayer;
import org.ixvatec.violinpracticepartner.billing.DownloadQueue;
import org.ixvatec.violinpracticepartner.billing.PurchaseManager;
import org.ixvatec.violinpracticepartner.catalog2.CatalogLoader;
import org.ixvatec.violinpracticepartner.catalog2.ExamRepository;
import org.ixvatec.violinpracticepartner.catalog2.GradeRepository;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.catalog2.ProductRepository;
import org.ixvatec.violinpracticepartner.config.AppConfig;
import org.ixvatec.violinpracticepartner.factory.PlayerManager;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test on a freshly started app: Robolectric creates the Application before every
 * test, and this forgets the app's singletons and the store's purchases after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /** Downloads go to a closed port on this machine unless a test serves content. */
    @Before
    public void noContentServer() {
        System.setProperty("org.ixvatec.violinpracticepartner.apiBaseUrl", "http://127.0.0.1:1");
    }

    @After
    public void forgetApp() throws Exception {
        // The app's background work (copying the demo pieces, downloads) ends first, so none of it
        // recreates a singleton of this app while the next one starts.
        CountDownLatch backgroundDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(backgroundDone::countDown);
        backgroundDone.await(10, TimeUnit.SECONDS);
        System.clearProperty("org.ixvatec.violinpracticepartner.apiBaseUrl");
        SuperpoweredAudioPlayer current = (SuperpoweredAudioPlayer) field(SuperpoweredAudioPlayer.class, "Current").get(null);
        if (current != null) {
            current.cleanUp();
        }
        for (Class<?> type : new Class<?>[] { PurchaseManager.class, CatalogLoader.class, PieceRepository.class,
                ExamRepository.class, GradeRepository.class, ProductRepository.class, DownloadQueue.class,
                PlayerManager.class, AppConfig.class }) {
            field(type, "instance").set(null, null);
        }
        c_2.reset();
    }

    /** The named field of the type, made accessible. */
    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper, its clock keeping up with real time, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
