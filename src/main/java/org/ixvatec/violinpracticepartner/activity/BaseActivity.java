package org.ixvatec.violinpracticepartner.activity;

import android.widget.Toast;

/**
 * Base of the screens that keep the action bar.
 */
public abstract class BaseActivity extends AppBaseActivity {
    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
