/*
 * Each onCreate constructs a YourPiecesFragment; hostFragment adds it on first creation only, so
 * after recreation the restored fragment stays.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.os.Bundle;

import org.ixvatec.violinpracticepartner.fragment.YourPiecesFragment;

/**
 * Hosts YourPiecesFragment.
 */
public class YourPiecesActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new YourPiecesFragment());
    }
}
