/*
 * Shows the about screen: once the layout is inflated, onViewCreated wires up its views so three
 * text blocks respond to tapped links, a version label is filled in and a button opens the
 * AboutLibraries license list. The list opens only while the fragment is attached to an activity.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import org.ixvatec.clarinetpracticepartner.R;

public class AboutFragment extends Fragment {

    /**
     * Without LinkMovementMethod, links inside these texts would render but would not respond to
     * taps.
     */
    private void setupAboutViews(View v) {
        ((TextView) v.findViewById(R.id.aboutIxvatecText)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) v.findViewById(R.id.aboutMissionContactUsText)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) v.findViewById(R.id.aboutEtchText)).setMovementMethod(LinkMovementMethod.getInstance());

        // The label is built from this fixed value, so "1.0.24" is shown as "v1.0.24".
        String versionName = "1.0.24";
        ((TextView) v.findViewById(R.id.versionNumber)).setText(String.format("v%1$s", versionName));
        v.findViewById(R.id.aboutLibrariesButton).setOnClickListener(view -> showLibraries());
    }

    private void showLibraries() {
        // LibsBuilder.start needs an activity to launch from, so a detached fragment does nothing
        // here.
        if (getActivity() == null) {
            return;
        }

        LibsBuilder builder = new LibsBuilder();
        builder.withActivityStyle(Libs.ActivityStyle.DARK);
        // The string resource fields are handed to AboutLibraries, which reads library definitions
        // from them; "superpowered" is then added to the shown list by its identifier.
        builder.withFields(org.ixvatec.violinpracticepartner.R.string.class.getFields());
        builder.withLibraries("superpowered");
        builder.start(getActivity());
    }


    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_about, container, false );
        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setupAboutViews(v);
    }
}
