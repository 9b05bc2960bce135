/*
 * Hides the support action bar for every subclass once the inherited onCreate has run.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.os.Bundle;

public abstract class ThemedActivity extends AppBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
    }
}
