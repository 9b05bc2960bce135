/*
 * Exercises the service layer against the test application. It covers track path resolution and
 * on-disk completeness checks, which products are offered after a purchase, merging of per-track
 * metadata, audio format filtering, the stored hand choice and null-safe string comparison.
 * Services come from repository singletons or from ServiceFactory with the Robolectric
 * application. Tests that need audio files create them in the configured pieces directory.
 */
package org.ixvatec.violinpracticepartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog.Hands;
import org.ixvatec.violinpracticepartner.catalog.Track;
import org.ixvatec.violinpracticepartner.catalog2.PieceRepository;
import org.ixvatec.violinpracticepartner.catalog2.ProductRepository;
import org.ixvatec.violinpracticepartner.config.AppConfig;
import org.ixvatec.violinpracticepartner.factory.ServiceFactory;
import org.ixvatec.violinpracticepartner.services.FormatFilter;
import org.ixvatec.violinpracticepartner.services.HandsStore;
import org.ixvatec.violinpracticepartner.services.TrackPathResolver;
import org.ixvatec.violinpracticepartner.util.StringEquality;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServicesTest extends AppTestCase {
    @Test
    public void trackPathsAndCompletenessFollowTheFilesOnDisk() throws Exception {
        TrackPathResolver resolver = new TrackPathResolver();
        Piece waltz = PieceRepository.getInstance().getPieceByTrackId("g1_waltz");
        String dir = AppConfig.getInstance().getPiecesDir();
        // Performance paths are absolute under the pieces directory, melody first and
        // accompaniment second, while getPaths for the quantized kind gives bare file names that
        // carry the "_q" infix.
        assertEquals(Arrays.asList(dir + "/g1_waltz_melody.mp3", dir + "/g1_waltz_accomp.mp3"), resolver.getTrackPaths(waltz, "performance"));
        assertEquals(Arrays.asList("g1_waltz_q_melody.mp3", "g1_waltz_q_accomp.mp3"), resolver.getPaths(waltz, "quantized"));
        // The "ACCOMP" filter keeps only the accompaniment path out of the two.
        assertEquals(Arrays.asList(dir + "/g1_waltz_accomp.mp3"), resolver.getTrackPathsFiltered(waltz, "performance", "ACCOMP"));
        // An unknown kind yields an empty list rather than an error.
        assertEquals(0, resolver.getTrackPaths(waltz, "other").size());

        new File(dir).mkdirs();
        assertTrue(new File(dir, "g1_waltz_melody.mp3").createNewFile());
        // The accompaniment name is taken by a directory, and hasMissingTracks still reports it
        // missing, so a directory of the right name does not count as a track.
        assertTrue(new File(dir, "g1_waltz_accomp.mp3").mkdir());
        assertTrue(resolver.hasMissingTracks(waltz));
        assertTrue(new File(dir, "g1_waltz_accomp.mp3").delete() && new File(dir, "g1_waltz_accomp.mp3").createNewFile());
        // Both performance files are now regular files, yet tracks are still missing because the
        // quantized pair is absent; completeness needs both sets.
        assertTrue(resolver.hasMissingTracks(waltz));
        new File(dir, "g1_waltz_q_melody.mp3").createNewFile();
        new File(dir, "g1_waltz_q_accomp.mp3").createNewFile();
        assertFalse(resolver.hasMissingTracks(waltz));
        // With a blank quantized name, deleting the quantized accompaniment does not stop
        // refreshTrack from marking the piece completed, so a blank name drops the quantized files
        // from the check.
        waltz.setQuantizedTrackName(" ");
        new File(dir, "g1_waltz_q_accomp.mp3").delete();
        resolver.refreshTrack(waltz);
        assertTrue(waltz.isCompleted());
    }

    @Test
    public void availableProductsAreBoughtWithATokenAndMissingTracks() {
        CatalogTest.buy("grade2_2022");
        ProductRepository products = ProductRepository.getInstance();
        assertEquals(Arrays.asList("grade2_2022"), CatalogTest.ids(products.getAvailableProducts()));
        // markPurchased on its own does not add grade1_complete to the available list, so being in
        // the purchased set is not enough.
        products.markPurchased(new java.util.HashSet<>(Arrays.asList(ScreensTest.PACKAGE + "grade1_complete")));
        assertEquals(Arrays.asList("grade2_2022"), CatalogTest.ids(products.getAvailableProducts()));
    }

    @Test
    public void mergedMetadataTakesEachFieldFromTheFirstTrackThatHasIt() throws Exception {
        String dir = AppConfig.getInstance().getPiecesDir();
        new File(dir).mkdirs();
        // Only b.mp3 exists, as 1234 zero bytes; a.mp3 is never created.
        java.nio.file.Files.write(new File(dir, "b.mp3").toPath(), new byte[1234]);
        Track merged = ServiceFactory.getInstance().createMetadataMerger(RuntimeEnvironment.getApplication())
                .mergeMetadata(Arrays.asList(dir + "/a.mp3#t=5", dir + "/b.mp3"));
        // Names come from the first entry with its "#t=5" fragment kept, while the length 1234
        // comes from b.mp3 because a.mp3 has no file to measure.
        assertEquals("a.mp3#t=5", merged.getFileName());
        assertEquals(dir + "/a.mp3#t=5", merged.getBaseName());
        assertEquals(1234, merged.getFileLength());
        assertEquals("a.mp3#t=5", merged.getDisplayName());
        // An empty list still yields a Track, whose file name is null.
        assertNull(ServiceFactory.getInstance().createMetadataMerger(RuntimeEnvironment.getApplication())
                .mergeMetadata(new ArrayList<>()).getFileName());
    }

    @Test
    public void formatFilterAcceptsOnlyListedExtensions() {
        FormatFilter filter = ServiceFactory.getInstance().createFormatFilter(RuntimeEnvironment.getApplication());
        // The extension check ignores case and looks only past the last dot, so a dot earlier in
        // the name does no harm.
        assertTrue(filter.isSupported("/pieces/a.b_melody.MP3"));
        assertFalse(filter.isSupported("/pieces/a_melody.wav"));
        // A bare "mp3" with no dot is not taken as an extension.
        assertFalse(filter.isSupported("/pieces/mp3"));
    }

    @Test
    public void handsChoiceDefaultsToTheFirstAndAnUnknownNameGivesNone() {
        HandsStore hands = ServiceFactory.getInstance().createHandsStore(RuntimeEnvironment.getApplication());
        // With nothing saved, the first choice is returned.
        assertEquals("Clarinetist", hands.getSelectedHands().getName());
        hands.saveSelectedHands(new Hands("Pianist", 0, 0, 0, 0, 0));
        // Saving a name that matches no known choice makes the getter return null.
        assertNull(hands.getSelectedHands());
        // The name is matched ignoring case, and the stored spelling comes back.
        hands.saveSelectedHands(new Hands("CLARINETIST", 0, 0, 0, 0, 0));
        assertEquals("Clarinetist", hands.getSelectedHands().getName());
    }

    @Test
    public void stringEqualityHandlesNullsAndCase() {
        // Two nulls are equal, one null never equals a value, and the plain variant is case
        // sensitive; the ignore-case variant still rejects a null.
        assertTrue(StringEquality.equalsNullSafe(null, null));
        assertFalse(StringEquality.equalsNullSafe(null, "a"));
        assertFalse(StringEquality.equalsNullSafe("a", null));
        assertFalse(StringEquality.equalsNullSafe("a", "A"));
        assertTrue(StringEquality.equalsIgnoreCaseNullSafe("a", "A"));
        assertFalse(StringEquality.equalsIgnoreCaseNullSafe(null, "a"));
    }
}
