/*
 * Covers what happens when the app starts. The splash screen hands off to the main player screen
 * after one second. The pieces screen loads the store's product details and the exam catalog, and
 * copies the bundled demo pieces into the pieces directory so they count as completed.
 */
package org.ixvatec.violinpracticepartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.activity.MainActivity;
import org.ixvatec.violinpracticepartner.activity.SplashActivity;
import org.ixvatec.violinpracticepartner.activity.YourPiecesActivity;
import org.ixvatec.violinpracticepartner.billing.PurchaseManager;
import org.ixvatec.violinpracticepartner.catalog2.ExamRepository;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.config.AppConfig;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestCase {
    static final String PACKAGE = ScreensTest.PACKAGE;

    @Test
    public void splashOpensThePlayerAfterOneSecond() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Advancing the main looper's clock by one second runs the splash screen's delayed start
        // of the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the very intent the splash started, so it sees the same
        // extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // With no piece chosen yet, the player shows its prompt.
        assertEquals("Tap here to choose a piece", ((TextView) main.findViewById(R.id.selectTrack)).getText().toString());
    }

    @Test
    public void startLoadsTheCatalogAsksTheStoreAndCopiesTheDemoPieces() {
        YourPiecesActivity screen = Robolectric.buildActivity(YourPiecesActivity.class).create().start().get();
        screen.findViewById(R.id.restorePieces).performClick();
        // Before the store's details arrive, restore only shows a toast asking to retry.
        assertEquals("Waiting for the store's details. Please try again shortly.", ShadowToast.getTextOfLatestToast());

        // Store details load asynchronously, so the test polls until they appear; six products are
        // expected.
        waitFor(() -> PurchaseManager.getInstance().getProductDetails() != null);
        assertEquals(6, PurchaseManager.getInstance().getProductDetails().size());
        assertEquals("Grade 1, both syllabi", ExamRepository.getInstance().getExamByName(PACKAGE + "grade1_complete").getDisplayName());
        // The demo pieces are copied to disk and marked completed, including their quantized
        // files, while g1_waltz has no files and stays incomplete.
        waitFor(() -> PieceRepository.getInstance().getPieceByTrackId("demo_ode").isCompleted());
        assertTrue(PieceRepository.getInstance().getPieceByTrackId("demo_twinkle").isCompleted());
        assertTrue(new File(AppConfig.getInstance().getPiecesDir(), "demo_twinkle_q_accomp.mp3").isFile());
        assertFalse(PieceRepository.getInstance().getPieceByTrackId("g1_waltz").isCompleted());
    }
}
