/*
 * Shows the grade selection fragment in the shared container. The fragment is added only on a
 * fresh start, so a recreated activity keeps the fragment the system restored.
 */
package org.ixvatec.violinpracticepartner.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.fragment.GradeSelectFragment;

public class GetMorePiecesGradeSelectActivity extends BaseActivity {
    /**
     * Assigned only on a fresh start. After recreation it stays null, because nothing looks up the
     * restored fragment.
     */
    private GradeSelectFragment gradeFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if(savedInstanceState == null) {
            // First-time init; create fragment
            gradeFragment = new GradeSelectFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, gradeFragment);
            fragmentTransaction.commit();
        }
    }
}
