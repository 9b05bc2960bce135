/*
 * Builds a new AboutFragment on each onCreate; on recreation hostFragment leaves it unused and
 * keeps the restored one.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.os.Bundle;

import org.ixvatec.violinpracticepartner.fragment.AboutFragment;

/**
 * Hosts AboutFragment.
 */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new AboutFragment());
    }
}
