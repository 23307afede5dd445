/*
 * Stand-in for the app's REST backend (the real backend is not available). Used by the tests and
 * by the start command: it serves the JSON and media files of a content folder (stubs/content by
 * default) under http://127.0.0.1:<port>/api/v1 and /files/..., with the app's naming (snake_case,
 * dates as epoch seconds), real token auth, per-user purchases and content locks, kept in memory.
 *
 * Content folder: config.json {"app_token","coupon_codes"}, media_albums.json, calendars.json,
 * pexeso_games.json, quiz_games.json, notifications.json (arrays of full objects), advert.json,
 * app_version.json, and files/. Every JSON file is read again on each request. A "url" that starts
 * with "/files/" is answered as "http://<Host header>/files/...". Every "content_locker" carries
 * "id" and "play_store_id"; "locked" is computed per user and request. The files of an audio or
 * video track that is locked for the user of the request's Api-Token are refused (403).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiServer {
    private static final String API_PREFIX = "/api/v1";
    private static final String[] TRACK_KINDS = {"audio", "video", "karaoke", "book", "image"};

    private final File contentDir;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextUserId = new AtomicInteger(1);
    private final Map<String, User> usersByToken = new ConcurrentHashMap<>();
    private final Map<String, String> tokensByDigest = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private int port;
    private boolean verbose;

    private static final class User {
        final int id;
        final Set<String> products = ConcurrentHashMap.newKeySet();
        volatile boolean playStoreBuyer;
        volatile boolean couponStoreBuyer;

        User(int id) {
            this.id = id;
        }
    }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public ApiServer(File contentDir) {
        this.contentDir = contentDir;
    }

    /** Binds 127.0.0.1:port (0 = any free port). After stop(), start(0) binds the previous port again. */
    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started on port " + this.port);
        }
        int bindPort = (port == 0 && this.port != 0) ? this.port : port;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), bindPort), 0);
        s.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-api");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
        this.port = s.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public int getPort() {
        return port;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port + API_PREFIX;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/content");
        if (!new File(dir, "config.json").isFile()) {
            System.err.println("No config.json in content folder " + dir.getAbsolutePath());
            System.exit(2);
        }
        ApiServer apiServer = new ApiServer(dir);
        apiServer.verbose = true;
        apiServer.start(port);
        System.out.println(apiServer.getBaseUrl());
        System.out.flush();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
            } else if (path.startsWith(API_PREFIX + "/")) {
                sendJson(ex, 200, route(ex, path.substring(API_PREFIX.length() + 1)));
            } else {
                throw new HttpError(404, "not found");
            }
        } catch (HttpError e) {
            status = e.status;
            sendError(ex, e.status, e.getMessage());
        } catch (Exception e) {
            status = 500;
            sendError(ex, 500, e.toString());
        } finally {
            ex.close();
            if (verbose) {
                System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            }
        }
    }

    private void sendError(HttpExchange ex, int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        try {
            sendJson(ex, status, o);
        } catch (IOException e) {
            // headers already sent or client gone
        }
    }

    private void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        requireMethod(ex, "GET");
        User user = usersByToken.get(String.valueOf(ex.getRequestHeaders().getFirst("Api-Token")));
        if (isLockedTrackFile("/files/" + name, user == null ? new User(0) : user)) {
            throw new HttpError(403, "locked: " + name);
        }
        File dir = new File(contentDir, "files").getCanonicalFile();
        File file = new File(dir, name).getCanonicalFile();
        if (name.isEmpty() || !file.getPath().startsWith(dir.getPath() + File.separator) || !file.isFile()) {
            throw new HttpError(404, "no such file: " + name);
        }
        long length = file.length();
        ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, length == 0 ? -1 : length);
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            case "srt": return "application/x-subrip; charset=utf-8";
            case "html": case "htm": return "text/html; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    private static void requireMethod(HttpExchange ex, String method) {
        if (!ex.getRequestMethod().equalsIgnoreCase(method)) {
            throw new HttpError(405, "method not allowed, use " + method);
        }
    }

    // ---------------------------------------------------------------- routing

    private JsonElement route(HttpExchange ex, String route) throws IOException {
        String[] seg = route.split("/", -1);
        String resource = seg[0];
        if (resource.equals("auth") && seg.length == 1) {
            requireMethod(ex, "POST");
            return auth(readBody(ex));
        }
        User user = usersByToken.get(String.valueOf(ex.getRequestHeaders().getFirst("Api-Token")));
        if (user == null) {
            throw new HttpError(401, "missing or unknown Api-Token");
        }
        String base = "http://" + hostOf(ex);
        switch (resource) {
            case "app_user_info":
                requireMethod(ex, "GET");
                if (seg.length == 1) return userInfo(user);
                break;
            case "play_store_purchases":
                requireMethod(ex, "POST");
                if (seg.length == 1) return playStorePurchases(user, readBody(ex));
                break;
            case "coupon_purchases":
                requireMethod(ex, "POST");
                if (seg.length == 1) return couponPurchase(user, readBody(ex));
                break;
            case "app_version":
            case "advert":
                requireMethod(ex, "GET");
                if (seg.length == 1) return finish(load(resource + ".json"), user, base);
                break;
            case "notifications":
                requireMethod(ex, "GET");
                if (seg.length == 2) return finish(find(load("notifications.json"), seg[1]), user, base);
                break;
            case "media_albums":
                requireMethod(ex, "GET");
                if (seg.length == 1) return finish(stubs(load("media_albums.json"), tags(ex), ApiServer::albumStub), user, base);
                if (seg.length == 2) return finish(album(find(load("media_albums.json"), seg[1]), null), user, base);
                if (seg.length == 3 && seg[2].endsWith("_tracks")
                        && List.of(TRACK_KINDS).contains(seg[2].substring(0, seg[2].length() - "_tracks".length()))) {
                    return finish(album(find(load("media_albums.json"), seg[1]), seg[2]), user, base);
                }
                break;
            case "calendars":
                requireMethod(ex, "GET");
                if (seg.length == 1) return finish(stubs(load("calendars.json"), tags(ex), o -> strip(o, "calendar_events")), user, base);
                if (seg.length == 2) return finish(ensureArrays(find(load("calendars.json"), seg[1]), "calendar_events"), user, base);
                break;
            case "pexeso_games":
                requireMethod(ex, "GET");
                if (seg.length == 1) return finish(stubs(load("pexeso_games.json"), tags(ex), o -> strip(o, "cards", "back_image", "default_sound")), user, base);
                if (seg.length == 2) return finish(ensureArrays(find(load("pexeso_games.json"), seg[1]), "cards"), user, base);
                break;
            case "quiz_games":
                requireMethod(ex, "GET");
                if (seg.length == 1) return finish(stubs(load("quiz_games.json"), tags(ex), o -> strip(o, "quiz_questions", "quiz_results", "share_link")), user, base);
                if (seg.length == 2 && (seg[1].isEmpty() || seg[1].contains(","))) return finish(quizGames(load("quiz_games.json"), seg[1]), user, base);
                if (seg.length == 2) return finish(ensureArrays(find(load("quiz_games.json"), seg[1]), "quiz_questions", "quiz_results"), user, base);
                break;
            default:
                break;
        }
        throw new HttpError(404, "no such endpoint: /" + route);
    }

    private String hostOf(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isBlank() ? "127.0.0.1:" + port : host.trim();
    }

    private JsonElement readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return JsonParser.parseString(text);
        } catch (JsonParseException e) {
            throw new HttpError(400, "request body is not JSON");
        }
    }

    private static Set<String> tags(HttpExchange ex) {
        Set<String> tags = new LinkedHashSet<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("tags=")) {
                    for (String tag : URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8).split(",")) {
                        if (!tag.isBlank()) tags.add(tag.trim());
                    }
                }
            }
        }
        return tags;
    }

    // ---------------------------------------------------------------- auth and purchases

    private JsonElement auth(JsonElement body) throws IOException {
        if (!body.isJsonObject()) throw new HttpError(400, "expected {\"token\",\"digest\",\"anonymous\"}");
        JsonObject o = body.getAsJsonObject();
        String appToken = string(o, "token");
        String expected = string(load("config.json").getAsJsonObject(), "app_token");
        if (appToken == null || !appToken.equals(expected)) throw new HttpError(403, "unknown app token");
        String digest = string(o, "digest");
        String token = (digest == null || digest.isEmpty())
                ? newUser()
                : tokensByDigest.computeIfAbsent(digest, d -> newUser());
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        return answer;
    }

    private String newUser() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        usersByToken.put(token.toString(), new User(nextUserId.getAndIncrement()));
        return token.toString();
    }

    private static JsonElement userInfo(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", user.id);
        o.addProperty("store_buyer", user.playStoreBuyer || user.couponStoreBuyer);
        o.addProperty("play_store_buyer", user.playStoreBuyer);
        o.addProperty("coupon_store_buyer", user.couponStoreBuyer);
        return o;
    }

    private static JsonElement playStorePurchases(User user, JsonElement body) {
        if (!body.isJsonArray()) throw new HttpError(400, "expected an array of purchases");
        List<String> products = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray()) {
            if (!e.isJsonObject()) throw new HttpError(400, "purchase is not an object");
            String productId = string(e.getAsJsonObject(), "product_id");
            String data = string(e.getAsJsonObject(), "purchase_data");
            String dataProductId = null;
            try {
                JsonElement parsed = data == null ? null : JsonParser.parseString(data);
                if (parsed != null && parsed.isJsonObject()) dataProductId = string(parsed.getAsJsonObject(), "productId");
            } catch (JsonParseException ignored) {
                // reported below
            }
            if (productId == null || !productId.equals(dataProductId)) {
                throw new HttpError(400, "purchase_data does not match product_id " + productId);
            }
            products.add(productId);
        }
        user.products.addAll(products);
        if (!products.isEmpty()) user.playStoreBuyer = true;
        return new JsonObject();
    }

    private JsonElement couponPurchase(User user, JsonElement body) throws IOException {
        if (!body.isJsonObject()) throw new HttpError(400, "expected {\"code\"}");
        String code = string(body.getAsJsonObject(), "code");
        JsonElement codes = load("config.json").getAsJsonObject().get("coupon_codes");
        if (code != null && codes != null && codes.isJsonArray()) {
            for (JsonElement c : codes.getAsJsonArray()) {
                if (c.getAsString().equalsIgnoreCase(code.trim())) {
                    user.couponStoreBuyer = true;
                    return new JsonObject();
                }
            }
        }
        throw new HttpError(403, "invalid coupon code");
    }

    // ---------------------------------------------------------------- content

    private JsonElement load(String name) throws IOException {
        File file = new File(contentDir, name);
        if (!file.isFile()) throw new HttpError(404, "no content file " + name);
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        }
    }

    private static JsonObject find(JsonElement list, String id) {
        for (JsonElement e : list.getAsJsonArray()) {
            JsonElement eid = e.getAsJsonObject().get("id");
            if (eid != null && eid.getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new HttpError(404, "no item with id " + id);
    }

    private interface Stubber {
        JsonObject stub(JsonObject full);
    }

    /** Items having ANY of the tags (no tags: all), reduced to stubs. */
    private static JsonArray stubs(JsonElement list, Set<String> tags, Stubber stubber) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            boolean match = tags.isEmpty();
            if (!match && o.get("tags") != null && o.get("tags").isJsonArray()) {
                for (JsonElement tag : o.getAsJsonArray("tags")) match |= tags.contains(tag.getAsString());
            }
            if (match) out.add(stubber.stub(o));
        }
        return out;
    }

    private static JsonObject strip(JsonObject o, String... keys) {
        for (String key : keys) o.remove(key);
        return o;
    }

    private static JsonObject ensureArrays(JsonObject o, String... keys) {
        for (String key : keys) {
            if (!(o.get(key) instanceof JsonArray)) o.add(key, new JsonArray());
        }
        return o;
    }

    private static JsonObject withCounts(JsonObject album) {
        for (String kind : TRACK_KINDS) {
            JsonElement tracks = album.get(kind + "_tracks");
            album.addProperty(kind + "_tracks_count", tracks instanceof JsonArray ? ((JsonArray) tracks).size() : 0);
        }
        return album;
    }

    private static JsonObject albumStub(JsonObject album) {
        withCounts(album);
        for (String kind : TRACK_KINDS) album.remove(kind + "_tracks");
        return album;
    }

    /** Full album with all five track arrays; with a filter ("image_tracks", ...) only that one is filled. */
    private static JsonObject album(JsonObject album, String only) {
        withCounts(album);
        for (String kind : TRACK_KINDS) {
            String key = kind + "_tracks";
            if (!(album.get(key) instanceof JsonArray) || (only != null && !only.equals(key))) album.add(key, new JsonArray());
        }
        return album;
    }

    /** "/quiz_games/41,0": the found games in the asked order, unknown ids ignored. */
    private static JsonArray quizGames(JsonElement list, String ids) {
        JsonArray out = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (String id : ids.split(",")) {
            if (id.isBlank() || !seen.add(id.trim())) continue;
            try {
                out.add(ensureArrays(find(list, id.trim()), "quiz_questions", "quiz_results"));
            } catch (HttpError notFound) {
                // ignored, like the real server
            }
        }
        return out;
    }

    /** Per-user lock states and absolute file URLs. */
    private JsonElement finish(JsonElement answer, User user, String base) {
        applyLocks(answer, List.of(), user);
        rewriteUrls(answer, base);
        return answer;
    }

    /** A locker is open when its product, or that of an enclosing locked item, is bought, or for coupon buyers. */
    private static void applyLocks(JsonElement e, List<String> enclosing, User user) {
        if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray()) applyLocks(child, enclosing, user);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            List<String> inner = enclosing;
            if (o.get("content_locker") instanceof JsonObject) {
                JsonObject locker = o.getAsJsonObject("content_locker");
                String sku = string(locker, "play_store_id");
                inner = new ArrayList<>(enclosing);
                if (sku != null) inner.add(sku);
                boolean open = user.couponStoreBuyer;
                for (String s : inner) open |= user.products.contains(s);
                locker.addProperty("locked", !open);
            }
            for (Map.Entry<String, JsonElement> child : o.entrySet()) {
                if (!child.getKey().equals("content_locker")) applyLocks(child.getValue(), inner, user);
            }
        }
    }

    /** Whether the file is one of an audio or video track that is locked for the user. */
    private boolean isLockedTrackFile(String url, User user) throws IOException {
        JsonElement albums = load("media_albums.json");
        applyLocks(albums, List.of(), user);
        for (JsonElement album : albums.getAsJsonArray()) {
            for (String kind : new String[]{"audio", "video"}) {
                JsonElement tracks = album.getAsJsonObject().get(kind + "_tracks");
                for (JsonElement track : tracks instanceof JsonArray ? (JsonArray) tracks : new JsonArray()) {
                    JsonElement locker = track.getAsJsonObject().get("content_locker");
                    if (locker instanceof JsonObject && locker.getAsJsonObject().get("locked").getAsBoolean()
                            && hasUrl(track, url)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasUrl(JsonElement e, String url) {
        if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray()) {
                if (hasUrl(child, url)) return true;
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> child : e.getAsJsonObject().entrySet()) {
                if (child.getKey().equals("url") ? child.getValue().getAsString().equals(url) : hasUrl(child.getValue(), url)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void rewriteUrls(JsonElement e, String base) {
        if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray()) rewriteUrls(child, base);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> child : e.getAsJsonObject().entrySet()) {
                JsonElement v = child.getValue();
                if (child.getKey().equals("url") && v.isJsonPrimitive() && v.getAsString().startsWith("/files/")) {
                    child.setValue(new JsonPrimitive(base + v.getAsString()));
                } else {
                    rewriteUrls(v, base);
                }
            }
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonPrimitive() ? v.getAsString() : null;
    }
}
