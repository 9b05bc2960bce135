/*
 * Lets the user pick one of the purchased syllabi for a grade. loadSyllabus must run first; it
 * keeps only the purchased ones among the grade's visible syllabi. onViewCreated attaches an empty
 * adapter to the list. Each onResume then either picks the result automatically when there are
 * zero or one and finishes the activity, or refills the adapter with one year label per syllabus.
 * Both automatic and tapped choices reach the registered listener.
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
import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.catalog.ProductGroup;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.catalog2.GradeRepository;

public class PurchasedSyllabusSelectFragment extends Fragment {

    private ProductGroup grade;
    private List<Syllabus> products = new ArrayList<>();
    private ListView listView;
    private ArrayAdapter<String> adapter;
    private SyllabusSelectListener listener;

    public interface SyllabusSelectListener {
        void onProductSelected(Syllabus p);
    }

    // With at most one purchased syllabus, selects it directly and closes the screen.
    private boolean selectIfSingle(){
        if (products.size() > 1) {return false;}
        // With none purchased, the listener receives null instead of a syllabus.
        notifySelected(products.size() == 0 ? null : products.get(0));

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
        return true;
    }

    private void setupList(){
        FragmentActivity activity = getActivity();
        // Without an activity, no adapter is created and the list stays unwired.
        if (activity == null){return;}

        adapter = new ArrayAdapter<>(
                activity,
                R.layout.list_large_arrow_button,
                R.id.listItemText,
                new ArrayList<>());

        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes products directly because refreshList adds exactly one label
            // per syllabus in the same order.
            Syllabus p = products.get(position);
            notifySelected(p);
        });
    }

    private void refreshList(){
        // Before loadSyllabus has run there is nothing to show, so the adapter is left as is.
        if (grade == null){return;}

        adapter.clear();
        for (Syllabus p : products) {
            adapter.add(p.formatYears(true));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!selectIfSingle()){
            refreshList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_select_syllabus, container, false);
    }

    public void loadSyllabus(String gradeName){
        grade = GradeRepository.getInstance().getGradeById(gradeName);
        // Clearing first means loading again replaces the previous grade's syllabi instead of
        // adding to them.
        products.clear();
        for (Syllabus p : grade.getVisibleSyllabi()) {
            if (p.isPurchased()) { products.add(p); }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.syllabusList);
        setupList();
    }

    private void notifySelected(Syllabus p) {
        // With no listener set, selections are silently dropped.
        if (listener != null) listener.onProductSelected(p);
    }

    public void setListener(SyllabusSelectListener listener) {
        this.listener = listener;
    }

}
