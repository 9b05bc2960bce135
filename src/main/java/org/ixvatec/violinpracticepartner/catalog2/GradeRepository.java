/*
 * Treats any group whose id contains the text "grade" as a grade level and filters the shared
 * ProductGroup list on that test. Each getter scans the list in a straight line and keeps catalog
 * order.
 */
package org.ixvatec.violinpracticepartner.catalog2;

import java.util.ArrayList;
import java.util.List;

import org.ixvatec.violinpracticepartner.catalog.ProductGroup;

/**
 * Shared holder of the ProductGroup list from CatalogLoader.getProductGroups, created on the first
 * getInstance call.
 */
public class GradeRepository {
    private List<ProductGroup> grades;
    private static GradeRepository instance;

    public GradeRepository(List<ProductGroup> grades) {
        this.grades = grades;
    }

    public static GradeRepository getInstance() {
        if(instance == null) {
            instance = new GradeRepository(CatalogLoader.getInstance().getProductGroups());
        }
        return instance;
    }

    public List<ProductGroup> getGrades() {
        return grades;
    }

    /**
     * Returns all the grade bundles, not just ones with content
     */
    public List<ProductGroup> getGradeLevels() {
        List<ProductGroup> result = new ArrayList<>();
        for(ProductGroup g : grades) {
            // The substring test is case-sensitive, so an id such as "violin-grade-3" matches
            // while "Grade3" does not.
            if (g.getId().contains("grade")) {
                result.add(g);
            }
        }
        return result;
    }

    public List<ProductGroup> getActiveGradeLevels() {
        List<ProductGroup> result = new ArrayList<>();
        for(ProductGroup g : grades) {
            if (g.getId().contains("grade")) {
                // Uses the same id test as getGradeLevels and adds hasPieces, so grades without
                // content are left out.
                if(g.hasPieces()) {
                    result.add(g);
                }
            }
        }
        return result;
    }

    public ProductGroup getGradeById(String id) {
        for(ProductGroup g : grades) {
            // Matches the id exactly and with case. The first match wins, and null means none
            // matched.
            if(g.getId().equals(id)) {
                return g;
            }
        }
        return null;
    }
}
