/*
 * Every request goes through handle, which picks an answer by path and method, builds the JSON by
 * hand with str for quoting, and turns any RuntimeException from parsing or lookup into a 400 JSON
 * error. The data files are read once in the constructor. Places serve search, info, geo and the
 * timezone for weather. The comments file seeds an in-memory list that postComment appends to, and
 * commentList and postComment are both synchronized on the server instance.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stub server: a small working stand-in for the app's outside servers (location search, location info and
 * reverse geo lookup, weather, landscape files, landscape comments), which can't be had here. It answers from
 * its data folder (default stubs/server/data): places.txt, weather.txt, comments.txt and landscape/<shortId>/*.
 * Posted comments are kept in memory. Start: {@code java stubs/server/src/StubServer.java [port] [dataDir]}
 * (port 8080 by default); tests call {@link #start(int, File)} and point YoServer.url at it.
 */
public class StubServer {
    private static final String[] PLACE_KEYS = {"id", "name", "country", "feature_code", "lat", "lon", "timezone"};
    private static final long HOUR = 3600_000L;

    private final File myDataDir;
    private final HttpServer myServer;
    private final List<String[]> myPlaces;
    private final Map<String, String[]> myWeather = new HashMap<>();
    private final List<String[]> myComments;
    private int myCommentCounter;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port, args.length > 1 ? new File(args[1]) : null);
        System.out.println("StubServer listening on http://127.0.0.1:" + server.getPort() + " data=" + server.myDataDir);
    }

    /** Port 0 takes a free port; a null dataDir means stubs/server/data under the working directory. */
    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer server = new StubServer(port, dataDir != null ? dataDir : new File("stubs/server/data"));
        server.myServer.start();
        return server;
    }

    public static StubServer start(int port) throws IOException {
        return start(port, null);
    }

    private StubServer(int port, File dataDir) throws IOException {
        myDataDir = dataDir.getAbsoluteFile();
        myPlaces = readLines("places.txt", 7);
        for (String[] w : readLines("weather.txt", 5)) {
            myWeather.put(w[0], w);
        }
        myComments = readLines("comments.txt", 6);
        myCommentCounter = myComments.size();
        myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        myServer.createContext("/", this::handle);
    }

    public int getPort() {
        return myServer.getAddress().getPort();
    }

    public void stop() {
        myServer.stop(0);
    }

    /** Reads "a|b|c" lines; the last field takes the rest of the line, so it may hold '|'. */
    private List<String[]> readLines(String name, int fields) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(myDataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                result.add(line.split("\\|", fields));
            }
        }
        return result;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equals(ex.getRequestMethod());
            if (path.startsWith("/landscape/")) {
                sendFile(ex, path.substring("/landscape/".length()));
            } else if (post && path.equals("/comments")) {
                postComment(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else if (path.equals("/location/search")) {
                send(ex, 200, search(q.getOrDefault("query", ""), intParam(q, "limit", 10)));
            } else if (path.equals("/location/info")) {
                String[] place = findPlace(q.get("id"));
                send(ex, place == null ? 404 : 200, place == null ? error("unknown id") : placeJson(place));
            } else if (path.equals("/location/geo")) {
                send(ex, 200, placeJson(nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")))));
            } else if (path.equals("/weather")) {
                String json = weather(q.get("id"), q.getOrDefault("request", "current"));
                send(ex, json == null ? 404 : 200, json == null ? error("no weather for id") : json);
            } else if (path.equals("/comments")) {
                send(ex, 200, commentList(null, shortId(q.getOrDefault("landscape", ""))));
            } else if (path.equals("/comments/replies")) {
                send(ex, 200, commentList(q.getOrDefault("id", ""), null));
            } else {
                send(ex, 404, error("no such endpoint " + path));
            }
        } catch (RuntimeException e) {
            send(ex, 400, error(String.valueOf(e)));
        }
    }

    private String search(String query, int limit) {
        String lq = query.trim().toLowerCase(Locale.ROOT);
        List<String[]> starts = new ArrayList<>();
        List<String[]> contains = new ArrayList<>();
        for (String[] p : myPlaces) {
            String name = p[1].toLowerCase(Locale.ROOT);
            if (lq.isEmpty()) {
                break;
            } else if (name.startsWith(lq)) {
                starts.add(p);
            } else if (name.contains(lq)) {
                contains.add(p);
            }
        }
        starts.addAll(contains);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < Math.min(limit, starts.size()); i++) {
            String[] p = starts.get(i);
            sb.append(i == 0 ? "" : ",").append("{\"geoname_id\":").append(str(p[0]))
                    .append(",\"value\":").append(str(p[1] + ", " + p[2]))
                    .append(",\"feature_code\":").append(str(p[3])).append('}');
        }
        return sb.append(']').toString();
    }

    private String[] findPlace(String id) {
        for (String[] p : myPlaces) {
            if (p[0].equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The place with the smallest great-circle distance to lat/lon. */
    private String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestD = Double.MAX_VALUE;
        for (String[] p : myPlaces) {
            double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(p[4]));
            double dLon = Math.toRadians(Double.parseDouble(p[5]) - lon);
            double d = Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dLon)));
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    private String placeJson(String[] p) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < PLACE_KEYS.length; i++) {
            sb.append(i == 0 ? "" : ",").append(str(PLACE_KEYS[i])).append(':').append(i == 4 || i == 5 ? p[i] : str(p[i]));
        }
        return sb.append('}').toString();
    }

    /**
     * The temperature follows a daily curve around the place's mean, warmest at 15:00 local time; the
     * forecast gives 8 steps of 3 hours from the next whole hour, wind varying by 20% over the day.
     */
    private String weather(String id, String request) {
        String[] w = myWeather.get(id);
        String[] place = findPlace(id);
        if (w == null || place == null) {
            return null;
        }
        ZoneId zone = ZoneId.of(place[6]);
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder("{\"id\":").append(str(id)).append(",\"request\":").append(str(request));
        appendWeather(sb, w, zone, now).append(",\"updated\":").append(now);
        if ("forecast".equals(request)) {
            sb.append(",\"forecast\":[");
            long t = now - now % HOUR + HOUR;
            for (int i = 0; i < 8; i++, t += 3 * HOUR) {
                appendWeather(sb.append(i == 0 ? "{\"time\":" : ",{\"time\":").append(t), w, zone, t).append('}');
            }
            sb.append(']');
        } else if (!"current".equals(request)) {
            throw new IllegalArgumentException("request must be current or forecast");
        }
        return sb.append('}').toString();
    }

    private static StringBuilder appendWeather(StringBuilder sb, String[] w, ZoneId zone, long time) {
        double hour = Instant.ofEpochMilli(time).atZone(zone).toLocalTime().toSecondOfDay() / 3600.0;
        double phase = Math.sin(2 * Math.PI * (hour - 9) / 24);
        double temperature = Double.parseDouble(w[1]) + Double.parseDouble(w[2]) / 2 * phase;
        double wind = Double.parseDouble(w[4]) * (1 + 0.2 * phase);
        return sb.append(String.format(Locale.US, ",\"temperature\":%.1f,\"sky\":%s,\"wind_speed\":%.1f",
                temperature, str(w[3]), wind));
    }

    private void sendFile(HttpExchange ex, String relative) throws IOException {
        File root = new File(myDataDir, "landscape").getCanonicalFile();
        File file = new File(root, relative).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(ex, 404, error("no file " + relative));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/json";
        ex.getResponseHeaders().set("Content-Type", type);
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Top-level comments of a landscape (parentId null), or the replies of parentId. */
    private synchronized String commentList(String parentId, String landscape) {
        StringBuilder sb = new StringBuilder("[");
        for (String[] c : myComments) {
            boolean match = parentId == null ? c[1].isEmpty() && c[2].equals(landscape) : c[1].equals(parentId);
            if (match) {
                sb.append(sb.length() == 1 ? "" : ",").append(commentJson(c));
            }
        }
        return sb.append(']').toString();
    }

    private String commentJson(String[] c) {
        int replies = 0;
        for (String[] other : myComments) {
            replies += other[1].equals(c[0]) ? 1 : 0;
        }
        return "{\"id\":" + str(c[0]) + ",\"parent\":" + (c[1].isEmpty() ? "null" : str(c[1])) + ",\"landscape\":" + str(c[2])
                + ",\"text\":" + str(c[5]) + ",\"author\":" + str(c[3]) + ",\"time\":" + c[4] + ",\"replyCount\":" + replies + "}";
    }

    /** A reply takes its parent's landscape; blank text or no landscape gives 400, an unknown parent 404. */
    private synchronized void postComment(HttpExchange ex, String body) throws IOException {
        Map<String, String> in = parseFlatJson(body);
        String text = in.getOrDefault("text", "").trim();
        String parent = in.getOrDefault("parent", "");
        String landscape = shortId(in.getOrDefault("landscape", ""));
        if (text.isEmpty()) {
            send(ex, 400, error("text is blank"));
            return;
        }
        if (!parent.isEmpty()) {
            String[] p = null;
            for (String[] c : myComments) {
                p = c[0].equals(parent) ? c : p;
            }
            if (p == null) {
                send(ex, 404, error("unknown parent " + parent));
                return;
            }
            landscape = p[2];
        } else if (landscape.isEmpty()) {
            send(ex, 400, error("landscape is missing"));
            return;
        }
        String author = in.getOrDefault("author", "").isBlank() ? "Guest" : in.get("author");
        String[] c = {"c" + (++myCommentCounter), parent, landscape, author, String.valueOf(System.currentTimeMillis()), text};
        myComments.add(c);
        send(ex, 200, commentJson(c));
    }

    /** "http://host/landscape/meadow" and "meadow" both name the landscape "meadow". */
    private static String shortId(String landscapeId) {
        String s = landscapeId.endsWith("/") ? landscapeId.substring(0, landscapeId.length() - 1) : landscapeId;
        return s.substring(s.lastIndexOf('/') + 1);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static int intParam(Map<String, String> q, String key, int def) {
        String v = q.get(key);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    /** Reads a flat JSON object whose values are strings, numbers, booleans or null (null is left out). */
    static Map<String, String> parseFlatJson(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        int[] pos = {skip(s, 0)};
        expect(s, pos, '{');
        while (s.charAt(pos[0]) != '}') {
            String key = readString(s, pos);
            expect(s, pos, ':');
            String value;
            if (s.charAt(pos[0]) == '"') {
                value = readString(s, pos);
            } else {
                int start = pos[0];
                while ("},".indexOf(s.charAt(pos[0])) < 0) {
                    pos[0]++;
                }
                value = s.substring(start, pos[0]).trim();
                value = value.equals("null") ? null : value;
            }
            if (value != null) {
                map.put(key, value);
            }
            pos[0] = skip(s, pos[0]);
            if (s.charAt(pos[0]) == ',') {
                pos[0] = skip(s, pos[0] + 1);
            }
        }
        return map;
    }

    private static String readString(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder sb = new StringBuilder();
        for (char ch; (ch = s.charAt(pos[0]++)) != '"'; ) {
            if (ch == '\\') {
                ch = s.charAt(pos[0]++);
                if (ch == 'u') {
                    ch = (char) Integer.parseInt(s.substring(pos[0], pos[0] += 4), 16);
                } else {
                    ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
                }
            }
            sb.append(ch);
        }
        pos[0] = skip(s, pos[0]);
        return sb.toString();
    }

    private static void expect(String s, int[] pos, char c) {
        if (s.charAt(pos[0]) != c) {
            throw new IllegalArgumentException("expected '" + c + "' at " + pos[0]);
        }
        pos[0] = skip(s, pos[0] + 1);
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    private static String error(String message) {
        return "{\"error\":" + str(message) + "}";
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
