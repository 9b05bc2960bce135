package org.ixvatec.violinpracticepartner.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.ixvatec.clarinetpracticepartner.R;

/**
 * Base of the screens that keep the action bar.
 */
public abstract class BaseActivity extends AppBaseActivity {
    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Hosts the fragment in the shared fragment container layout. On recreation the restored
     * fragment is kept instead of adding a duplicate.
     */
    protected void hostFragment(Bundle savedInstanceState, Fragment fragment) {
        setContentView(R.layout.activity_fragment_container);
        if(savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, fragment);
            fragmentTransaction.commit();
        }
    }
}
