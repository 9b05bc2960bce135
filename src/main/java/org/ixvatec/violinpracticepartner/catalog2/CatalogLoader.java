/*
 * Lazily builds the in-memory catalog from the raw tracks JSON resource. The first call to
 * getTracks, getProducts or getProductGroups reads the file, parses groups, tracks and products,
 * then cross-links them. An entry that fails to parse is logged and dropped. A read error or a
 * missing top-level array keeps only what was parsed before it, which may be nothing. Localised
 * fields are objects keyed by language code, resolved against the device locale with en-GB as
 * fallback. Product ids are given the app package prefix so that links and billing lookups compare
 * the same full ids.
 */
package org.ixvatec.violinpracticepartner.catalog2;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ixvatec.clarinetpracticepartner.R;
import org.ixvatec.violinpracticepartner.PracticePartnerApplication;
import org.ixvatec.violinpracticepartner.catalog.ProductGroup;
import org.ixvatec.violinpracticepartner.catalog.CatalogEntry;
import org.ixvatec.violinpracticepartner.catalog.Piece;
import org.ixvatec.violinpracticepartner.catalog.Syllabus;
import org.ixvatec.violinpracticepartner.config.AppConfig;
import org.ixvatec.violinpracticepartner.services.NullStringResolver;
import org.ixvatec.violinpracticepartner.services.TrackPathProvider;
import org.ixvatec.violinpracticepartner.factory.ServiceFactory;
import org.ixvatec.violinpracticepartner.util.StringEquality;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogLoader {
    private ArrayList<ProductGroup> productGroups;
    private ArrayList<Syllabus> products;
    private ArrayList<Piece> tracks;
    private static CatalogLoader instance = null;
    /**
     * Used by parseTrack to refresh each new track's paths.
     */
    private TrackPathProvider trackPathProvider = null;

    private CatalogLoader() {
        trackPathProvider = ServiceFactory.getInstance().createTrackPathProvider();
    }

    /**
     * Parses into fresh lists and assigns the three fields together at the end; linkRelations must
     * come after that because it iterates the fields. The fields are assigned even after an error,
     * so the getters see non-null lists and a failed load is not retried.
     */
    private void loadCatalog() {

        ArrayList<Piece> newTracks = new ArrayList<>();
        ArrayList<Syllabus> newProducts = new ArrayList<>();
        ArrayList<ProductGroup> newBundles = new ArrayList<>();
        try {
            JSONObject json = readTracksJson();
            JSONArray tracksArray = json.getJSONArray("tracks");
            JSONArray bundlesArray = json.getJSONArray("productGroups");
            JSONArray productsArray = json.getJSONArray("products");
            if (bundlesArray != null) {
                for (int i = 0; i < bundlesArray.length(); ++i) {
                    JSONObject item = bundlesArray.getJSONObject(i);
                    // A bad entry is logged and skipped, so the remaining entries still load.
                    try {
                        ProductGroup product = parseProductGroup(item);
                        newBundles.add(product);
                    }
                    catch (JSONException jex) {
                        Log.e("JSONParser", "Error parsing this product group json", jex);
                    }
                }
            }
            if (tracksArray != null) {
                for (int i = 0; i < tracksArray.length(); ++i) {
                    JSONObject item = tracksArray.getJSONObject(i);
                    try {
                        Piece track = parseTrack(item);
                        newTracks.add(track);
                    }
                    catch (JSONException jex) {
                        Log.e("JSONParser", "Error parsing this piece json", jex);
                    }
                }
            }

            if (productsArray != null) {
                for (int i = 0; i < productsArray.length(); ++i) {
                    JSONObject item = productsArray.getJSONObject(i);
                    try {
                        Syllabus product = parseProduct(item);
                        newProducts.add(product);
                    }
                    catch (JSONException jex) {
                        Log.e("JSONParser", "Error parsing this product json", jex);
                    }
                }
            }
        }
        catch (JSONException ex) {
            Log.e("JSONParser", "Error parsing json", ex);
        }
        catch (IOException ex) {
            Log.e("JSONParser", "Error parsing json", ex);
        }

        tracks = newTracks;
        products = newProducts;
        productGroups = newBundles;
        linkRelations();
    }

    /**
     * Each product is linked to its groups, to the other products and to tracks; tracks are then
     * linked only to groups. The work grows with products times (products plus tracks).
     */
    private void linkRelations() {
        for (Syllabus product : products) {
            linkProductToGroups(product);
            linkProductRelations(product);
            linkTrackToProducts(product);
        }

        for (Piece track : tracks) {
            linkProductToGroups(track);
        }
    }

    public static CatalogLoader getInstance() {
        if (instance == null)
            instance = new CatalogLoader();
        return instance;
    }

    /**
     * Maps the Locale.toString() forms en_GB, zh_CN and zh_TW to the hyphenated keys used in the
     * JSON. Any other locale, for example fr_FR, is returned unchanged.
     */
    private String getLocaleCode() {
        String languageCode = Locale.getDefault().toString();
        if (Locale.UK.toString().equalsIgnoreCase(languageCode))
            languageCode = "en-GB";
        else if (Locale.SIMPLIFIED_CHINESE.toString().equalsIgnoreCase(languageCode))
            languageCode = "zh-Hans";
        else if (Locale.TRADITIONAL_CHINESE.toString().equalsIgnoreCase(languageCode))
            languageCode = "zh-Hant";
        return languageCode;
    }

    /**
     * Reads the whole resource as UTF-8 in 1024-character chunks, then parses it. The input stream
     * is closed in finally even when reading fails.
     */
    private JSONObject readTracksJson() throws IOException, JSONException {
        InputStream input = PracticePartnerApplication.applicationContext.getResources().openRawResource(R.raw.tracks);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(input, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            input.close();
        }

        String jsonString = writer.toString();
        writer.close();
        return new JSONObject(jsonString);
    }

    public List<Piece> getTracks() {
        // The first call loads all three lists at once, so the other getters then return without
        // loading.
        if (tracks == null)
            loadCatalog();
        return tracks;
    }

    public List<ProductGroup> getProductGroups() {
        if (productGroups == null)
            loadCatalog();
        return productGroups;
    }

    public List<Syllabus> getProducts() {
        if (products == null)
            loadCatalog();
        return products;
    }

    /**
     * Missing required keys (trackId, every localised field, performanceTrackName, inProducts,
     * order) throw JSONException, and the caller then drops the track. Optional keys are read only
     * when present. inProducts is stored twice, as keywords and as features, each converted to
     * full ids. The title is set only from productId. The path provider refreshes the finished
     * track.
     */
    private Piece parseTrack(JSONObject json) throws JSONException {
        Piece track = new Piece();
        track.setTrackId(json.getString("trackId"));
        track.setName(getLocalizedString(json, "trackTitle"));
        track.setSubtitle(getLocalizedString(json, "subTitle"));
        track.setComposer(getLocalizedString(json, "composer"));
        track.setArranger(getLocalizedString(json, "arranger"));
        track.setListName(getLocalizedString(json, "list"));
        track.setNumber(getLocalizedString(json, "number"));
        track.setListNumber(getLocalizedString(json, "listNumber"));
        track.setGrade(getLocalizedString(json, "grade"));
        track.setPieceNotes(getLocalizedString(json, "pieceNotes"));
        if (json.has("syllabus"))
            track.setProductId(NullStringResolver.resolve(getLocalizedString(json, "syllabus")));
        else
            track.setProductId(NullStringResolver.resolve(null));
        track.setPerformanceTrackName(json.getString("performanceTrackName"));
        if (json.has("quantizedTrackName"))
            track.setQuantizedTrackName(json.getString("quantizedTrackName"));
        if (json.has("tonality"))
            track.setNotes(json.getString("tonality"));
        if (json.has("defaultKey"))
            track.setPlaceholder(json.getString("defaultKey"));
        if (json.has("count"))
            track.setCountIn(json.getBoolean("count"));
        track.setKeywords(toFullProductIds(parseStringArray(json.getJSONArray("inProducts"))));
        track.setFeatures(toFullProductIds(parseStringArray(json.getJSONArray("inProducts"))));
        track.setOrder(json.getInt("order"));
        if (json.has("productId"))
            track.setTitle(toFullProductId(json.getString("productId")));
        if (json.has("inProductGroups"))
            track.setTags(parseStringArray(json.getJSONArray("inProductGroups")));

        trackPathProvider.refreshTrack(track);
        return track;
    }

    /**
     * productId, name and inGroups are required. The other keys go to differently named setters
     * that linkProductRelations reads back: inProducts to notes, requires to references, exclusive
     * to features.
     */
    private Syllabus parseProduct(JSONObject json) throws JSONException {
        Syllabus product = new Syllabus();
        product.setTitle(toFullProductId(json.getString("productId")));
        if (json.has("syllabus"))
            product.setProductId(NullStringResolver.resolve(getLocalizedString(json, "syllabus")));
        else
            product.setProductId(NullStringResolver.resolve(null));
        product.setLabel(json.getString("name"));
        product.setTags(parseStringArray(json.getJSONArray("inGroups")));
        if (json.has("inProducts"))
            product.setNotes(toFullProductIds(parseStringArray(json.getJSONArray("inProducts"))));
        if (json.has("requires"))
            product.setReferences(toFullProductIds(parseStringArray(json.getJSONArray("requires"))));
        if (json.has("exclusive"))
            product.setFeatures(toFullProductIds(parseStringArray(json.getJSONArray("exclusive"))));
        return product;
    }

    /**
     * groupId becomes the id that linkProductToGroups matches against entry tags.
     */
    private ProductGroup parseProductGroup(JSONObject json) throws JSONException {
        ProductGroup group = new ProductGroup();
        group.setId(json.getString("groupId"));
        group.setTitle(getLocalizedString(json, "name"));
        return group;
    }

    /**
     * Compares owner with every other product, skipping titles that are equal ignoring case. Other
     * checks use exact contains. If product B lists owner A in its inProducts, B gains
     * prerequisite A and A gains sub-syllabus B. A's exclusive ids add children and its requires
     * ids add related entries.
     */
    private void linkProductRelations(Syllabus owner) {
        for (Syllabus product : products) {
            if (StringEquality.equalsIgnoreCaseNullSafe(owner.getTitle(), product.getTitle()))
                continue;

            if (product.getNotes().contains(owner.getTitle())) {
                product.addPrerequisite(owner);
                owner.addSubSyllabus(product);
            }
            if (owner.getFeatures().contains(product.getTitle())) {
                owner.addChild(product);
            }
            if (owner.getReferences().contains(product.getTitle())) {
                owner.addRelated(product);
            }
        }
    }

    /**
     * An entry whose tags (inGroups for products, inProductGroups for tracks) contain a group id
     * is linked both ways with that group.
     */
    private void linkProductToGroups(CatalogEntry product) {
        for (ProductGroup bundle : productGroups) {
            if (product.getTags().contains(bundle.getId())) {
                product.addBundle(bundle);
                bundle.addItem(product);
            }
        }
    }

    /**
     * Because a track's keywords and features both come from inProducts, a track listing a product
     * becomes one of its pieces and also gets it as a child.
     */
    private void linkTrackToProducts(Syllabus product) {
        for (Piece track : tracks) {
            if (track.getKeywords().contains(product.getTitle())) {
                product.addPiece(track);
                track.addSyllabus(product);
            }

            if (track.getFeatures().contains(product.getTitle())) {
                track.addChild(product);
            }
        }
    }

    /**
     * toString on each element turns numbers and other values into strings too.
     */
    private List<String> parseStringArray(JSONArray ids) throws JSONException {
        List<String> idList = new ArrayList<>();
        for (int i = 0; i < ids.length(); ++i) {
            idList.add(ids.get(i).toString());
        }
        return idList;
    }


    // json schema for properties which may be localised
    private String getLocalizedString(JSONObject baseJson, String propertyName) throws JSONException {
        String displayLanguage = getLocaleCode();
        JSONObject json = baseJson.getJSONObject(propertyName);
        if (json == null)
            return null;
        if (json.has(displayLanguage))
            return json.getString(displayLanguage);
        else if (json.has(displayLanguage.toLowerCase()))
            return json.getString(displayLanguage.toLowerCase());
        else if (json.has("en-GB"))
            return json.getString("en-GB");
        else if (json.has("en-GB".toLowerCase()))
            return json.getString("en-GB".toLowerCase());
        else
            return json.toString();
    }

    /**
     * With app package p, "scales" becomes "p.scales" and "p.scales" stays as it is, so the JSON
     * may use either form.
     */
    private String toFullProductId(String productId) {
        if (productId.startsWith(AppConfig.getAppPackage() + "."))
            return productId;
        return AppConfig.getAppPackage() + "." + productId;
    }

    private List<String> toFullProductIds(List<String> productIds) {
        List<String> allIds = new ArrayList<>();
        for (String productId : productIds)
            allIds.add(toFullProductId(productId));
        return allIds;
    }
}
