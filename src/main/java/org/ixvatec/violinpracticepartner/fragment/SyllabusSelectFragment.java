/*
 * Lists the visible syllabi of one product group by year range and opens the product info screen
 * for the one tapped. setProductGroupId must run before onViewCreated, which looks up the group
 * and builds the list. onStart then calls finishIfSingle, which skips the list when it holds at
 * most one syllabus.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.activity.ProductInfoActivity;
import org.ixvatec.violinpracticepartner.catalog.ProductGroup;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.catalog2.GradeRepository;

public class SyllabusSelectFragment extends Fragment {
    private List<Syllabus> syllabi;
    private List<String> syllabusLabels;
    private ListView syllabusList;
    private String productGroupId = null;
    private ProductGroup productGroup = null;

    /**
     * With exactly one syllabus, its info screen opens and the activity finishes. With none,
     * openProductInfo returns on the null target, but the activity is still finished, so this
     * screen closes without opening anything.
     */
    private void finishIfSingle() {
        if (syllabi != null && syllabi.size() > 1) {
            return;
        }

        Syllabus target = null;
        if (syllabi != null && syllabi.size() != 0) {
            target = syllabi.get(0);
        }
        openProductInfo(target);
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void showSyllabi() {
        syllabi = productGroup.getVisibleSyllabi();
        // reverseOrder uses Syllabus's natural ordering, so the highest-ordered syllabus comes
        // first. The list from getVisibleSyllabi is sorted in place and held in the field that
        // finishIfSingle and the click handler read.
        Collections.sort(syllabi, Collections.reverseOrder());
        syllabusLabels = new ArrayList<String>();

        for (Syllabus syllabus : syllabi) {
            // Labels show only the year range through the syllabus_option string. They are added
            // in sorted order, so row i matches syllabi.get(i).
            syllabusLabels.add(getString(R.string.syllabus_option, syllabus.getYearRange()));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.list_large_arrow_button, R.id.listItemText, syllabusLabels);
        syllabusList.setAdapter(adapter);
        syllabusList.setOnItemClickListener((adapterView, view, i, l) -> openProductInfo(syllabi.get(i)));
    }

    public SyllabusSelectFragment() {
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

    public void setProductGroupId(String productGroupName) {
        this.productGroupId = productGroupName;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        syllabusList = v.findViewById(R.id.syllabusList);
         productGroup = GradeRepository.getInstance().getGradeById(productGroupId);
        showSyllabi();
    }

    private void openProductInfo(Syllabus syllabus) {
        if (syllabus == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), ProductInfoActivity.class);
        // The product is named to ProductInfoActivity by its title, as in the other catalog
        // screens.
        intent.putExtra("org.ixvatec.violinpracticepartner.activity.ProductInfo.productId", syllabus.getTitle());
        startActivity(intent);
    }
}
