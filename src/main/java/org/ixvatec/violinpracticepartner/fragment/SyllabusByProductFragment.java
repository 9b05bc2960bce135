/*
 * Lists the syllabus names for one product group and opens the pieces screen for the syllabus
 * chosen, skipping the list when there is at most one. setProductGroupId must be called before
 * onViewCreated, which looks up the group and fills the list through showSyllabi. onStart then
 * calls finishIfSingle, which relies on the syllabi field that showSyllabi set. The outgoing
 * intent carries the group id and the chosen name, which may be null.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.activity.GetMorePiecesBySyllabusAndProductGroupActivity;
import org.ixvatec.violinpracticepartner.catalog.ProductGroup;
import org.ixvatec.violinpracticepartner.catalog2.GradeRepository;
import org.ixvatec.violinpracticepartner.util.PieceNameLists;

public class SyllabusByProductFragment extends Fragment {
    private String productGroupId = null;
    private ProductGroup productGroup = null;
    private ListView syllabusList;
    /**
     * Both stay null when showSyllabi returns early for a missing context, and finishIfSingle
     * treats that case like an empty list.
     */
    private List<String> syllabi = null;
    private List<String> syllabusLabels = null;

    private void openPiecesForSyllabus(@Nullable String syllabus) {
        Intent intent = new Intent(getActivity(), GetMorePiecesBySyllabusAndProductGroupActivity.class);
        intent.putExtra("org.ixvatec.violinpracticepartner.activity.GetMorePiecesBySyllabusAndProductGroupActivity.productGroup",
                productGroupId);
        intent.putExtra("org.ixvatec.violinpracticepartner.activity.GetMorePiecesBySyllabusAndProductGroupActivity.syllabus",
                syllabus);
        startActivity(intent);
    }

    /**
     * Two or more names keep the list on screen. Exactly one name opens its pieces directly, and
     * an empty or null list opens the pieces screen with a null syllabus. In both cases the host
     * activity is finished, so this chooser is not left on the back stack.
     */
    private void finishIfSingle() {
        if (syllabi != null && syllabi.size() > 1) {
            return;
        }

        if (syllabi != null && syllabi.size() != 0) {
            openPiecesForSyllabus(syllabi.get(0));
        }
        else {
            openPiecesForSyllabus(null);
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void showSyllabi() {
        if (getContext() == null) {
            return;
        }
        List<String> syllabi = PieceNameLists.getNames(productGroup);
        // Sorted in reverse natural order, so "B" is listed before "A". Labels are built in the
        // same order, which keeps label i and name i aligned for the click handler.
        Collections.sort(syllabi, Collections.reverseOrder());
        List<String> syllabusLabels = new ArrayList<>();

        for (String syllabus : syllabi) {
            syllabusLabels.add(getString(R.string.syllabus_option, syllabus));
        }
        this.syllabi = syllabi;
        this.syllabusLabels = syllabusLabels;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.list_large_arrow_button, R.id.listItemText, syllabusLabels);
        syllabusList.setAdapter(adapter);
        // The lambda captures the local list, which is the same object stored in the field, so
        // position i names the syllabus shown at row i.
        syllabusList.setOnItemClickListener((adapterView, view, i, l) -> openPiecesForSyllabus(syllabi.get(i)));
    }

    public SyllabusByProductFragment() {
    }


    @Override
    public void onStart() {
        super.onStart();
        finishIfSingle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_get_more_pieces_syllabus_select, container, false );
        return rootView;
    }

    public void setProductGroupId(String productGroupId) {
        this.productGroupId = productGroupId;
    }

    private void bindSyllabusList(@NonNull View rootView) {
        syllabusList = rootView.findViewById(R.id.syllabusList);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        bindSyllabusList(v);
        productGroup = GradeRepository.getInstance().getGradeById(productGroupId);
        showSyllabi();
    }
}
