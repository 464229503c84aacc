/*
 * Stand-in for the app's own API server (api.stickers.example / api.app.example / api.example are one API),
 * used by the tests and the start command. It runs on 127.0.0.1 on a free port and does the server's work on
 * an in-memory store seeded from seed.json: hot words and emotion packages with paging, suggestions, package
 * lists and image detail, favourites per user, tricks, logins issuing tokens (WeChat code, QQ openid, phone
 * code), profile, avatar upload, posts, comments, reports, ad and update info. Images under /static/ are
 * generated as solid-colour pictures; uploads are kept and served under /uploads/.
 * Every reply is {"data": ..., "pagination": {"offset": next offset, "totalCount": n}} (pagination on paged lists).
 */
package im.weshine.stickers.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ApiServer {
    private static final long TOKEN_LIFE_MS = 30L * 24 * 3600 * 1000;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private final JsonObject seed;
    private final Map<String, JsonObject> packages = new LinkedHashMap<>();
    private final Map<String, JsonObject> gifs = new LinkedHashMap<>();
    private final Map<String, JsonObject> usersByUid = new LinkedHashMap<>();
    private final Map<String, String> uidByAccount = new HashMap<>();
    private final Map<String, String> uidByToken = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final Map<String, String> phoneCodes = new HashMap<>();
    private final Map<String, Set<String>> favorites = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<JsonObject> posts = new ArrayList<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextId = 1;

    private ApiServer() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("/im/weshine/stickers/server/seed.json");
        if (in == null) throw new IOException("seed.json is not on the class path");
        try {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        for (JsonElement e : seed.getAsJsonArray("packages")) packages.put(str(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("gifs")) gifs.put(str(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            newUser(u.remove("account").getAsString(), u);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static ApiServer start() {
        try {
            ApiServer s = new ApiServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in API server", e);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- HTTP plumbing ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Request r = new Request(ex);
            if (r.path.startsWith("/static/") || r.path.startsWith("/uploads/")) {
                serveFile(ex, r.path);
                return;
            }
            Reply reply;
            synchronized (this) {
                reply = route(r);
            }
            send(ex, reply.status, "application/json; charset=utf-8",
                    gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, "application/json; charset=utf-8",
                    gson.toJson(fail(400, String.valueOf(e.getMessage())).body).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.indexOf('/', 1) + 1);
        byte[] body = null;
        String type = null;
        synchronized (this) {
            if (path.startsWith("/uploads/")) {
                Upload u = uploads.get(name);
                if (u != null) {
                    body = u.bytes;
                    type = u.contentType;
                }
            } else {
                String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
                if (name.indexOf('.') > 0 && (ext.equals("png") || ext.equals("gif") || ext.equals("jpg"))) {
                    body = images.get(name);
                    if (body == null) {
                        body = solidImage(name, ext);
                        images.put(name, body);
                    }
                    type = "image/" + (ext.equals("jpg") ? "jpeg" : ext);
                }
            }
        }
        if (body == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, type, body);
    }

    /** A 240x240 picture in one colour picked from the file name, so different images look different. */
    private static byte[] solidImage(String name, String ext) throws IOException {
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((name.hashCode() & 0x7fffffff) % 360 / 360f, 0.55f, 0.9f);
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, ext.equals("jpg") ? "jpeg" : ext, out);
        return out.toByteArray();
    }

    // ---- endpoints ----

    private Reply route(Request r) {
        switch (r.path) {
            case "/v3.0/hotwords":
                return paged(seed.getAsJsonArray("hotwords"), r, 9);
            case "/v3.0/sugg":
                return ok(suggestions(r.param("kw")));
            case "/v3.0/hotemojis": {
                JsonArray all = new JsonArray();
                for (JsonObject p : packages.values()) all.add(emotion(p));
                return paged(all, r, 12);
            }
            case "/v3.0/emotions":
                return ok(emojiList(packages.get(r.param("id")), user(r)));
            case "/v3.0/detail":
                return ok(detail(gifs.get(r.param("id"))));
            case "/v3.0/favorite/create":
            case "/v3.0/favorite/remove":
            case "/v3.0/favorite/isFavored":
                return favorite(r);
            case "/v3.0/trickemolist": {
                JsonArray all = new JsonArray();
                for (JsonElement t : seed.getAsJsonArray("tricks")) {
                    JsonObject o = t.getAsJsonObject().deepCopy();
                    o.remove("url");
                    all.add(expand(o));
                }
                return ok(all);
            }
            case "/v3.0/trickemojidetail":
                for (JsonElement t : seed.getAsJsonArray("tricks")) {
                    if (str(t, "id").equals(r.param("id"))) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", str(t, "id"));
                        o.addProperty("url", url(str(t, "url")));
                        return ok(o);
                    }
                }
                return ok(null);
            case "/v3.0/account/login/wechat":
                if (empty(r.param("code"))) return fail(400, "code missing");
                return ok(login("wechat:" + r.param("code")));
            case "/v3.0/account/login/qq":
                if (empty(r.param("openid")) || empty(r.param("access_token"))) return fail(400, "openid/access_token missing");
                return ok(login("qq:" + r.param("openid")));
            case "/v3.0/account/phone/code": {
                String phone = r.param("phone");
                if (phone == null || !phone.matches("1\\d{10}")) return fail(200, "手机号格式不正确");
                String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
                phoneCodes.put(phone, code);
                System.out.println("[ApiServer] verification code for " + phone + ": " + code);
                JsonObject o = new JsonObject();
                o.addProperty("phone", phone);
                return ok(o);
            }
            case "/v3.0/account/login/phone": {
                String phone = r.param("phone");
                String code = phoneCodes.get(phone);
                if (code == null || !code.equals(r.param("code"))) return fail(200, "验证码错误");
                phoneCodes.remove(phone);
                return ok(login("phone:" + phone));
            }
            case "/debug/phonecode": {
                String code = phoneCodes.get(r.param("phone"));
                if (code == null) return ok(null);
                JsonObject o = new JsonObject();
                o.addProperty("phone", r.param("phone"));
                o.addProperty("code", code);
                return ok(o);
            }
            case "/v3.0/account/profile": {
                JsonObject u = user(r);
                return ok(u == null ? null : profile(u));
            }
            case "/v3.0/account/uploadAvatar": {
                JsonObject u = user(r);
                if (u == null) return fail(401, "invalid token");
                if (r.files.isEmpty()) return fail(400, "file missing");
                String avatar = store(r.files.get(0));
                u.addProperty("avatar", avatar);
                JsonObject o = new JsonObject();
                o.addProperty("avatar", avatar);
                return ok(o);
            }
            case "/v3.0/post": {
                JsonObject u = user(r);
                if (u == null) return fail(401, "invalid token");
                JsonObject p = record(u);
                p.addProperty("text", r.param("text") == null ? "" : r.param("text"));
                JsonArray files = new JsonArray();
                for (Upload f : r.files) files.add(store(f));
                p.add("files", files);
                posts.add(p);
                return ok(p);
            }
            case "/v3.0/comment": {
                JsonObject u = user(r);
                if (u == null) return fail(401, "invalid token");
                if (empty(r.param("media_id")) || empty(r.param("content"))) return fail(400, "media_id/content missing");
                JsonObject c = record(u);
                c.addProperty("media_id", r.param("media_id"));
                c.addProperty("content", r.param("content"));
                comments.add(c);
                return ok(c);
            }
            case "/v3.0/report": {
                JsonObject u = user(r);
                if (u == null) return fail(401, "invalid token");
                if (empty(r.param("id"))) return fail(400, "id missing");
                JsonObject rep = record(u);
                rep.addProperty("content_id", r.param("id"));
                rep.addProperty("reason", r.param("reason") == null ? "" : r.param("reason"));
                reports.add(rep);
                return ok(rep);
            }
            case "/v3.0/ad":
                return ok(expand(seed.getAsJsonObject("ad").deepCopy()));
            case "/v3.0/update":
                return ok(expand(seed.getAsJsonObject("update").deepCopy()));
            default:
                return fail(404, "no such endpoint: " + r.path);
        }
    }

    private JsonArray suggestions(String kw) {
        JsonArray out = new JsonArray();
        if (empty(kw)) return out;
        Set<String> names = new LinkedHashSet<>();
        for (JsonElement w : seed.getAsJsonArray("hotwords")) names.add(str(w, "word"));
        for (JsonObject p : packages.values()) names.add(str(p, "name"));
        for (JsonObject g : gifs.values()) for (JsonElement t : g.getAsJsonArray("tags")) names.add(t.getAsString());
        String k = kw.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (String n : names) {
            int at = n.toLowerCase(Locale.ROOT).indexOf(k);
            if (at < 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("name", n);
            o.addProperty("weight", at * 100 + n.length());   // earlier and shorter matches rank first
            found.add(o);
        }
        found.sort((a, b) -> a.get("weight").getAsInt() - b.get("weight").getAsInt());
        for (JsonObject o : found.subList(0, Math.min(10, found.size()))) out.add(o);
        return out;
    }

    private JsonObject emotion(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(p, "id"));
        o.addProperty("name", str(p, "name"));
        o.addProperty("img", url(str(p, "img")));
        return o;
    }

    private JsonObject images(JsonObject g) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url(str(g, "thumb")));
        o.addProperty("originUrl", url(str(g, "origin")));
        return o;
    }

    private JsonObject emojiList(JsonObject p, JsonObject user) {
        if (p == null) return null;
        JsonObject o = emotion(p);
        JsonArray list = new JsonArray();
        for (JsonElement id : p.getAsJsonArray("gifs")) {
            JsonObject g = gifs.get(id.getAsString());
            JsonObject item = new JsonObject();
            item.addProperty("id", str(g, "id"));
            item.add("images", images(g));
            item.addProperty("isFavorite", isFavored(user, "gif", str(g, "id")) ? 1 : 0);
            list.add(item);
        }
        o.add("list", list);
        return o;
    }

    /** One image with its source, tags and the other images sharing a tag with it. */
    private JsonObject detail(JsonObject g) {
        if (g == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", str(g, "id"));
        o.add("image", images(g));
        o.addProperty("source", str(g, "source"));
        JsonArray tags = new JsonArray();
        for (JsonElement t : g.getAsJsonArray("tags")) {
            JsonObject tag = new JsonObject();
            tag.addProperty("name", t.getAsString());
            tags.add(tag);
        }
        o.add("tags", tags);
        JsonArray related = new JsonArray();
        for (JsonObject other : gifs.values()) {
            if (other == g || related.size() >= 9) continue;
            boolean shares = false;
            for (JsonElement t : other.getAsJsonArray("tags")) shares |= g.getAsJsonArray("tags").contains(t);
            if (!shares) continue;
            JsonObject rel = new JsonObject();
            rel.addProperty("id", str(other, "id"));
            rel.add("image", images(other));
            related.add(rel);
        }
        o.add("related", related);
        return o;
    }

    private Reply favorite(Request r) {
        JsonObject u = user(r);
        String type = empty(r.param("fav_type")) ? "gif" : r.param("fav_type");
        if (r.path.endsWith("isFavored")) {
            if (u == null) return ok(null);
            JsonObject o = new JsonObject();
            o.addProperty("isFavored", isFavored(u, type, r.param("media_id")) ? 1 : 0);
            return ok(o);
        }
        if (u == null) return fail(401, "invalid token");
        Set<String> favs = favorites.get(str(u, "uid"));
        if (favs == null) favorites.put(str(u, "uid"), favs = new LinkedHashSet<>());
        JsonObject o = new JsonObject();
        o.addProperty("fav_type", type);
        if (r.path.endsWith("create")) {
            String id = r.param("media_id");
            if (!(type.equals("emotion") ? packages : gifs).containsKey(id)) return fail(404, "no such media: " + id);
            favs.add(type + "/" + id);
            o.addProperty("media_id", id);
            o.addProperty("count", favs.size());
        } else {
            if (empty(r.param("ids"))) return fail(400, "ids missing");
            int removed = 0;
            for (String id : r.param("ids").split(",")) if (favs.remove(type + "/" + id.trim())) removed++;
            o.addProperty("ids", r.param("ids"));
            o.addProperty("removed", removed);
        }
        return ok(o);
    }

    private boolean isFavored(JsonObject user, String type, String id) {
        if (user == null) return false;
        Set<String> favs = favorites.get(str(user, "uid"));
        return favs != null && favs.contains(type + "/" + id);
    }

    // ---- accounts ----

    private JsonObject newUser(String account, JsonObject u) {
        String uid = String.valueOf(10000 + usersByUid.size() + 1);
        u.addProperty("uid", uid);
        if (!u.has("nickname")) u.addProperty("nickname", "用户" + uid);
        if (!u.has("avatar")) u.addProperty("avatar", "/static/avatar_" + uid + ".png");
        u.addProperty("reg_time", System.currentTimeMillis());
        usersByUid.put(uid, u);
        uidByAccount.put(account, uid);
        return u;
    }

    /** Finds or registers the user of an account and issues a fresh token. */
    private JsonObject login(String account) {
        String uid = uidByAccount.get(account);
        if (uid == null) uid = str(newUser(account, new JsonObject()), "uid");
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        long expired = System.currentTimeMillis() + TOKEN_LIFE_MS;
        uidByToken.put(token.toString(), uid);
        tokenExpiry.put(token.toString(), expired);
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("token", token.toString());
        o.addProperty("expired", expired);
        return o;
    }

    /** The user the request's token belongs to, or null when the token is unknown, expired or not the uid's. */
    private JsonObject user(Request r) {
        String token = r.param("token");
        String uid = token == null ? null : uidByToken.get(token);
        if (uid == null || tokenExpiry.get(token) < System.currentTimeMillis()) return null;
        if (!empty(r.param("uid")) && !uid.equals(r.param("uid"))) return null;
        return usersByUid.get(uid);
    }

    private JsonObject profile(JsonObject u) {
        JsonObject o = expand(u.deepCopy());
        int count = 0;
        for (JsonObject p : posts) if (str(p, "uid").equals(str(u, "uid"))) count++;
        o.addProperty("post_num", count);
        for (String k : new String[]{"follow_num", "fans_num", "message_num", "gender"}) if (!o.has(k)) o.addProperty(k, 0);
        for (String k : new String[]{"email", "weibo", "wechat", "introduce"}) if (!o.has(k)) o.addProperty(k, "");
        return o;
    }

    private JsonObject record(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(nextId++));
        o.addProperty("uid", str(u, "uid"));
        o.addProperty("created", System.currentTimeMillis());
        return o;
    }

    private String store(Upload f) {
        String ext = "";
        if (f.filename != null && f.filename.lastIndexOf('.') > 0) {
            ext = f.filename.substring(f.filename.lastIndexOf('.')).toLowerCase(Locale.US);
            if (!ext.matches("\\.[a-z0-9]{1,5}")) ext = "";
        }
        String name = "u" + (nextId++) + ext;
        String type = URLConnection.guessContentTypeFromName(name);
        uploads.put(name, f.contentType.startsWith("application/octet-stream") && type != null
                ? new Upload(f.filename, type, f.bytes) : f);
        return baseUrl + "/uploads/" + name;
    }

    // ---- JSON helpers ----

    private Reply ok(JsonElement data) {
        JsonObject body = new JsonObject();
        body.add("data", data == null ? JsonNull.INSTANCE : data);
        return new Reply(200, body);
    }

    private Reply fail(int status, String msg) {
        JsonObject body = new JsonObject();
        body.add("data", JsonNull.INSTANCE);
        body.addProperty("msg", msg);
        return new Reply(status, body);
    }

    private Reply paged(JsonArray all, Request r, int defaultLimit) {
        int offset = Math.max(0, number(r.param("offset"), 0));
        int limit = Math.max(0, number(r.param("limit"), defaultLimit));
        JsonArray page = new JsonArray();
        for (int i = offset; i < all.size() && page.size() < limit; i++) page.add(expandAny(all.get(i)));
        Reply reply = ok(page);
        JsonObject pagination = new JsonObject();
        pagination.addProperty("offset", Math.min(offset, all.size()) + page.size());
        pagination.addProperty("totalCount", all.size());
        reply.body.add("pagination", pagination);
        return reply;
    }

    private JsonElement expandAny(JsonElement e) {
        return e.isJsonObject() ? expand(e.getAsJsonObject().deepCopy()) : e;
    }

    /** Turns the store's server-relative paths ("/static/...") into URLs on this server. */
    private JsonObject expand(JsonObject o) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) e.setValue(gson.toJsonTree(url(v.getAsString())));
        }
        return o;
    }

    private String url(String path) {
        return path != null && path.startsWith("/static/") ? baseUrl + path : path;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static final class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    static final class Upload {
        final String filename;
        final String contentType;
        final byte[] bytes;

        Upload(String filename, String contentType, byte[] bytes) {
            this.filename = filename;
            this.contentType = contentType == null ? "application/octet-stream" : contentType;
            this.bytes = bytes;
        }
    }

    /** Query parameters plus the fields of a form-urlencoded or multipart/form-data body. */
    private static final class Request {
        final String path;
        final Map<String, String> params = new HashMap<>();
        final List<Upload> files = new ArrayList<>();

        Request(HttpExchange ex) throws IOException {
            path = ex.getRequestURI().getPath();
            parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || body.length == 0) return;
            String lower = type.toLowerCase(Locale.US);
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.ISO_8859_1));
            } else if (lower.startsWith("multipart/form-data")) {
                int at = lower.indexOf("boundary=");
                if (at < 0) throw new IllegalArgumentException("multipart body without boundary");
                String boundary = type.substring(at + 9).split(";")[0].trim();
                if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
                parseMultipart(body, boundary);
            }
        }

        String param(String key) {
            return params.get(key);
        }

        private void parseForm(String raw) throws UnsupportedEncodingException {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(k, v);
            }
        }

        /** Splits the body at "--boundary" lines; each part has headers, a blank line and its content. */
        private void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;   // closing delimiter
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
                if (headersEnd < 0 || next < 0) throw new IllegalArgumentException("malformed multipart body");
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] content = new byte[next - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                String name = headerParam(headers, "name");
                String filename = headerParam(headers, "filename");
                if (filename != null) {
                    String contentType = null;
                    for (String line : headers.split("\r\n")) {
                        if (line.toLowerCase(Locale.US).startsWith("content-type:")) contentType = line.substring(13).trim();
                    }
                    files.add(new Upload(filename, contentType, content));
                } else if (name != null) {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next + 2;
            }
        }

        private static String headerParam(String headers, String key) {
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase(Locale.US).startsWith("content-disposition:")) continue;
                for (String part : line.split(";")) {
                    part = part.trim();
                    if (part.startsWith(key + "=")) {
                        String v = part.substring(key.length() + 1);
                        return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
                    }
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
