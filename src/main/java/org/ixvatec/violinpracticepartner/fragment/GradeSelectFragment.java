/*
 * Lists the grade levels from GradeRepository. When one is tapped, it starts the product-group
 * selection activity with that group's id as an extra. onViewCreated loads the grades and binds
 * the ListView before populateGrades attaches an adapter, so the list rows and the grades field
 * match by position.
 */
package org.ixvatec.violinpracticepartner.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.activity.GetMorePiecesProductGroupSelectActivity;
import org.ixvatec.violinpracticepartner.catalog.ProductGroup;
import org.ixvatec.violinpracticepartner.catalog2.GradeRepository;

public class GradeSelectFragment extends Fragment {
    private List<ProductGroup> grades;
    private ListView gradeList;

    /**
     * Returns without setting an adapter when the fragment has no context, which leaves the list
     * empty. The ArrayAdapter shows each ProductGroup through its toString, inside the
     * listItemText view of each row.
     */
    private void populateGrades() {
        if (getContext() == null) {
            return;
        }
        ArrayAdapter<ProductGroup> adapter = new ArrayAdapter<>(getContext(), R.layout.list_large_arrow_button, R.id.listItemText, grades);
        gradeList.setAdapter(adapter);
        gradeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i maps straight into grades because the adapter was built on that same
                // list.
                openSyllabusSelect(grades.get(i));
            }
        });
    }

    public GradeSelectFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_select_grade, container, false );
        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        grades = GradeRepository.getInstance().getGradeLevels();
        gradeList = v.findViewById(R.id.gradeList);
        populateGrades();
    }

    /**
     * The intent is built from getActivity() without a check, so this relies on the click arriving
     * while the fragment is attached.
     */
    private void openSyllabusSelect(ProductGroup productGroup) {
        Intent intent = new Intent(getActivity(), GetMorePiecesProductGroupSelectActivity.class);
        intent.putExtra("org.ixvatec.violinpracticepartner.activity.GetMorePiecesSyllabusSelectActivity.productGroupId",
                productGroup.getId());
        Log.d("PARTNER", "Starting GetMorePiecesSyllabusSelectActivity");
        startActivity(intent);
    }
}
