package org.ixvatec.violinpracticepartner.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen of the app.
 */
public abstract class AppBaseActivity extends AppCompatActivity {
}
