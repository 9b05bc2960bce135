/*
 * Holds the catalog's Syllabus list and answers lookups over it. getInstance builds one shared
 * repository from CatalogLoader.getProducts on its first call, and every later call returns that
 * same object.
 */
package org.ixvatec.violinpracticepartner.catalog2;

import java.util.ArrayList;
import java.util.List;

import org.ixvatec.violinpracticepartner.catalog.Syllabus;

public class ExamRepository {
    private List<Syllabus> exams;
    private static ExamRepository instance;

    public ExamRepository(List<Syllabus> exams) {
        this.exams = exams;
    }

    public static ExamRepository getInstance() {
        if(instance == null) {
            instance = new ExamRepository(CatalogLoader.getInstance().getProducts());
        }
        return instance;
    }

    public List<Syllabus> getExams() {
        return exams;
    }

    /**
     * Keeps only syllabuses whose isPurchased is true, in catalog order, in a new list.
     */
    public List<Syllabus> getAvailableExams() {
        List<Syllabus> result = new ArrayList<>();
        for(Syllabus s : exams) {
            if (s.isPurchased()) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Matches getLabel exactly and with case. The first match wins, and null means none matched.
     */
    public Syllabus getExamByName(String name) {
        for(Syllabus s : exams) {
            if(s.getLabel().equals(name)) {
                return s;
            }
        }
        return null;
    }
}
