/*
 * Creates a HandsFragment on each onCreate and passes it to hostFragment, which adds it only when
 * no saved state exists.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.os.Bundle;

import org.ixvatec.violinpracticepartner.fragment.HandsFragment;

/**
 * Hosts HandsFragment.
 */
public class HandsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new HandsFragment());
    }
}
