/*
 * Robolectric tests of the menu and catalog screens. Each test opens an activity with at most one
 * string extra, clicks its views or list items, and checks the extras on the next started intent
 * and the texts the screen shows. The helpers flatten a view tree to its visible TextView texts
 * and a ListView adapter to its items' strings, so assertions compare plain lists. Ownership is
 * set through ProductRepository.markPurchased, and store details are awaited with storeDetails
 * before screens that need them. Several selectors that have only one choice are expected to
 * finish at once and forward to the next screen, and recreated screens must keep their fragment's
 * content.
 */
package org.ixvatec.violinpracticepartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.activity.AboutActivity;
import org.ixvatec.violinpracticepartner.activity.GetMorePiecesActivity;
import org.ixvatec.violinpracticepartner.activity.GetMorePiecesBySyllabusAndProductGroupActivity;
import org.ixvatec.violinpracticepartner.activity.GetMorePiecesGradeSelectActivity;
import org.ixvatec.violinpracticepartner.activity.GetMorePiecesProductGroupSelectActivity;
import org.ixvatec.violinpracticepartner.activity.HandsActivity;
import org.ixvatec.violinpracticepartner.activity.LegacyGetMorePiecesSyllabusSelectActivity;
import org.ixvatec.violinpracticepartner.activity.MainActivity;
import org.ixvatec.violinpracticepartner.activity.MenuActivity;
import org.ixvatec.violinpracticepartner.activity.PieceInfoActivity;
import org.ixvatec.violinpracticepartner.activity.PiecesByProductGroupActivity;
import org.ixvatec.violinpracticepartner.activity.ProductInfoActivity;
import org.ixvatec.violinpracticepartner.activity.SelectProductActivity;
import org.ixvatec.violinpracticepartner.activity.SelectSyllabusActivity;
import org.ixvatec.violinpracticepartner.activity.YourPiecesActivity;
import org.ixvatec.violinpracticepartner.billing.PurchaseManager;
import org.ixvatec.violinpracticepartner.catalog2.ExamRepository;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.catalog2.ProductRepository;
import org.ixvatec.violinpracticepartner.factory.ServiceFactory;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.ui.LibsActivity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestCase {
    /**
     * Prefix shared by the product ids in these tests; an id is formed by appending a name such as
     * grade1_2018.
     */
    static final String PACKAGE = "org.ixvatec.clarinetpracticepartner.";

    /**
     * A null extra name opens the screen with no extra; setup takes the activity through create,
     * start and resume before it is returned.
     */
    static <T extends Activity> T open(Class<T> type, String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the screen started last, or null. */
    static Intent next(Activity activity) {
        // Robolectric removes the intent it returns, so each call sees the start after the
        // previous call, and a second call after a single click gives null.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String nextName(Activity activity) {
        Intent intent = next(activity);
        // Keeps the text after the last dot, so a class name ending in ".activity.MainActivity"
        // gives "MainActivity"; returns null when nothing was started.
        return intent == null ? null : intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf('.') + 1);
    }

    /** The texts of the shown text views under the view, in order. */
    static List<String> texts(View view) {
        // Walks the tree depth first in child order. A view that is not VISIBLE hides its whole
        // subtree, and a TextView is read without looking inside it. Buttons extend TextView, so
        // labels such as "Buy" also appear in the list.
        List<String> result = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                result.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    result.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return result;
    }

    static List<String> items(ListView list) {
        List<String> result = new ArrayList<>();
        // Uses each adapter item's toString, so the expected strings are whatever the items
        // return, such as the "Syllabus null" entry checked below.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            result.add(list.getAdapter().getItem(i).toString());
        }
        return result;
    }

    static void storeDetails() {
        // Screens that read product details are opened only after the purchase manager reports
        // them as non-null.
        waitFor(() -> PurchaseManager.getInstance().getProductDetails() != null);
    }

    @Test
    public void menuOpensEachScreenAndHidesHandsWithOneSet() {
        MenuActivity menu = open(MenuActivity.class, null, null);
        // The hands entry stays hidden while only one hands set exists, as the hands grid test
        // shows a single entry.
        assertEquals(View.GONE, menu.findViewById(R.id.hands).getVisibility());
        menu.findViewById(R.id.playerButton).performClick();
        assertEquals("MainActivity", nextName(menu));
        menu.findViewById(R.id.yourPieces).performClick();
        assertEquals("YourPiecesActivity", nextName(menu));
        menu.findViewById(R.id.help).performClick();
        // The help entry is checked only through the EXTRA_SHOW_HELP flag on the started intent.
        assertTrue(next(menu).getBooleanExtra(MainActivity.EXTRA_SHOW_HELP, false));
        menu.findViewById(R.id.about).performClick();
        assertEquals("AboutActivity", nextName(menu));
    }

    @Test
    public void yourPiecesListsRecentPiecesAndGradesAndOpensThem() {
        PieceRepository pieces = PieceRepository.getInstance();
        waitFor(() -> pieces.getPieceByTrackId("demo_twinkle").isCompleted());
        // Four pieces are saved, oldest first: g1_minuet, demo_ode, g1_march, demo_twinkle.
        for (String id : new String[] { "g1_minuet", "demo_ode", "g1_march", "demo_twinkle" }) {
            pieces.saveRecentlyPlayed(pieces.getPieceByTrackId(id));
        }
        YourPiecesActivity screen = open(YourPiecesActivity.class, null, null);
        ViewGroup recent = screen.findViewById(R.id.recentlyPlayedList);
        // The list shows the last three pieces saved, newest first, each as title followed by
        // composer; g1_minuet, saved first, is not shown.
        assertEquals(Arrays.asList("RECENTLY PLAYED", "Twinkle, Twinkle, Little Star", "Traditional", "March",
                "Daniel Gottlob Türk", "Ode to Joy", "Ludwig van Beethoven"), texts(recent));
        assertEquals(Arrays.asList("GRADE 1", "GRADE 2"), texts(screen.findViewById(R.id.productGroupsList)));

        // Child 0 is the header, so child 1 is demo_twinkle and child 2 is g1_march.
        recent.getChildAt(1).findViewById(R.id.text).performClick();
        assertEquals("demo_twinkle", next(screen).getStringExtra(MainActivity.EXTRA_PIECE_ID));
        recent.getChildAt(2).findViewById(R.id.text).performClick();
        // A tap on g1_march starts nothing and shows the Still downloading dialog, while its info
        // button still opens the piece info.
        assertEquals(null, next(screen));
        assertEquals("Still downloading", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        recent.getChildAt(2).findViewById(R.id.infoButton).performClick();
        assertEquals("g1_march", next(screen).getStringExtra(PieceInfoActivity.EXTRA_PIECE_ID));
        screen.findViewById(R.id.getMorePieces).performClick();
        assertEquals("GetMorePiecesGradeSelectActivity", nextName(screen));
        ((ViewGroup) screen.findViewById(R.id.productGroupsList)).getChildAt(0).performClick();
        assertEquals("grade1", next(screen).getStringExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID));
    }

    @Test
    public void gradeOpensItsPurchasedSyllabiAndTheirPiecesByList() {
        // Owning grade1_complete makes both grade 1 syllabi show in the selector.
        ProductRepository.getInstance().markPurchased(new HashSet<>(Arrays.asList(PACKAGE + "grade1_complete")));
        SelectProductActivity select = open(SelectProductActivity.class, PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID, "grade1");
        ListView list = select.findViewById(R.id.syllabusList);
        assertEquals(Arrays.asList(PACKAGE + "grade1_2018 2018-2021", PACKAGE + "grade1_2022-2025"), items(list));
        // Item 0 is the 2018 syllabus, and its intent is then used to build the pieces screen
        // directly.
        shadowOf(list).performItemClick(0);
        Intent intent = next(select);
        assertEquals(PACKAGE + "grade1_2018", intent.getStringExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT));

        PiecesByProductGroupActivity pieces = Robolectric.buildActivity(PiecesByProductGroupActivity.class, intent).setup().get();
        ViewGroup rows = pieces.findViewById(R.id.piecesList);
        assertEquals(Arrays.asList("LIST A", "2. Minuet in G", "Christian Petzold", "LIST B", "1. March", "Daniel Gottlob Türk"),
                texts(rows));
        // Row 0 is the LIST A group, and its child 1 is the minuet entry below the header.
        View minuet = ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
        // Alpha 0.5 marks a piece that cannot be played yet; tapping it shows the Still
        // downloading dialog instead of opening it.
        assertEquals(0.5f, minuet.getAlpha(), 0);
        minuet.findViewById(R.id.text).performClick();
        assertEquals("Still downloading", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        minuet.findViewById(R.id.infoButton).performClick();
        assertEquals("g1_minuet", next(pieces).getStringExtra(PieceInfoActivity.EXTRA_PIECE_ID));
        pieces.findViewById(R.id.getMorePieces).performClick();
        assertEquals("GetMorePiecesGradeSelectActivity", nextName(pieces));
        // After the view is rebuilt the same six texts come back, so the fragment keeps what it
        // loaded.
        newView(pieces);
        assertEquals(6, texts(pieces.findViewById(R.id.piecesList)).size());
    }

    /** Destroys and recreates the view of the screen's fragment, keeping the fragment. */
    static void newView(AppCompatActivity screen) {
        // Detach destroys the fragment's view and attach builds a new one on the same instance.
        // commitNow runs each step at once, so the caller sees the new view straight after.
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.container);
        screen.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
    }

    @Test
    public void recreatedScreensKeepTheirFragmentAndWhatItShows() {
        ProductRepository.getInstance().markPurchased(new HashSet<>(Arrays.asList(PACKAGE + "grade1_complete")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectProductActivity.class)
                .putExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID, "grade1");
        ActivityController<SelectProductActivity> product = Robolectric.buildActivity(SelectProductActivity.class, intent).setup();
        // newIntent after recreate delivers the same extras a second time, and the list must still
        // hold exactly two entries.
        product.recreate().newIntent(intent);
        ListView list = product.get().findViewById(R.id.syllabusList);
        assertEquals(2, items(list).size());
        // Item 1 is the 2022 syllabus.
        shadowOf(list).performItemClick(1);
        assertEquals(PACKAGE + "grade1_2022", next(product.get()).getStringExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT));

        // The intent is reused with only its target class changed, so the grade1 extra carries
        // over.
        intent.setClass(RuntimeEnvironment.getApplication(), SelectSyllabusActivity.class);
        ActivityController<SelectSyllabusActivity> syllabus = Robolectric.buildActivity(SelectSyllabusActivity.class, intent).setup();
        syllabus.recreate().newIntent(intent);
        shadowOf((ListView) syllabus.get().findViewById(R.id.syllabusList)).performItemClick(0);
        assertEquals("grade1", next(syllabus.get()).getStringExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID));

        // Recreation and a rebuilt view must both keep the four info texts for g1_minuet.
        PieceInfoActivity info = recreated(PieceInfoActivity.class, PieceInfoActivity.EXTRA_PIECE_ID, "g1_minuet");
        assertEquals(Arrays.asList("Title", "Minuet in G", "Composer", "Christian Petzold"), texts(info.findViewById(R.id.pieceInfoList)));
        newView(info);
        assertEquals(4, texts(info.findViewById(R.id.pieceInfoList)).size());

        // The product screens below need store details, so those details are awaited before the
        // screens are built.
        storeDetails();
        assertEquals(3, texts(recreated(PiecesByProductGroupActivity.class, PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID, "grade2")
                .findViewById(R.id.piecesList)).size());
        assertEquals("Grade 1, 2022-2025", texts(recreated(ProductInfoActivity.class, ProductInfoActivity.EXTRA_PRODUCT_ID,
                PACKAGE + "grade1_2022").findViewById(R.id.productInfoList)).get(1));
        assertEquals(3, items(recreated(GetMorePiecesProductGroupSelectActivity.class,
                GetMorePiecesProductGroupSelectActivity.EXTRA_PRODUCT_GROUP_ID, "grade1").findViewById(R.id.syllabusList)).size());
        assertEquals(5, texts(recreated(GetMorePiecesBySyllabusAndProductGroupActivity.class,
                GetMorePiecesBySyllabusAndProductGroupActivity.EXTRA_PRODUCT_GROUP, "grade1").findViewById(R.id.productGroupsList)).size());
        assertEquals("grade1", next(recreated(LegacyGetMorePiecesSyllabusSelectActivity.class,
                LegacyGetMorePiecesSyllabusSelectActivity.EXTRA_PRODUCT_GROUP_ID, "grade1"))
                .getStringExtra(GetMorePiecesBySyllabusAndProductGroupActivity.EXTRA_PRODUCT_GROUP));
    }

    static <T extends Activity> T recreated(Class<T> type, String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(extra, value);
        // recreate replaces the activity with a new instance, and get() afterwards returns that
        // instance, so callers check the recreated screen.
        return Robolectric.buildActivity(type, intent).setup().recreate().get();
    }

    @Test
    public void gradeWithoutPurchasesShowsItsFreePiecesAndPlaysThem() {
        waitFor(() -> PieceRepository.getInstance().getPieceByTrackId("demo_twinkle").isCompleted());
        SelectProductActivity select = open(SelectProductActivity.class, PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID, "grade1");
        // With nothing purchased the selector finishes at once and forwards to the grade's pieces,
        // where only the free demo_twinkle is listed, at full opacity.
        assertTrue(select.isFinishing());
        PiecesByProductGroupActivity pieces = Robolectric.buildActivity(PiecesByProductGroupActivity.class, next(select)).setup().get();
        ViewGroup rows = pieces.findViewById(R.id.piecesList);
        assertEquals(Arrays.asList("LIST A", "1. Twinkle, Twinkle, Little Star", "Traditional"), texts(rows));
        View twinkle = ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
        assertEquals(1f, twinkle.getAlpha(), 0);
        twinkle.findViewById(R.id.text).performClick();
        assertEquals("demo_twinkle", next(pieces).getStringExtra(MainActivity.EXTRA_PIECE_ID));
    }

    @Test
    public void syllabusOptionsOpenTheGradesPiecesAndOneEntitledSyllabusGoesStraightOn() {
        // Owning both grade 1 syllabi gives a single list entry, which leads to the whole grade
        // instead of one syllabus.
        ProductRepository.getInstance().markPurchased(new HashSet<>(Arrays.asList(PACKAGE + "grade1_2018", PACKAGE + "grade1_2022")));
        SelectSyllabusActivity select = open(SelectSyllabusActivity.class, PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID, "grade1");
        ListView list = select.findViewById(R.id.syllabusList);
        assertEquals(Arrays.asList("Syllabus null"), items(list));
        shadowOf(list).performItemClick(0);
        assertEquals("grade1", next(select).getStringExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID));

        // With exactly one grade 2 syllabus owned, the selector finishes and opens that product
        // directly.
        ProductRepository.getInstance().markPurchased(new HashSet<>(Arrays.asList(PACKAGE + "grade2_2022")));
        SelectSyllabusActivity single = open(SelectSyllabusActivity.class, PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID, "grade2");
        assertTrue(single.isFinishing());
        assertEquals(PACKAGE + "grade2_2022", next(single).getStringExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT));
    }

    @Test
    public void pieceInfoShowsTheRowsThePieceHas() {
        PieceInfoActivity info = open(PieceInfoActivity.class, PieceInfoActivity.EXTRA_PIECE_ID, "demo_twinkle");
        // Only rows for fields the piece has are shown: demo_twinkle has nine texts, including a
        // subtitle, an arranger and a note, while g1_minuet has a title and a composer only.
        assertEquals(Arrays.asList("Title", "Twinkle, Twinkle, Little Star", "Subtitle", "Theme", "Composer", "Traditional",
                "Arranger", "Practice Partner", "Play it legato."), texts(info.findViewById(R.id.pieceInfoList)));
        PieceInfoActivity plain = open(PieceInfoActivity.class, PieceInfoActivity.EXTRA_PIECE_ID, "g1_minuet");
        assertEquals(Arrays.asList("Title", "Minuet in G", "Composer", "Christian Petzold"), texts(plain.findViewById(R.id.pieceInfoList)));
    }

    @Test
    public void getMorePiecesByGradeLeadsToTheProductsInfo() {
        storeDetails();
        GetMorePiecesGradeSelectActivity grades = open(GetMorePiecesGradeSelectActivity.class, null, null);
        ListView gradeList = grades.findViewById(R.id.gradeList);
        assertEquals(Arrays.asList("Grade 1", "Grade 2"), items(gradeList));
        shadowOf(gradeList).performItemClick(0);
        Intent intent = next(grades);
        GetMorePiecesProductGroupSelectActivity syllabi = Robolectric.buildActivity(GetMorePiecesProductGroupSelectActivity.class, intent).setup().get();
        ListView list = syllabi.findViewById(R.id.syllabusList);
        // Grade 1 offers three syllabus options, and item 1 is the 2022 one.
        assertEquals(Arrays.asList("Syllabus 2018-2021", "Syllabus 2022-2025", "Syllabus 2018-2021"), items(list));
        shadowOf(list).performItemClick(1);
        intent = next(syllabi);
        assertEquals(PACKAGE + "grade1_2022", intent.getStringExtra(ProductInfoActivity.EXTRA_PRODUCT_ID));

        ProductInfoActivity info = Robolectric.buildActivity(ProductInfoActivity.class, intent).setup().get();
        assertEquals("Grade 1, 2022-2025", info.getTitle());
        assertEquals(Arrays.asList("PRODUCT INFO", "Grade 1, 2022-2025", "The pieces of the Grade 1 syllabus for 2022 to 2025.",
                "Buy Grade 1 2022"), texts(info.findViewById(R.id.productInfoList)));
        // Included pieces are grouped by list, with a header before each group.
        assertEquals(Arrays.asList("INCLUDED PIECES", "These pieces come with this syllabus.", "LIST A", "3. Little Waltz",
                "LIST B", "1. March", "LIST C", "Gavotte", "1. Gavotte"), texts(info.findViewById(R.id.productPiecesList)));

        // Grade 2 has one product, so this screen finishes and opens that product's info at once.
        GetMorePiecesProductGroupSelectActivity single = open(GetMorePiecesProductGroupSelectActivity.class,
                GetMorePiecesProductGroupSelectActivity.EXTRA_PRODUCT_GROUP_ID, "grade2");
        assertTrue(single.isFinishing());
        assertEquals(PACKAGE + "grade2_2022", next(single).getStringExtra(ProductInfoActivity.EXTRA_PRODUCT_ID));
    }

    @Test
    public void getMorePiecesListsEveryGradeAndThePendingPurchase() {
        storeDetails();
        GetMorePiecesActivity screen = open(GetMorePiecesActivity.class, null, null);
        assertEquals(Arrays.asList("GRADE 1", "Grade 1, 2018-2021", "Grade 1, 2022-2025", "Grade 1, both syllabi", "GRADE 2",
                "Grade 2, 2022-2025"), texts(screen.findViewById(R.id.productGroupsList)));
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.productGroupsList)).getChildAt(1)).getChildAt(0).performClick();
        assertEquals(PACKAGE + "grade1_2018", next(screen).getStringExtra(ProductInfoActivity.EXTRA_PRODUCT_ID));

        // Starting a purchase and then reopening the screen must show a toast while that purchase
        // is still pending.
        PurchaseManager.getInstance().purchase(screen, ExamRepository.getInstance().getExamByName(PACKAGE + "grade2_2022"));
        open(GetMorePiecesActivity.class, null, null);
        assertEquals("A purchase is still in progress", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bySyllabusListsTheGradesEntriesWithBuyButtons() {
        storeDetails();
        LegacyGetMorePiecesSyllabusSelectActivity select = open(LegacyGetMorePiecesSyllabusSelectActivity.class,
                LegacyGetMorePiecesSyllabusSelectActivity.EXTRA_PRODUCT_GROUP_ID, "grade1");
        // The legacy selector finishes at once and forwards the grade to the by-syllabus screen.
        assertTrue(select.isFinishing());
        Intent intent = next(select);
        assertEquals("grade1", intent.getStringExtra(GetMorePiecesBySyllabusAndProductGroupActivity.EXTRA_PRODUCT_GROUP));
        GetMorePiecesBySyllabusAndProductGroupActivity catalog = Robolectric
                .buildActivity(GetMorePiecesBySyllabusAndProductGroupActivity.class, intent).setup().get();
        ViewGroup list = catalog.findViewById(R.id.productGroupsList);
        assertEquals(Arrays.asList("GRADE 1", "Grade 1, 2018-2021", "Buy", "Grade 1, 2022-2025", "Buy", "Grade 1, both syllabi", "Buy"),
                texts(list));
        ((ViewGroup) list.getChildAt(1)).getChildAt(0).findViewById(R.id.mainButton).performClick();
        assertEquals(PACKAGE + "grade1_2018", next(catalog).getStringExtra(ProductInfoActivity.EXTRA_PRODUCT_ID));

        GetMorePiecesBySyllabusAndProductGroupActivity single = open(GetMorePiecesBySyllabusAndProductGroupActivity.class,
                GetMorePiecesBySyllabusAndProductGroupActivity.EXTRA_PRODUCT_GROUP, "grade2");
        // A grade with a single product skips this list and opens the product info directly.
        assertTrue(single.isFinishing());
        assertEquals(PACKAGE + "grade2_2022", next(single).getStringExtra(ProductInfoActivity.EXTRA_PRODUCT_ID));
    }

    @Test
    public void handsGridIsPaddedAndATapSavesTheChoice() {
        HandsActivity hands = open(HandsActivity.class, null, null);
        ViewGroup grid = hands.findViewById(R.id.handsTopList);
        // One row of three cells, where the third has no tag because it only pads the row.
        assertEquals(1, grid.getChildCount());
        ViewGroup row = (ViewGroup) grid.getChildAt(0);
        assertEquals(3, row.getChildCount());
        assertNull(row.getChildAt(2).getTag());
        // Tapping the first cell opens MainActivity, and the hands store then reports that set by
        // name as the selection.
        row.getChildAt(0).performClick();
        assertEquals("MainActivity", nextName(hands));
        assertEquals("Clarinetist", ServiceFactory.getInstance().createHandsStore(hands).getSelectedHands().getName());
    }

    @Test
    public void aboutShowsLinksVersionAndTheLibraries() {
        AboutActivity about = open(AboutActivity.class, null, null);
        TextView credits = about.findViewById(R.id.aboutIxvatecText);
        // A LinkMovementMethod makes the links in the credits text respond to taps.
        assertTrue(credits.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals("v1.0.24", ((TextView) about.findViewById(R.id.versionNumber)).getText().toString());
        about.findViewById(R.id.aboutLibrariesButton).performClick();
        Intent intent = next(about);
        assertEquals("com.mikepenz.aboutlibraries.ui.LibsActivity", intent.getComponent().getClassName());
        // Building LibsActivity from the started intent checks that it opens without error.
        Robolectric.buildActivity(LibsActivity.class, intent).setup();
        // The library list is built from the field names of R.string, and the audio library must
        // be found in it by its id.
        Libs libs = new Libs(about, Libs.toStringArray(org.ixvatec.violinpracticepartner.R.string.class.getFields()));
        assertEquals("Superpowered Audio SDK", libs.getLibrary("superpowered").getLibraryName());
    }
}
