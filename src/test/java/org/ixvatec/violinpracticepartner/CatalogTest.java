/*
 * Tests the catalog classes against the shipped catalog and against small hand-built objects, each
 * on a freshly started app through AppTestCase. Catalog entries are looked up by short id with
 * PACKAGE in front, and ids() strips results back to short ids so expectations read as plain
 * lists. buy() goes through the store and waits on the main looper until the entry holds a
 * purchase state, while markPurchased sets ownership directly. The visibility expectations depend
 * on which entries are acknowledged, so the order of purchases within a test matters.
 */
package org.ixvatec.violinpracticepartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.c_2;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.ixvatec.violinpracticepartner.billing.PurchaseManager;
import org.ixvatec.violinpracticepartner.catalog.ProductGroup;
import org.ixvatec.violinpracticepartner.catalog.CatalogEntry;
import org.ixvatec.violinpracticepartner.catalog.ItemIndex;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog.PieceComparator;
import org.ixvatec.violinpracticepartner.catalog.PieceGroup;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.catalog2.CatalogLoader;
import org.ixvatec.violinpracticepartner.catalog2.ExamRepository;
import org.ixvatec.violinpracticepartner.catalog2.GradeRepository;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.catalog2.ProductRepository;
import org.ixvatec.violinpracticepartner.util.PieceGroupComparators;
import org.ixvatec.violinpracticepartner.util.PieceComparators;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CatalogTest extends AppTestCase {
    static final String PACKAGE = ScreensTest.PACKAGE;

    static Syllabus syllabus(String id) {
        return ExamRepository.getInstance().getExamByName(PACKAGE + id);
    }

    static List<String> ids(List<? extends CatalogEntry> entries) {
        List<String> ids = new ArrayList<>();
        for (CatalogEntry entry : entries) {
            // Pieces are named by track id because their titles carry PACKAGE too, as the
            // g1_gavotte check shows; any other entry with a null title would throw here.
            ids.add(entry instanceof Piece ? ((Piece) entry).getTrackId() : entry.getTitle().replace(PACKAGE, ""));
        }
        return ids;
    }

    /** Buys in the store, so the entry holds a purchase the way the app gets one. */
    static void buy(String id) {
        ScreensTest.storeDetails();
        c_2.grantNextPurchase(PACKAGE + id);
        PurchaseManager.getInstance().purchase(null, ProductRepository.getInstance().findProductById(PACKAGE + id));
        // The purchase lands asynchronously; waitFor runs the main looper for up to five seconds
        // until the entry reports a purchase state and fails the test otherwise.
        waitFor(() -> ProductRepository.getInstance().findProductById(PACKAGE + id).hasPurchaseState());
    }

    @Test
    public void shippedCatalogLoadsWithGroupsSyllabiAndPiecesLinked() {
        CatalogLoader catalog = CatalogLoader.getInstance();
        // These counts and ids mirror the shipped catalog resource, so changing that resource
        // means updating them.
        assertEquals(10, catalog.getTracks().size());
        assertEquals(5, catalog.getProducts().size());
        assertEquals(Arrays.asList("grade1", "grade2"), Arrays.asList(catalog.getProductGroups().get(0).getId(),
                catalog.getProductGroups().get(1).getId()));
        ProductGroup grade1 = GradeRepository.getInstance().getGradeById("grade1");
        assertEquals("Grade 1", grade1.getTitle());
        assertEquals(Arrays.asList("grade1_2018", "grade1_2022", "grade1_complete"), ids(grade1.getVisibleSyllabi()));
        assertEquals(Arrays.asList("g1_march", "g1_waltz", "g1_gavotte"), ids(syllabus("grade1_2022").getPieces()));
        Piece waltz = PieceRepository.getInstance().getPieceByTrackId("g1_waltz");
        assertEquals("Little Waltz", waltz.getDisplayName());
        assertEquals("Franz Schubert", waltz.getComposer());
        assertEquals("g1_waltz_q", waltz.getQuantizedTrackName());
        assertEquals(PACKAGE + "g1_gavotte", PieceRepository.getInstance().getPieceByTrackId("g1_gavotte").getTitle());
        assertTrue(PieceRepository.getInstance().getPieceByTrackId("demo_twinkle").hasCountIn());
    }

    @Test
    public void prerequisitesSubSyllabiChildrenAndRelatedDecideWhatIsOwnedAndShown() {
        Syllabus complete = syllabus("grade1_complete");
        assertEquals(Arrays.asList("g1_minuet", "g1_march", "g1_waltz", "g1_gavotte"), ids(complete.getPieces()));
        assertFalse(syllabus("grade1_2018").isPurchased());
        // Marking only grade1_complete owned makes grade1_2018 count as purchased, yet it gains no
        // purchase state or entitlement of its own; those stay with complete.
        ProductRepository.getInstance().markPurchased(new HashSet<>(Arrays.asList(PACKAGE + "grade1_complete")));
        assertTrue(syllabus("grade1_2018").isPurchased());
        assertFalse(syllabus("grade1_2018").hasPurchaseState());
        assertFalse(syllabus("grade1_2018").isEntitled());
        assertTrue(complete.isEntitled());

        ProductGroup grade1 = GradeRepository.getInstance().getGradeById("grade1");
        ProductGroup grade2 = GradeRepository.getInstance().getGradeById("grade2");
        assertEquals(Arrays.asList("grade2_2022"), ids(grade2.getVisibleSyllabi()));
        buy("grade2_2022");
        // Buying grade2_2022 makes it acknowledged, and the duets syllabus appears; isVisible
        // hides a syllabus until every related entry has an acknowledged entry of the same title.
        assertEquals(Arrays.asList("grade2_2022", "grade2_duets_2022"), ids(grade2.getVisibleSyllabi()));
        buy("grade1_2018");
        // grade1_complete drops out once grade1_2018 is acknowledged, as isVisible hides an entry
        // whose child shares a title with an acknowledged one.
        assertEquals(Arrays.asList("grade1_2018", "grade1_2022"), ids(grade1.getVisibleSyllabi()));
        assertFalse(ProductRepository.getInstance().isAvailable(complete));
        assertTrue(ProductRepository.getInstance().isAvailable(syllabus("grade1_2022")));
    }

    @Test
    public void groupPiecesHoldPurchasedAndFreePiecesByLevelAndName() {
        ProductGroup grade1 = GradeRepository.getInstance().getGradeById("grade1");
        // With nothing purchased, getAllPieces holds only the repository's pieces for the grade
        // title, here the free demo.
        assertEquals(Arrays.asList("demo_twinkle"), ids(grade1.getAllPieces()));
        assertEquals(Arrays.asList("grade1", "grade2"), ids2(GradeRepository.getInstance().getActiveGradeLevels()));
        buy("grade1_2018");
        // The bought syllabus adds its pieces, and PieceComparator's order-then-name sort places
        // them after the demo.
        assertEquals(Arrays.asList("demo_twinkle", "g1_minuet", "g1_march"), ids(grade1.getAllPieces()));
        // Every visible grade1 entry has a null product id at this point, and getProductIds keeps
        // a null only once.
        assertEquals(Arrays.asList((String) null), grade1.getProductIds());
    }

    private static List<String> ids2(List<ProductGroup> groups) {
        List<String> ids = new ArrayList<>();
        for (ProductGroup group : groups) {
            ids.add(group.getId());
        }
        return ids;
    }

    @Test
    public void syllabusYearsAndDisplayNames() {
        Syllabus syllabus = new Syllabus();
        assertNull(syllabus.formatYears(true));
        syllabus.setLabel("Grade 1 2022");
        // The expected range spans the label's year to three years later, 2022 to 2025; a label
        // with no year expects 2018-2021 instead.
        assertEquals("2022-2025", syllabus.getYearRange());
        assertEquals("Grade 1 2022-2025", syllabus.formatYears(true));
        syllabus.setLabel("Grade 1");
        assertEquals("Grade 1 2018-2021", syllabus.formatYears(true));
        assertEquals("Grade 1", syllabus.getDisplayName());
        ScreensTest.storeDetails();
        assertEquals("Grade 2 duets, 2022-2025", syllabus("grade2_duets_2022").getDisplayName());
        assertEquals("Duets for players of the Grade 2 syllabus for 2022 to 2025.", syllabus("grade2_duets_2022").getProductTitle());
        assertEquals("Grade 2 duets", syllabus("grade2_duets_2022").getProductName());
    }

    @Test
    public void comparatorsOrderByOrderNameListNumberAndPutNullsLast() {
        Piece a = piece("b", 1, "B1", "B");
        Piece b = piece("a", 2, null, null);
        Piece c = piece("c", 1, "A2", "A");
        List<Piece> pieces = new ArrayList<>(Arrays.asList(b, a, c));
        // Order first, then name: a (1, b) and c (1, c) precede b (2).
        Collections.sort(pieces, new PieceComparator());
        assertEquals(Arrays.asList(a, c, b), pieces);
        // By list number, A2 comes before B1 and b's null list number goes last; a null piece
        // sorts after even that.
        Collections.sort(pieces, PieceComparators.byListNumber());
        assertEquals(Arrays.asList(c, a, b), pieces);
        pieces.add(0, null);
        Collections.sort(pieces, PieceComparators.byListNumber());
        assertEquals(Arrays.asList(c, a, b, null), pieces);

        PieceGroup named = new PieceGroup();
        named.setName("A");
        List<PieceGroup> groups = new ArrayList<>(Arrays.asList(null, new PieceGroup(), named));
        // The named group comes first, the group with a null name next, and the null group last.
        Collections.sort(groups, PieceGroupComparators.byName());
        assertEquals(named, groups.get(0));
        assertNull(groups.get(2));

        ItemIndex index = new ItemIndex();
        index.addItem(a);
        index.addItem(c);
        // Groups come out sorted by list name, so A precedes B even though B was added first, and
        // within A the pieces follow list number, A1 before A2.
        index.addItem(piece("d", 1, "A1", "A"));
        assertEquals("A", index.getGroups().get(0).getName());
        assertEquals(Arrays.asList("d", "c"), ids(index.getGroups().get(0).getPieces()));
    }

    private static Piece piece(String id, int order, String listNumber, String listName) {
        Piece piece = new Piece();
        piece.setTrackId(id);
        piece.setName(id);
        piece.setOrder(order);
        piece.setListNumber(listNumber);
        piece.setListName(listName);
        piece.setGrade("Grade " + order);
        return piece;
    }

    @Test
    public void groupPiecesByWorkKeepsTheSyllabusPiecesGroupedByList() {
        PieceRepository repository = PieceRepository.getInstance();
        // With a syllabus given, its pieces are grouped by list, with A holding only g1_waltz;
        // with only a grade id and no syllabus, no groups result.
        List<PieceGroup> groups = repository.groupPiecesByWork(repository.getPieces(), null, syllabus("grade1_2022"));
        assertEquals("A", groups.get(0).getName());
        assertEquals(Arrays.asList("g1_waltz"), ids(groups.get(0).getPieces()));
        assertEquals(Arrays.asList("g1_march"), ids(groups.get(1).getPieces()));
        assertEquals(Arrays.asList("g1_gavotte"), ids(groups.get(2).getPieces()));
        assertEquals(0, repository.groupPiecesByWork(repository.getPieces(), "grade1", null).size());
        List<ItemIndex> grades = repository.groupPiecesByGrade(repository.getPieces());
        assertEquals(Arrays.asList("Grade 1", "Grade 2"), Arrays.asList(grades.get(0).getKey(), grades.get(1).getKey()));
    }

    @Test
    public void recentlyPlayedStripsPipesAndIsWipedOnError() {
        PieceRepository repository = PieceRepository.getInstance();
        Piece piped = piece("demo|_ode", 1, null, null);
        repository.saveRecentlyPlayed(piped);
        // The pipe is removed before the id is stored, so the saved value and the recovered piece
        // both read demo_ode.
        assertEquals("demo_ode", RuntimeEnvironment.getApplication().getSharedPreferences("PianoPracticePartnerPreferences", 0)
                .getString("RecentlyPlayed", null));
        assertEquals(Arrays.asList("demo_ode"), ids(repository.getRecentlyPlayedPieces()));
        // A piece with no track id is expected to clear the stored list rather than add to it.
        repository.saveRecentlyPlayed(new Piece());
        assertEquals(0, repository.getRecentlyPlayedPieces().size());
    }

    @Test
    public void loaderSkipsAMalformedEntryAndLinksARepeatedOneOnce() throws Exception {
        // The input mixes valid and broken parts: the second group lacks a groupId, product q has
        // no name or groups, track broken has only an id, and p and t1 each appear twice.
        String product = "{\"productId\": \"p\", \"name\": \"p\", \"inGroups\": [\"grade1\"]}";
        String json = "{\"productGroups\": [{\"groupId\": \"grade1\", \"name\": {\"en-GB\": \"Grade 1\"}}, {\"name\": {}}],"
                + " \"products\": [" + product + ", {\"productId\": \"q\"}, " + product + "],"
                + " \"tracks\": [" + track("t1") + ", {\"trackId\": \"broken\"}, " + track("t1") + "]}";
        Context app = RuntimeEnvironment.getApplication();
        Resources shipped = app.getResources();
        // Every openRawResource call now returns this JSON, so the loader parses it instead of the
        // shipped catalog; the asset manager, metrics and configuration are still the real ones.
        PracticePartnerApplication.applicationContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
                    }
                };
            }
        };
        // Clears the loaded singleton so getInstance parses again through the replaced context.
        field(CatalogLoader.class, "instance").set(null, null);
        CatalogLoader catalog = CatalogLoader.getInstance();
        // Only the broken entries are dropped; repeated track and product entries stay in the flat
        // lists.
        assertEquals(Arrays.asList("t1", "t1"), ids(catalog.getTracks()));
        assertEquals(Arrays.asList("p", "p"), ids(catalog.getProducts()));
        assertEquals(1, catalog.getProductGroups().size());
        // Repeats are linked once: ProductGroup.addItem ignores an entry whose title is already
        // present, and p's pieces hold t1 once.
        assertEquals(Arrays.asList("p"), ids(catalog.getProductGroups().get(0).getVisibleItems()));
        assertEquals(Arrays.asList("t1"), ids(catalog.getProducts().get(0).getPieces()));
    }

    private static String track(String id) {
        // Builds a complete track tied to product p at order 1, with each localized field set to
        // its own field name under en-GB.
        StringBuilder json = new StringBuilder("{\"trackId\": \"" + id + "\", \"performanceTrackName\": \"" + id
                + "\", \"inProducts\": [\"p\"], \"order\": 1");
        for (String field : new String[] { "trackTitle", "subTitle", "composer", "arranger", "list", "number", "listNumber",
                "grade", "pieceNotes" }) {
            json.append(", \"").append(field).append("\": {\"en-GB\": \"").append(field).append("\"}");
        }
        return json.append("}").toString();
    }
}
