package org.ixvatec.violinpracticepartner.catalog2;

import java.util.ArrayList;
import java.util.List;

import org.ixvatec.violinpracticepartner.catalog.Bundle2;

/**
 * Shared holder of the Bundle2 list from CatalogLoader.getProductGroups, created on the first
 * getInstance call.
 */
public class GradeRepository {
    private List<Bundle2> grades;
    private static GradeRepository instance;

    public GradeRepository(List<Bundle2> grades) {
        this.grades = grades;
    }

    public static GradeRepository getInstance() {
        if(instance == null) {
            instance = new GradeRepository(CatalogLoader.getInstance().getProductGroups());
        }
        return instance;
    }

    public List<Bundle2> getGrades() {
        return grades;
    }

    /**
     * Returns all the grade bundles, not just ones with content
     */
    public List<Bundle2> getGradeLevels() {
        List<Bundle2> result = new ArrayList<>();
        for(Bundle2 g : grades) {
            // Grade bundles are recognised by "grade" anywhere in the id, matched
            // case-sensitively.
            if (g.getId().contains("grade")) {
                result.add(g);
            }
        }
        return result;
    }

    /**
     * Same id filter as getGradeLevels, further limited to bundles whose hasPieces is true.
     */
    public List<Bundle2> getActiveGradeLevels() {
        List<Bundle2> result = new ArrayList<>();
        for(Bundle2 g : grades) {
            if (g.getId().contains("grade")) {
                if(g.hasPieces()) {
                    result.add(g);
                }
            }
        }
        return result;
    }

    /**
     * Exact id match. Returns null when nothing matches.
     */
    public Bundle2 getGradeByName(String name) {
        for(Bundle2 g : grades) {
            if(g.getId().equals(name)) {
                return g;
            }
        }
        return null;
    }
}
