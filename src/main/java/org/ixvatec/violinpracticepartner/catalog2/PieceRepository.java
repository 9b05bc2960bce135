/*
 * Serves the catalog's pieces as filtered lists, lookups and groupings through a shared instance
 * that takes its list from CatalogLoader.getTracks. It also keeps up to three recently played
 * track ids in shared preferences, joined with "|" into one string. saveRecentlyPlayed reads the
 * stored list, moves the piece to the front and writes it back. getRecentlyPlayedPieces maps the
 * stored ids back to pieces through piecesForNames. Because "|" is the delimiter, ids are stored
 * with every "|" removed and are compared the same way.
 */
package org.ixvatec.violinpracticepartner.catalog2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.ixvatec.violinpracticepartner.PracticePartnerApplication;
import org.ixvatec.violinpracticepartner.catalog.ItemIndex;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog.PieceGroup;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.util.PieceGroupComparators;
import org.ixvatec.violinpracticepartner.util.PieceComparators;
import org.ixvatec.violinpracticepartner.util.StringEquality;

public class PieceRepository {
    private List<Piece> pieces;
    private static PieceRepository instance;

    /**
     * The list is stored as given and not copied, so later changes to it by its owner show up in
     * every query.
     */
    public PieceRepository(List<Piece> tracks) {
        this.pieces = tracks;
    }

