/*
 * Stand-in for the maker's PHP game server (https://ap.studio.example/php/... and
 * https://ads.example/php/..., plus the relative script names the game posts to), which can't be
 * had. A small HTTP server on 127.0.0.1 that answers every script under /php/ the game calls:
 * replies are computed from what was posted (ranking, player names) or read from the data files in
 * stubs/studio/data (ad weights, other values, title ads, the ad CSV, placeholder images).
 * Every request received is kept in memory so tests can check what reached the server.
 * Start: java -cp target/classes studio.StudioServer [port]  (prints the base URL).
 */
package studio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StudioServer {

    /** One request as it reached the server: the path under /php/ and its GET and POST params. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            return path + " " + params;
        }
    }

    private final Map<String, byte[]> data = new HashMap<String, byte[]>();
    private final List<Request> requests = new ArrayList<Request>();
    /** scoreNo → (UUID → best score), players in the order they first posted. */
    private final Map<String, LinkedHashMap<String, Long>> scores = new HashMap<String, LinkedHashMap<String, Long>>();
    /** UUID → (userNameJP/KR/EN → name). */
    private final Map<String, Map<String, String>> names = new HashMap<String, Map<String, String>>();
    private HttpServer server;

    /** Reads the data files from stubs/studio/data (or the folder in -Dstudio.data). */
    public StudioServer() throws IOException {
        this(new File(System.getProperty("studio.data", "stubs/studio/data")));
    }

    public StudioServer(File dataDir) throws IOException {
        File[] files = dataDir.listFiles();
        if (files == null) throw new IOException("no data folder " + dataDir.getAbsolutePath());
        for (File f : files) data.put(f.getName(), Files.readAllBytes(f.toPath()));
    }

    /** Replaces a data file's content for this server only, e.g. otherValueSet.txt. */
    public synchronized void setData(String name, String text) {
        data.put(name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public StudioServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/php/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/php/";
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The requests received so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring("/php/".length());
        path = URLDecoder.decode(path, "UTF-8");
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        byte[] body;
        String type = "text/plain; charset=UTF-8";
        synchronized (this) {
            requests.add(new Request(path, params));
            if (path.equals("ranking2.php")) {
                body = text(ranking(params, true));
            } else if (path.equals("rankingOnlyMyRank.php")) {
                body = text(ranking(params, false));
            } else if (path.equals("playerDataUPDATE.php")) {
                body = text(updateNames(params));
            } else if (path.equals("playerDataMake.php") || path.equals("otherPHP/bannerBreakDataSet.php")) {
                body = text("1");
            } else if (path.equals("purchaseLogSet.php")) {
                // A purchase check needs the shared secret to sign the reply; the stand-in has
                // none, so it answers "not valid" (signature 0, result -1). Log posts get 1.
                body = text(params.containsKey("purchaseToken") ? "0~-1" : "1");
            } else if (path.equals("adServerDataLoad.php") || path.equals("otherValueSet.php")
                    || path.equals("newApp/getTitleAd.php")) {
                body = text(joinedLines(path.substring(path.lastIndexOf('/') + 1).replace(".php", ".txt")));
            } else if (path.startsWith("newApp/adData_") && path.endsWith(".csv")) {
                body = data.get(path.substring("newApp/".length()));
                type = "text/csv; charset=UTF-8";
            } else {
                body = image(path);
                type = "image/png";
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * ranking2.php (withRows) and rankingOnlyMyRank.php: keeps the better of the stored and the
     * posted score for this player and stage, then answers from the stored scores.
     * ranking2: best~total~placing, then score~name~placing rows of the top rankingNum players;
     * a player below them gets a separator row (0~~-1, when not adjacent) and their own row.
     * rankingOnlyMyRank: total~placing. Equal scores share a placing.
     */
    private String ranking(Map<String, String> params, boolean withRows) {
        String stage = params.get("scoreNo");
        long posted;
        try {
            posted = Long.parseLong(params.get("score"));
        } catch (NumberFormatException e) {
            return null;
        }
        if (stage == null) return null;
        String uuid = params.containsKey("UUID") ? params.get("UUID") : "";
        LinkedHashMap<String, Long> board = scores.get(stage);
        if (board == null) scores.put(stage, board = new LinkedHashMap<String, Long>());
        Long stored = board.get(uuid);
        long best = stored == null ? posted : Math.max(stored, posted);
        board.put(uuid, best);

        List<Map.Entry<String, Long>> sorted = new ArrayList<Map.Entry<String, Long>>(board.entrySet());
        Collections.sort(sorted, (a, b) -> Long.compare(b.getValue(), a.getValue()));
        int total = sorted.size();
        int myPlacing = placing(sorted, best);
        if (!withRows) return total + "~" + myPlacing;

        String language = params.get("nameLanguage");
        int rankingNum = 100;
        try {
            rankingNum = Integer.parseInt(params.get("rankingNum"));
        } catch (NumberFormatException e) {
            // the client always sends it; 100 is what it asks for
        }
        StringBuilder reply = new StringBuilder(best + "~" + total + "~" + myPlacing);
        for (int i = 0; i < sorted.size() && i < rankingNum; i++) {
            Map.Entry<String, Long> row = sorted.get(i);
            reply.append(row(row.getValue(), name(row.getKey(), language), placing(sorted, row.getValue())));
        }
        if (myPlacing > rankingNum) {
            if (myPlacing > rankingNum + 1) reply.append(row(0, "", -1));
            reply.append(row(best, name(uuid, language), myPlacing));
        }
        return reply.toString();
    }

    private static int placing(List<Map.Entry<String, Long>> sorted, long score) {
        int above = 0;
        for (Map.Entry<String, Long> e : sorted) if (e.getValue() > score) above++;
        return above + 1;
    }

    private static String row(long score, String name, int placing) {
        return "~" + score + "~" + name + "~" + placing;
    }

    private String name(String uuid, String language) {
        Map<String, String> byLanguage = names.get(uuid);
        String name = byLanguage == null || language == null ? null : byLanguage.get(language);
        // "~" separates the reply's fields, so it can't stand in a name.
        return name == null ? "" : name.replace('~', ' ');
    }

    /** playerDataUPDATE.php: stores the userName* params under the player's UUID. */
    private String updateNames(Map<String, String> params) {
        String uuid = params.containsKey("UUID") ? params.get("UUID") : "";
        Map<String, String> byLanguage = names.get(uuid);
        if (byLanguage == null) names.put(uuid, byLanguage = new HashMap<String, String>());
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().startsWith("userName")) byLanguage.put(e.getKey(), e.getValue());
        }
        return "1";
    }

    /** A data file's non-empty lines joined by "~"; null if there is no such file. */
    private String joinedLines(String name) {
        byte[] bytes = data.get(name);
        if (bytes == null) return null;
        StringBuilder out = new StringBuilder();
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.isEmpty()) continue;
            if (out.length() > 0) out.append('~');
            out.append(line);
        }
        return out.toString();
    }

    /**
     * newApp/icon/<name>.jpg: the icon placeholder for an app of the ad CSVs or an imgName of the
     * title ads. newApp/adBannerImage/<appName><size>_<index>_<j|e>.<ext>: the placeholder of that
     * size (50, 250, 300) when the app's CSV row has more than index images of that size in that
     * file type. Anything else: null (404).
     */
    private byte[] image(String path) {
        if (path.startsWith("newApp/icon/") && path.endsWith(".jpg")) {
            String icon = path.substring("newApp/icon/".length(), path.length() - ".jpg".length());
            for (Map<String, String> app : adApps()) {
                if (icon.equals(app.get("appName"))) return data.get("icon.png");
            }
            String titleAds = joinedLines("getTitleAd.txt");
            if (titleAds != null) {
                String[] fields = titleAds.split("~");
                for (int i = 0; i + 1 < fields.length; i++) {
                    if (fields[i].equals("imgName") && fields[i + 1].replace(".jpg", "").equals(icon)) {
                        return data.get("icon.png");
                    }
                }
            }
            return null;
        }
        if (!path.startsWith("newApp/adBannerImage/")) return null;
        String file = path.substring("newApp/adBannerImage/".length());
        for (Map<String, String> app : adApps()) {
            String appName = app.get("appName");
            if (appName == null || !file.startsWith(appName)) continue;
            String[] parts = file.substring(appName.length()).split("[_.]");
            if (parts.length != 4 || !(parts[2].equals("j") || parts[2].equals("e"))) continue;
            String size = parts[0];
            String kind = size.equals("50") ? "banner" : "rect";
            if (!(size.equals("50") || size.equals("250") || size.equals("300"))) continue;
            if (!parts[3].equals("png") || !parts[3].equals(app.get(kind + "ImgType"))) continue;
            try {
                if (Integer.parseInt(parts[1]) < Integer.parseInt(app.get(kind + "Num"))) {
                    return data.get(kind + size + ".png");
                }
            } catch (NumberFormatException e) {
                // an index or count that is no number names no image
            }
        }
        return null;
    }

    /** The rows of every adData_*.csv data file, each as column name → cell. */
    private List<Map<String, String>> adApps() {
        List<Map<String, String>> apps = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, byte[]> file : data.entrySet()) {
            if (!file.getKey().startsWith("adData_") || !file.getKey().endsWith(".csv")) continue;
            String[] lines = new String(file.getValue(), StandardCharsets.UTF_8).split("\r?\n");
            String[] header = lines[0].split(";", -1);
            for (int i = 1; i < lines.length; i++) {
                String[] cells = lines[i].split(";", -1);
                Map<String, String> app = new HashMap<String, String>();
                for (int c = 0; c < cells.length && c < header.length; c++) app.put(header[c], cells[c]);
                apps.add(app);
            }
        }
        return apps;
    }

    private static byte[] text(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Starts the stand-in (port from the first argument, else a free one) and prints its base URL. */
    public static void main(String[] args) throws IOException {
        StudioServer server = new StudioServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }
}
