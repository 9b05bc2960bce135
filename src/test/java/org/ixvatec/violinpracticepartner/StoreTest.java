/*
 * Drives in-app purchases from end to end. A buy button is tapped on a product info screen, the
 * store answers, and the app records and acknowledges the purchase and downloads the tracks from a
 * local content server. Restore is covered as well. serveContent fills a temporary folder with
 * audio files and points the app at the server through a system property, and stopServer closes
 * the server after each test. Failed downloads show up as notifications, which notices() reads
 * back. storeReady runs ScreensTest.storeDetails before every test.
 */
package org.ixvatec.violinpracticepartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.c_2;
import com.android.billingclient.api.h;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.contentserver.ContentServer;
import org.ixvatec.violinpracticepartner.activity.MainActivity;
import org.ixvatec.violinpracticepartner.activity.PiecesByProductGroupActivity;
import org.ixvatec.violinpracticepartner.activity.ProductInfoActivity;
import org.ixvatec.violinpracticepartner.activity.YourPiecesActivity;
import org.ixvatec.violinpracticepartner.billing.PurchaseManager;
import org.ixvatec.violinpracticepartner.catalog.CatalogEntry;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.catalog2.ProductRepository;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StoreTest extends AppTestCase {
    /**
     * Name of the system property that the tests set to direct downloads to a server they control.
     */
    static final String BASE_URL = "org.ixvatec.violinpracticepartner.apiBaseUrl";
    static final String PACKAGE = ScreensTest.PACKAGE;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ContentServer server;

    /** Serves every catalog part but those of the given tracks. */
    private void serveContent(String... withheld) throws Exception {
        // The catalog is read from a path relative to the working directory, so the tests must run
        // from the module root.
        File catalog = new File("src/main/res/raw/tracks.json");
        JSONArray tracks = new JSONObject(new String(Files.readAllBytes(catalog.toPath()), "UTF-8")).getJSONArray("tracks");
        // Every served file holds the same bytes, taken from a demo asset.
        byte[] audio = Files.readAllBytes(new File("src/main/assets/demo_ode_melody.mp3").toPath());
        for (int i = 0; i < tracks.length(); i++) {
            for (String key : new String[] { "performanceTrackName", "quantizedTrackName" }) {
                // A track may lack either name; optString with a null default makes a missing key
                // skip that kind.
                String name = tracks.getJSONObject(i).optString(key, null);
                // Withheld names get no files, so the server cannot supply them and their download
                // fails.
                if (name != null && !List.of(withheld).contains(name)) {
                    Files.write(new File(folder.getRoot(), name + "_melody.mp3").toPath(), audio);
                    Files.write(new File(folder.getRoot(), name + "_accomp.mp3").toPath(), audio);
                }
            }
        }
        // The server reads the same catalog the app ships with and serves files from the temporary
        // folder.
        server = new ContentServer(catalog, folder.getRoot());
        System.setProperty(BASE_URL, server.getBaseUrl());
    }

    @After
    public void stopServer() {
        // The server is null in tests that never call serveContent.
        if (server != null) {
            server.close();
        }
    }

    @Before
    public void storeReady() {
        ScreensTest.storeDetails();
    }

    private static CatalogEntry product(String id) {
        // Repository ids carry the PACKAGE prefix, so tests pass short ids.
        return ProductRepository.getInstance().findProductById(PACKAGE + id);
    }

    private static void buy(String id, boolean granted) {
        // Buys a syllabus product from that syllabus's own info screen.
        buy(id, id, granted);
    }

    /** Taps the buy button of a product on a syllabus's info screen; with a grant the store takes the payment. */
    private static void buy(String syllabus, String id, boolean granted) {
        if (granted) {
            c_2.grantNextPurchase(PACKAGE + id);
        }
        // The screen is opened for the syllabus, but the button is picked by id, so a single piece
        // listed on a syllabus screen can be bought too.
        ProductInfoActivity info = ScreensTest.open(ProductInfoActivity.class, ProductInfoActivity.EXTRA_PRODUCT_ID, PACKAGE + syllabus);
        buyButton(info.getWindow().getDecorView(), PACKAGE + id).performClick();
        // The purchase must be in progress right after the tap; the test then waits until the
        // store answers, whether it paid or not.
        assertTrue(PurchaseManager.getInstance().isPurchaseInProgress());
        waitFor(() -> !PurchaseManager.getInstance().isPurchaseInProgress());
    }

    private static View buyButton(View view, String id) {
        // Searches the view tree depth first for the buy button whose CatalogEntry tag has the
        // full id as its title.
        if (view.getId() == R.id.buyButton && view.getTag() != null && id.equals(((CatalogEntry) view.getTag()).getTitle())) {
            return view;
        }
        // The instanceof check is part of the loop condition, so a leaf view simply has no
        // children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = buyButton(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        // With no match the result is null, and the caller's performClick then throws a
        // NullPointerException.
        return null;
    }

    private static List<String> notices() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a notification without text into the string "null" instead of
            // failing.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    private static boolean complete(String... ids) {
        for (String id : ids) {
            // getPieceByTrackId must find every id given, or this throws.
            if (!PieceRepository.getInstance().getPieceByTrackId(id).isCompleted()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void buyingWithoutPaymentLeavesTheProductUnpurchased() {
        buy("grade1_2022", false);
        // Without a grant, the purchase ends unrecorded and the in-progress flag is cleared.
        assertFalse(product("grade1_2022").isPurchased());
        assertFalse(PurchaseManager.getInstance().isPurchaseInProgress());
    }

    @Test
    public void boughtSyllabusIsRecordedAcknowledgedDownloadedAndPlayable() throws Exception {
        serveContent();
        buy("grade1_2022", true);
        CatalogEntry syllabus = product("grade1_2022");
        assertTrue(syllabus.isPurchased());
        // The purchase is also kept in the preferences' "HistoricPurchases" set under its full id.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("PianoPracticePartnerPreferences", 0)
                .getStringSet("HistoricPurchases", null).contains(PACKAGE + "grade1_2022"));
        // All three grade 1 pieces must be downloaded before the store reports the purchase as
        // acknowledged.
        waitFor(() -> complete("g1_waltz", "g1_march", "g1_gavotte"));
        waitFor(() -> acknowledged(PACKAGE + "grade1_2022"));
        // The downloaded zip is gone once its contents are unpacked.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "pieces/" + PACKAGE + "grade1_2022.zip").exists());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PiecesByProductGroupActivity.class)
                .putExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT_GROUP_ID, "grade1")
                .putExtra(PiecesByProductGroupActivity.EXTRA_PRODUCT, PACKAGE + "grade1_2022");
        PiecesByProductGroupActivity pieces = Robolectric.buildActivity(PiecesByProductGroupActivity.class, intent).setup().get();
        // The waltz is the second child of the first row in the pieces list.
        View waltz = ((ViewGroup) ((ViewGroup) pieces.findViewById(R.id.piecesList)).getChildAt(0)).getChildAt(1);
        waltz.findViewById(R.id.text).performClick();
        assertEquals("g1_waltz", ScreensTest.next(pieces).getStringExtra(MainActivity.EXTRA_PIECE_ID));
    }

    /** Whether the store holds the product's purchase as acknowledged. */
    private static boolean acknowledged(String id) {
        // Stops at the first purchase in the "inapp" list that matches the id, and returns false
        // when none does.
        for (h purchase : c_2.a(RuntimeEnvironment.getApplication()).a().a("inapp").a()) {
            if (purchase.e().equals(id)) {
                return purchase.f();
            }
        }
        return false;
    }

    @Test
    public void restoreAnswersNothingToRestoreThenQueuesWhatIsMissing() throws Exception {
        YourPiecesActivity screen = ScreensTest.open(YourPiecesActivity.class, null, null);
        screen.findViewById(R.id.restorePieces).performClick();
        // With nothing bought, restore only reports that there is nothing to restore.
        assertEquals("Nothing to restore", ShadowToast.getTextOfLatestToast());

        // No content server is running yet, so this purchase's download fails and a notification
        // names the product.
        buy("grade2_2022", true);
        waitFor(() -> notices().contains("Could not download Grade 2, 2022-2025"));
        serveContent();
        // Once the server is up, restore queues the product whose pieces are missing.
        screen.findViewById(R.id.restorePieces).performClick();
        assertEquals("Restoring your pieces", ShadowToast.getTextOfLatestToast());
        waitFor(() -> complete("g2_sonatina", "g2_bourree", "g2_air"));
        List<com.sun.net.httpserver.Headers> requests = server.getRequests();
        // The earlier failed attempt never reached this server, and the restore fetched all three
        // pieces in one request, which carries the app id, the type and the product's purchase
        // token as headers.
        assertEquals(1, requests.size());
        assertEquals("org.ixvatec.clarinetpracticepartner", requests.get(0).getFirst("AppId"));
        assertEquals("mp3", requests.get(0).getFirst("Type"));
        assertEquals(product("grade2_2022").getPurchaseToken(), requests.get(0).getFirst("PlayToken"));
    }

    @Test
    public void aRefusedDownloadShowsAnErrorAndTheNextProductStillDownloads() throws Exception {
        // The gavotte's files are withheld, so buying the gavotte alone from the grade 1 screen
        // fails.
        serveContent("g1_gavotte");
        buy("grade1_2022", "g1_gavotte", true);
        waitFor(() -> notices().contains("Could not download Gavotte"));
        buy("grade2_2022", true);
        // The failure does not block the queue: grade 2 still downloads, while the gavotte stays
        // incomplete.
        waitFor(() -> complete("g2_sonatina", "g2_bourree", "g2_air"));
        assertFalse(complete("g1_gavotte"));
    }

    @Test
    public void aCorruptZipIsAFailedDownload() throws Exception {
        // Port 0 lets the system pick a free port, and the server answers every path with status
        // 200 and a body that is not a valid zip.
        HttpServer corrupt = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        corrupt.createContext("/", exchange -> {
            byte[] body = "PK not a zip".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        corrupt.start();
        System.setProperty(BASE_URL, "http://127.0.0.1:" + corrupt.getAddress().getPort());
        try {
            buy("grade2_2022", true);
            waitFor(() -> notices().contains("Could not download Grade 2, 2022-2025"));
            assertFalse(complete("g2_air"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            corrupt.stop(0);
        }
    }
}
