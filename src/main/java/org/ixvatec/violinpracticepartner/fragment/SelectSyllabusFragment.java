/*
 * Shows the syllabus options of one product group and reports the user's choice through two
 * listener interfaces. loadSyllabus must be called first: it looks up the group by id and keeps
 * only its visible, entitled syllabi. On resume the option names are rebuilt at most once per
 * group. With zero or one entitled syllabus, the fragment reports that result (or null) and
 * finishes the host activity instead of waiting for a tap. A tapped row reports the raw option
 * name, not its formatted label.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.catalog.ProductGroup;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.catalog2.GradeRepository;
import org.ixvatec.violinpracticepartner.util.PieceNameLists;
import org.ixvatec.violinpracticepartner.util.StringEquality;

public class SelectSyllabusFragment extends Fragment {
    private OptionSelectionListener optionListener;
    private PieceSelectionListener pieceListener;
    /**
     * Holds the id of the group whose options are now in the adapter, so refreshOptions can skip
     * rebuilding for the same group.
     */
    private String selectedSyllabus = null;
    private ProductGroup product = null;
    private ListView listView;
    /**
     * Raw option names, kept in the same order as the adapter's labels so that a row position maps
     * straight to its name.
     */
    private List<String> syllabusOptions = new ArrayList();
    private List<Syllabus> pieces = new ArrayList();
    private ArrayAdapter<String> adapter;

    private void notifyOptionSelected(String option) {
        if (this.optionListener == null) {
            return;
        }

        this.optionListener.onOptionSelected(option);
    }

    private void finishIfSingle() {
        // With at most one entitled syllabus there is nothing to choose: an empty list reports
        // null, a single one reports that syllabus, and the activity is finished in both cases.
        if (this.pieces.size() <= 1) {
            this.notifyPieceSelected(this.pieces.size() == 0 ? null : this.pieces.get(0));
            if (this.getActivity() != null) {
                this.getActivity().finish();
            }
        }

    }

    private void setupList() {
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        // The adapter starts empty and refreshOptions fills it; it is built only when the fragment
        // has an activity.
        this.adapter =
                new ArrayAdapter(activity, R.layout.list_large_arrow_button, R.id.listItemText,
                        new ArrayList());
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(
                (parent, view, position, id) -> notifyOptionSelected(syllabusOptions.get(position)));
    }

    private void refreshOptions() {
        // Skips when no group is loaded or when the adapter already holds this group's options.
        if ((this.product == null) || (StringEquality
                .equalsNullSafe(this.selectedSyllabus, this.product.getId()))) {
            return;
        }

        List<String> options = PieceNameLists.collectNames(this.product.getAllPieces());
        // Names are sorted in descending string order, so for example B is listed before A.
        Collections.sort(options, Collections.reverseOrder());
        List<String> labels = new ArrayList<>();
        for (String option : options) {
            labels.add(this
                    .getString(R.string.syllabus_option, option));
        }

        // Both lists are replaced together so that positions in syllabusOptions and the adapter
        // labels stay matched.
        this.syllabusOptions = options;
        this.adapter.clear();
        this.adapter.addAll(labels);
        this.selectedSyllabus = this.product.getId();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onViewCreated has already built the adapter by this point, and refreshOptions fills it.
        this.refreshOptions();
        this.finishIfSingle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_syllabus, container, false);
    }

    public void loadSyllabus(String name) {
        this.product =
                GradeRepository.getInstance()
                        .getGradeById(name);
        // Clearing first means loading a second group replaces the first group's syllabi instead
        // of adding to them.
        this.pieces.clear();
        for (Syllabus syllabus : this.product.getVisibleSyllabi()) {
            if (syllabus.isEntitled()) {
                this.pieces.add(syllabus);
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.listView = ((ListView) view.findViewById(R.id.syllabusList));
        this.setupList();
    }

    private void notifyPieceSelected(Syllabus syllabus) {
        if (this.pieceListener != null) {
            this.pieceListener.onPieceSelected(syllabus);
        }

    }

    public void setPieceListener(PieceSelectionListener listener) {
        this.pieceListener = listener;
    }

    public void setOptionListener(OptionSelectionListener listener) {
        this.optionListener = listener;
    }

    public interface PieceSelectionListener {
        void onPieceSelected(Syllabus syllabus);
    }

    public interface OptionSelectionListener {
        void onOptionSelected(String option);
    }
}
