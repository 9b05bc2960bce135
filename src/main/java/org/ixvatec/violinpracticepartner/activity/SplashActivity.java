/*
 * Shows a splash layout and opens MainActivity after the screen has been in the foreground for one
 * second. It then finishes, so back does not return to it. The delayed task is posted in onResume
 * and removed in onPause, so leaving the screen cancels the launch and coming back starts the full
 * delay again.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import org.ixvatec.clarinetpracticepartner.R;

public class SplashActivity extends AppCompatActivity {
    /**
     * One Runnable instance is kept so that removeCallbacks in onPause matches exactly the task
     * posted in onResume.
     */
    private Runnable launchMainTask = this::navigateToMain;
    private Handler handler;

    private void cancelNavigation() {
        handler.removeCallbacks(launchMainTask);
    }

    private void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void scheduleNavigation() {
        // The delay is 1000 ms.
        handler.postDelayed(launchMainTask, 1000L);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The Handler is created here, before onResume first posts to it, and is tied to the main
        // thread's looper.
        handler = new Handler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelNavigation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scheduleNavigation();
    }
}
