/*
 * Passes a fresh MenuFragment to hostFragment, which sets the shared container layout and skips
 * adding the fragment after recreation.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.os.Bundle;

import org.ixvatec.violinpracticepartner.fragment.MenuFragment;

/**
 * Hosts MenuFragment.
 */
public class MenuActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new MenuFragment());
    }
}
