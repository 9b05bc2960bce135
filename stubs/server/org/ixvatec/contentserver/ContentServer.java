// Stand-in for the app's content server (GET /productdownloads/<product id>), which no machine
// here can reach. It serves, from a folder it is given, a zip of a product's part files, and
// refuses requests without a PlayToken.
package org.ixvatec.contentserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServer implements AutoCloseable {
    private final JSONArray tracks;
    private final File content;
    private final HttpServer server;
    private final List<Headers> requests = new CopyOnWriteArrayList<>();

    /**
     * Serves on 127.0.0.1 at a free port the parts of the tracks in the catalog (tracks.json)
     * whose files are in the content folder.
     */
    public ContentServer(File catalog, File content) throws IOException, JSONException {
        this.tracks = new JSONObject(new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("tracks");
        this.content = content;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/productdownloads/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The headers of every request received, in order. */
    public List<Headers> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestHeaders());
        String path = exchange.getRequestURI().getPath();
        String productId = path.substring(path.lastIndexOf('.') + 1).replace("/productdownloads/", "");
        byte[] body = null;
        int status;
        if (exchange.getRequestHeaders().getFirst("PlayToken") == null) {
            status = 403;
        } else {
            try {
                body = zip(partFiles(productId));
                status = body == null ? 404 : 200;
            } catch (JSONException e) {
                status = 500;
            }
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** The part files of the product's tracks, or null when it has none or one is missing. */
    private List<File> partFiles(String productId) throws JSONException {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            JSONArray inProducts = track.getJSONArray("inProducts");
            boolean included = productId.equals(track.optString("productId"));
            for (int j = 0; j < inProducts.length(); j++) {
                included |= productId.equals(inProducts.getString(j));
            }
            if (!included) {
                continue;
            }
            for (String key : new String[] { "performanceTrackName", "quantizedTrackName" }) {
                if (track.has(key)) {
                    for (String part : new String[] { "_melody.mp3", "_accomp.mp3" }) {
                        File file = new File(content, track.getString(key) + part);
                        if (!file.isFile()) {
                            return null;
                        }
                        files.add(file);
                    }
                }
            }
        }
        return files.isEmpty() ? null : files;
    }

    private static byte[] zip(List<File> files) throws IOException {
        if (files == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
