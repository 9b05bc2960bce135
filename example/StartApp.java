/*
 * Runs the launch path under Robolectric and prints what the first real screen shows: start()
 * creates the splash, moves the main looper's clock forward so the splash's delayed start fires,
 * and turns the recorded intent into an activity class. It then brings that activity through its
 * lifecycle with the same intent and walks its view tree depth-first.
 */
package org.ixvatec.violinpracticepartner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.ixvatec.violinpracticepartner.activity.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way the launcher does, with Robolectric as the host: the Application is
 * created, SplashActivity is launched, its delay passes and the screen it opens is printed.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash's next screen is only recorded if its delay fits in this second; otherwise
        // next is null and activityClass throws a NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        // Runs work the new screen posted during setup, so the printed tree includes it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // isShown also checks ancestors, and returning here skips the whole subtree.
        if (!view.isShown()) {
            return;
        }
        // A TextView with empty text falls through to the content-description branch.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + " [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