    /**
     * Puts the delimiter only between elements, so ["a","b","c"] with "|" gives "a|b|c" and an
     * empty collection gives an empty string.
     */
    static String join(Collection<?> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = s.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (!iter.hasNext()) {
                break;
            }
            builder.append(delimiter);
        }
        return builder.toString();
    }

    /**
     * Matches names against getTrackId, with "|" removed on both sides. Results follow the order
     * of names, and a piece is added once even if several names match it.
     */
    private List<Piece> piecesForNames(List<String> names) {
        List<Piece> result = new ArrayList<>();
        for (String s : names) {
            String s2 = s.replace("|", "");
            for (Piece t : pieces) {
                if (!result.contains(t) && t.getTrackId().replace("|", "").equals(s2)) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    public static PieceRepository getInstance() {
        // The piece list is taken from CatalogLoader once, on the first call, and later calls
        // reuse it.
        if(instance == null) {
            instance = new PieceRepository(CatalogLoader.getInstance().getTracks());
        }
        return instance;
    }

    private List<String> loadRecentlyPlayedNames() {
        List<String> result = new ArrayList<>();
        try {
            // Must use the same preferences file and key as saveRecentlyPlayed, or the stored list
            // would not be found.
            SharedPreferences prefs = PracticePartnerApplication.applicationContext.getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE);
            String recentlyPlayed = prefs.getString("RecentlyPlayed", null);
            if (recentlyPlayed != null) {
                // split takes a regex, so "|" is escaped to split on the literal bar. For example,
                // "a|b" gives ["a","b"].
                String[] parts = recentlyPlayed.split("\\|");
                for (String part : parts) {
                    result.add(part);
                }
            }
        } catch (Exception e) {
            Log.e("PieceRepository", "Error getting recently played piece names, returning empty list", e);
        }
        return result;
    }

    public List<Piece> getRecentlyPlayedPieces() {
        // Matching is also inside the try, so callers get an empty list rather than an exception.
        try {
            return piecesForNames(loadRecentlyPlayedNames());
        } catch (Exception e) {
            Log.e("PieceRepository", "Error getting pieces from recently played names, returning no pieces", e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns only keyword-free pieces whose getGrade equals grade exactly. A null grade gives an
     * empty list.
     */
    public List<Piece> getPiecesByGrade(String grade) {
        List<Piece> result = new ArrayList<>();
        if (grade == null) {
            return result;
        }
        for (Piece t : pieces) {
            if (t.hasNoKeywords() && t.getGrade().equals(grade)) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Exact getTrackId match without "|" stripping. The first match wins; null if none matches.
     */
    public Piece getPieceByTrackId(String trackId) {
        for(Piece t : pieces) {
            if(t.getTrackId().equals(trackId)) {
                return t;
            }
        }
        return null;
    }

    public List<Piece> getPracticePieces() {
        List<Piece> result = new ArrayList<>();
        for (Piece t : pieces) {
            // Uses the same keyword filter as getPiecesByGrade, without the grade condition.
            if (t.hasNoKeywords()) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Keeps pieces whose product id equals work ignoring case (two nulls also match). When
     * syllabus is non-null, pieces not matching its label are skipped. Groups are keyed by
     * getListName.
     */
    public List<PieceGroup> groupPiecesByWork(List<Piece> tracks, String work, Syllabus syllabus) {
        List<PieceGroup> result = new ArrayList<>();
        for (Piece t : tracks) {
            if (StringEquality.equalsIgnoreCaseNullSafe(work, t.getProductId())) {
                if (syllabus != null && !t.matchesKeyword(syllabus.getLabel())) {
                    continue;
                }
                PieceGroup group = null;
                // Searches the groups built so far in a straight line. A list name not seen yet
                // gets a new group appended below.
                for (PieceGroup piecesGroup : result) {
                    if (piecesGroup.getName().equals(t.getListName())) {
                        group = piecesGroup;
                        break;
                    }
                }
                if (group == null) {
                    group = new PieceGroup();
                    group.setName(t.getListName());
                    result.add(group);
                }
                // Pieces are appended in input order here and are reordered only by the sort
                // below.
                group.getPieces().add(t);
            }
        }
        // Sorting runs only after every group is filled, so groups are ordered by name and pieces
        // within each group by list number.
        Collections.sort(result, PieceGroupComparators.byName());
        for (PieceGroup g : result) {
            Collections.sort(g.getPieces(), PieceComparators.byListNumber());
        }
        return result;
    }

    /**
     * Buckets pieces by getGrade in first-seen order. Unlike groupPiecesByWork, nothing is sorted.
     */
    public List<ItemIndex> groupPiecesByGrade(List<Piece> pieces) {
        List<ItemIndex> result = new ArrayList<>();
        for (Piece t : pieces) {
            ItemIndex group = null;
            for (ItemIndex piecesGroup : result) {
                // Keys are compared with equals, so grades that differ only in case form separate
                // buckets.
                if (piecesGroup.getKey().equals(t.getGrade())) {
                    group = piecesGroup;
                    break;
                }
            }
            if (group == null) {
                group = new ItemIndex();
                group.setKey(t.getGrade());
                result.add(group);
            }
            group.addItem(t);
        }
        return result;
    }

    /**
     * Add the piece to a list of recently played track names
     */
    public void saveRecentlyPlayed(Piece t) {
        String recentlyPlayed = "";
        try {
            List<String> currentlyRecentlyPlayed = loadRecentlyPlayedNames();
            // Removing the id and then inserting it at index 0 moves an existing entry to the
            // front instead of duplicating it.
            currentlyRecentlyPlayed.remove(t.getTrackId().replace("|", ""));
            currentlyRecentlyPlayed.add(0, t.getTrackId().replace("|", ""));
            // Trims the list to the three newest entries. With "a|b|c" stored, playing "d" stores
            // "d|a|b", while playing "b" stores "b|a|c".
            while (currentlyRecentlyPlayed.size() > 3) {
                currentlyRecentlyPlayed.remove(currentlyRecentlyPlayed.size() - 1);
            }
            recentlyPlayed = join(currentlyRecentlyPlayed, "|");
        } catch (Exception e) {
            Log.e("PieceRepository", "Error working with recently played tracks, wiping stored value", e);
        }
        Context context = PracticePartnerApplication.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE);
        // commit writes synchronously, and its boolean result is not checked here.
        prefs.edit().putString("RecentlyPlayed", recentlyPlayed).commit();
    }

    public List<Piece> getPieces() {
        // Returns the repository's own list reference, so changes made through it affect every
        // later query.
        return pieces;
    }
}
