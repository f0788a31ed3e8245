// A stand-in for VK's API server (https://api.vk.com/method/...), its photo upload server and its
// image hosts, used by the tests (in their own JVM) and by the start command. It runs on this
// machine as an HTTPS proxy target (MockWebServer with TLS for api.vk.com and *.vk.com, reached
// through the JVM's https.proxyHost), and computes every answer from a VkWorld, changing the world
// on every write. Not part of the app.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.VkWorld.Day;
import standin.VkWorld.Group;
import standin.VkWorld.Media;
import standin.VkWorld.Post;
import standin.VkWorld.User;

public class VkApiServer implements Closeable {
    static final String IMG = "https://sun.vk.com/img/", PHOTO = "https://sun.vk.com/photo/";

    private final VkWorld world;
    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate root;
    private final HandshakeCertificates clientCerts;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String oldHost, oldPort;
    private final SSLSocketFactory oldFactory;

    /** Thrown inside a call: answered as {"error":{"error_code":code,...}}. */
    static class VkError extends RuntimeException {
        final int code;
        VkError(int code, String msg) { super(msg); this.code = code; }
    }

    static VkError denied() { return new VkError(15, "Access denied: no access to call this method"); }
    static VkError invalid(String p) { return new VkError(100, "One of the parameters specified was missing or invalid: " + p); }

    private VkApiServer(VkWorld world) {
        this.world = world;
        root = new HeldCertificate.Builder().certificateAuthority(0).commonName("VK stand-in CA").build();
        HeldCertificate leaf = new HeldCertificate.Builder().commonName("api.vk.com")
                .addSubjectAlternativeName("api.vk.com").addSubjectAlternativeName("vk.com")
                .addSubjectAlternativeName("*.vk.com").signedBy(root).build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate()).build();
        clientCerts = new HandshakeCertificates.Builder().addTrustedCertificate(root.certificate()).build();
        server.useHttps(serverCerts.sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
            @Override public MockResponse dispatch(RecordedRequest r) {
                if ("CONNECT".equals(r.getMethod())) return new MockResponse();
                try {
                    return answer(r);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        oldHost = System.getProperty("https.proxyHost");
        oldPort = System.getProperty("https.proxyPort");
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    /** Starts on 127.0.0.1 (any free port) and points the JVM's HTTPS traffic at it. */
    public static VkApiServer start(VkWorld world) throws IOException { return start(world, 0); }

    public static VkApiServer start(VkWorld world, int port) throws IOException {
        VkApiServer s = new VkApiServer(world);
        s.server.start(InetAddress.getByName("127.0.0.1"), port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(s.server.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(s.clientCerts.sslSocketFactory());
        return s;
    }

    /** A new access token for the user, as VK's sign-in would issue it. */
    public String issueToken(long userId) {
        byte[] b = new byte[32];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder("vk1.a.");
        for (byte x : b) t.append(String.format("%02x", x));
        // Tokens live only in this map and never expire: one stays valid until revokeToken or
        // until the server stops, whereas real VK tokens obtained without offline access run out.
        tokens.put(t.toString(), userId);
        return t.toString();
    }

    public void revokeToken(String token) { tokens.remove(token); }
    public VkWorld world() { return world; }
    public int port() { return server.getPort(); }
    /** Trusts only this server's certificate authority. */
    public SSLSocketFactory sslSocketFactory() { return clientCerts.sslSocketFactory(); }
    public String caCertificatePem() { return root.certificatePem(); }

    /** Stops the server and gives the JVM its previous proxy and socket factory back. */
    @Override public void close() throws IOException {
        server.shutdown();
        restore("https.proxyHost", oldHost);
        restore("https.proxyPort", oldPort);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }

    // ---------------------------------------------------------------- HTTP

    MockResponse answer(RecordedRequest r) throws IOException {
        String path = r.getPath() == null ? "/" : r.getPath();
        String query = "";
        int q = path.indexOf('?');
        if (q >= 0) { query = path.substring(q + 1); path = path.substring(0, q); }
        if (path.startsWith("/method/")) {
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(query, p);
            parseForm(r.getBody().readUtf8(), p);
            // The v (API version) parameter is never read, like any other key a method does not
            // ask for, so every version gets the same answer shape; the real API shapes some
            // answers by v.
            String method = path.substring(8);
            String body;
            synchronized (world) {
                body = call(method, p).toString();
            }
            return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
        }
        if (path.startsWith("/img/")) {        // /img/RRGGBB/WxH.png
            String[] k = path.substring(5).replace(".png", "").split("[/x]");
            try {
                int w = Math.min(2000, Integer.parseInt(k[1])), h = Math.min(2000, Integer.parseInt(k[2]));
                // Real image hosts serve the actual pictures; here every URL made by img() gives a
                // solid-colour PNG, each side capped at 2000, cached by colour and size, and a
                // colour or size that does not parse ends as 404.
                byte[] png = pngs.computeIfAbsent(k[0] + w + "x" + h, key -> png(Integer.parseInt(k[0], 16), w, h));
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png));
            } catch (RuntimeException e) {
                return new MockResponse().setResponseCode(404);
            }
        }
        if (path.startsWith("/photo/")) {      // /photo/<owner>_<id>.jpg: an uploaded photo's bytes
            Media m;
            synchronized (world) { m = world.media("photo" + path.substring(7).replaceAll("\\..*", "")); }
            if (m == null || m.data == null) return new MockResponse().setResponseCode(404);
            boolean isPng = m.data.length > 3 && m.data[1] == 'P' && m.data[2] == 'N';
            return new MockResponse().setHeader("Content-Type", isPng ? "image/png" : "image/jpeg").setBody(new Buffer().write(m.data));
        }
        if (path.startsWith("/upload/wall") && "POST".equals(r.getMethod())) {
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(query, p);
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(upload(r, p).toString());
        }
        return new MockResponse().setResponseCode(404);
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int e = pair.indexOf('=');
            if (e <= 0) continue;
            try {
                into.put(URLDecoder.decode(pair.substring(0, e), "UTF-8"), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
    }

    /** The upload server: takes multipart part "file1", keeps it under a new hash. */
    JSONObject upload(RecordedRequest r, Map<String, String> p) {
        String type = String.valueOf(r.getHeader("Content-Type"));
        byte[] body = r.getBody().readByteArray();
        byte[] file = null;
        int b = type.indexOf("boundary=");
        if (b >= 0) {
            String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0 || !part.substring(0, end).matches("(?s).*name=\"file1\".*")) continue;
                String content = part.substring(end + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        String hash = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        String photo = "[]";
        synchronized (world) {
            if (file != null && file.length > 0) {
                VkWorld.Upload u = new VkWorld.Upload();
                u.userId = Long.parseLong(p.getOrDefault("uid", "0"));
                u.data = file;
                world.uploads.put(hash, u);
                photo = "[{\"photo\":\"" + hash + "\",\"sizes\":[]}]";
            }
        }
        // server is always 1, and when no part named file1 came, photo stays an empty list and the
        // hash is never stored, so photos.saveWallPhoto later rejects it.
        return o("server", 1, "photo", photo, "hash", hash);
    }

    // ---------------------------------------------------------------- API

    JSONObject call(String method, Map<String, String> p) {
        try {
            // No calls-per-second limit is kept here, so error 6 (too many requests per second),
            // which real VK returns, never comes from this server.
            return o("response", dispatch(method, new Call(p)));
        } catch (VkError e) {
            JSONArray params = new JSONArray();
            params.put(o("key", "method", "value", method));
            for (Map.Entry<String, String> x : p.entrySet())
                if (!x.getKey().equals("access_token") && !x.getKey().equals("sig"))
                    params.put(o("key", x.getKey(), "value", x.getValue()));
            return o("error", o("error_code", e.code, "error_msg", e.getMessage(), "request_params", params));
        }
    }

    /** One call's parameters and the token's user. */
    class Call {
        final Map<String, String> p;
        final Long uid;

        Call(Map<String, String> p) {
            this.p = p;
            String t = p.get("access_token");
            if (t != null && !t.isEmpty()) {
                // A known token carries no scopes here, so it may call every method its user's
                // manager level allows; real VK tokens are also limited by the permissions granted
                // at sign-in.
                uid = tokens.get(t);
                if (uid == null) throw new VkError(5, "User authorization failed: invalid access_token (4).");
            } else uid = null;
        }

        long me() {
            if (uid == null) throw new VkError(5, "User authorization failed: no access_token passed.");
            return uid;
        }

        String str(String k, String def) {
            String v = p.get(k);
            return v == null || v.isEmpty() ? def : v;
        }

        long num(String k, long def) {
            String v = p.get(k);
            if (v == null || v.isEmpty()) return def;
            try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) { throw invalid(k + " not integer"); }
        }

        long num(String k) {
            if (str(k, null) == null) throw invalid(k + " is undefined");
            return num(k, 0);
        }

        boolean flag(String k) { return num(k, 0) != 0; }

        Set<String> set(String k) {
            Set<String> s = new HashSet<>();
            for (String x : str(k, "").split("[,\\s]+")) if (!x.isEmpty()) s.add(x);
            return s;
        }

        /** The community named by group_id; the caller needs at least the given manager level. */
        Group group(int needLevel) {
            Group g = world.group(Math.abs(num("group_id")));
            if (g == null) throw invalid("group_id is invalid");
            if (needLevel > 0 && g.level(me()) < needLevel) throw denied();
            return g;
        }
    }

    Object dispatch(String m, Call c) {
        switch (m) {
            case "users.get": return usersGet(c);
            case "groups.get": return groupsGet(c);
            case "groups.getById": return groupsGetById(c);
            case "groups.edit": return groupsEdit(c);
            case "groups.getOnlineStatus": {
                c.me();
                Group g = c.group(0);
                if (!g.messages) throw new VkError(15, "Access denied: community messages are disabled");
                return o("status", g.online ? "online" : "none");
            }
            case "groups.enableOnline":
            case "groups.disableOnline": {
                Group g = c.group(2);
                if (!g.messages) throw new VkError(15, "Access denied: community messages are disabled");
                g.online = m.equals("groups.enableOnline");
                return 1;
            }
            case "groups.getMembers": return groupsGetMembers(c);
            case "groups.removeUser": {
                Group g = c.group(1);
                long u = c.num("user_id");
                if (!g.members.contains(u)) throw invalid("user_id is not a member");
                int target = g.level(u);
                if ("creator".equals(g.managers.get(u)) || (target > 0 && target >= g.level(c.me()))) throw denied();
                g.members.remove(u);
                g.managers.remove(u);
                return 1;
            }
            case "groups.editManager": {
                Group g = c.group(3);
                long u = c.num("user_id");
                if (!g.members.contains(u) || world.user(u) == null) throw invalid("user_id is not a member");
                if ("creator".equals(g.managers.get(u))) throw denied();
                String role = c.str("role", null);
                if (role == null) g.managers.remove(u);
                else if (Arrays.asList("moderator", "editor", "administrator").contains(role)) g.managers.put(u, role);
                else throw invalid("role is invalid");
                return 1;
            }
            case "wall.get": return wallGet(c);
            case "wall.post": return wallPost(c);
            case "wall.delete": {
                Post p = post(c, "post_id");
                boolean author = p.fromId == c.me() && !"published".equals(p.kind);
                if (!author && !canEdit(p.ownerId, c.me())) throw denied();
                world.wall(p.ownerId).remove(p);
                return 1;
            }
            case "wall.pin":
            case "wall.unpin": {
                Post p = post(c, "post_id");
                if (!canEdit(p.ownerId, c.me())) throw denied();
                if (!"published".equals(p.kind)) throw invalid("post_id is not published");
                if (m.equals("wall.pin")) for (Post x : world.wall(p.ownerId)) x.pinned = false;
                p.pinned = m.equals("wall.pin");
                return 1;
            }
            case "likes.add":
            case "likes.delete": {
                // Only posts can be liked here; real likes.add also takes photos, videos, comments
                // and other types, which get error 100 instead.
                if (!"post".equals(c.str("type", null))) throw invalid("type is invalid");
                Post p = post(c, "item_id");
                if (!"published".equals(p.kind)) throw invalid("item_id is invalid");
                canRead(p.ownerId, c.me());
                if (m.equals("likes.add")) p.likedBy.add(c.me()); else p.likedBy.remove(c.me());
                return o("likes", p.likesCount());
            }
            case "photos.copy": {
                long me = c.me();
                Media src = world.media("photo" + c.num("owner_id") + "_" + c.num("photo_id"));
                if (src == null) throw invalid("photo_id is invalid");
                if (src.ownerId != me && src.accessKey != null && !src.accessKey.equals(c.str("access_key", ""))) throw denied();
                Media copy = world.addPhoto(me, src.color);
                copy.albumId = -15;
                copy.width = src.width;
                copy.height = src.height;
                copy.data = src.data;
                return copy.id;
            }
            case "photos.getWallUploadServer": {
                // group_id is not checked: the app asks with a fixed id of its own.
                long me = c.me();
                // The upload URL is always the same host and path, with the caller's id in it so
                // upload() can tie the file to that user.
                return o("upload_url", "https://pu.vk.com/upload/wall?uid=" + me + "&act=do_add", "album_id", -14, "user_id", me);
            }
            case "photos.saveWallPhoto": {
                long me = c.me();
                VkWorld.Upload u = world.uploads.get(c.str("hash", ""));
                if (u == null || !c.str("photo", "[]").contains(c.str("hash", ""))) throw invalid("photo is undefined");
                if (u.userId != me) throw denied();
                world.uploads.remove(c.str("hash", ""));
                Media ph = world.addPhoto(me, "9e9e9e");
                ph.albumId = -14;
                ph.data = u.data;
                int[] wh = imageSize(u.data);
                ph.width = wh[0];
                ph.height = wh[1];
                return new JSONArray().put(photoJson(ph));
            }
            case "stats.get": return statsGet(c);
            // Records nothing: stats.get reads only the days held in the world.
            case "stats.trackVisitor": return 1;
            default: throw new VkError(3, "Unknown method passed");
        }
    }

    // ---------------------------------------------------------------- users and groups

    Object usersGet(Call c) {
        String ids = c.str("user_ids", c.str("user_id", null));
        List<User> out = new ArrayList<>();
        if (ids == null) out.add(world.user(c.me()));
        else for (String id : ids.split("[,\\s]+")) {
            if (id.isEmpty()) continue;
            User u = null;
            if (id.matches("(id)?\\d+")) u = world.user(Long.parseLong(id.replace("id", "")));
            else for (User x : world.users) if (id.equals(x.screenName)) u = x;
            if (u != null) out.add(u);
        }
        if (out.isEmpty()) throw invalid("user_ids is invalid");
        Set<String> f = c.set("fields");
        JSONArray a = new JSONArray();
        for (User u : out) a.put(userJson(u, f));
        return a;
    }

    JSONObject userJson(User u, Set<String> f) {
        JSONObject j = o("id", u.id, "first_name", u.firstName, "last_name", u.lastName,
                "can_access_closed", true, "is_closed", false);
        if (u.deactivated != null) put(j, "deactivated", u.deactivated);
        for (String k : f) {
            switch (k) {
                case "photo_50": case "photo_100": case "photo_200":
                    int s = Integer.parseInt(k.substring(6));
                    put(j, k, img(u.deactivated != null ? "c0c0c0" : u.color, s, s));
                    break;
                case "sex": put(j, k, u.sex); break;
                case "online": put(j, k, u.online ? 1 : 0); break;
                case "screen_name": case "domain": put(j, k, u.screenName != null ? u.screenName : "id" + u.id); break;
                case "trending": case "verified": put(j, k, 0); break;
                default:
            }
        }
        return j;
    }

    Object groupsGet(Call c) {
        long me = c.me();
        long uid = c.num("user_id", me);
        Set<String> filter = c.set("filter");
        if (uid != me && !filter.isEmpty()) throw denied();
        List<Group> out = new ArrayList<>();
        for (Group g : world.groups) {
            int lvl = g.level(uid);
            boolean member = g.members.contains(uid);
            boolean in = filter.isEmpty() ? member
                    : (filter.contains("admin") && lvl >= 3) || (filter.contains("editor") && lvl >= 2)
                    || (filter.contains("moder") && lvl >= 1)
                    || (filter.contains("advertiser") && (lvl >= 3 || g.advertisers.contains(uid)))
                    || (filter.contains("groups") && member && g.type.equals("group"))
                    || (filter.contains("publics") && member && g.type.equals("page"))
                    || (filter.contains("events") && member && g.type.equals("event"));
            if (in) out.add(g);
        }
        JSONArray items = new JSONArray();
        Set<String> f = c.set("fields");
        for (Group g : page(out, c, 1000, 1000)) items.put(c.flag("extended") ? groupJson(g, f, me) : (Object) g.id);
        return o("count", out.size(), "items", items);
    }

    Object groupsGetById(Call c) {
        String ids = c.str("group_ids", c.str("group_id", null));
        if (ids == null) throw invalid("group_ids is undefined");
        Set<String> f = c.set("fields");
        JSONArray a = new JSONArray();
        for (String id : ids.split("[,\\s]+")) {
            if (id.isEmpty()) continue;
            Group g = null;
            String n = id.replaceFirst("^-|^(club|public|event)(?=\\d+$)", "");
            if (n.matches("\\d+")) g = world.group(Long.parseLong(n));
            else for (Group x : world.groups) if (id.equals(x.screenName)) g = x;
            if (g == null) throw invalid("group_ids is invalid");
            a.put(groupJson(g, f, c.uid));
        }
        return a;
    }

    JSONObject groupJson(Group g, Set<String> f, Long me) {
        JSONObject j = o("id", g.id, "name", g.name, "screen_name", screenName(g), "is_closed", g.isClosed,
                "type", g.type, "photo_50", img(g.color, 50, 50), "photo_100", img(g.color, 100, 100),
                "photo_200", img(g.color, 200, 200));
        if (me != null) {
            int lvl = g.level(me);
            put(j, "is_admin", lvl > 0 ? 1 : 0);
            if (lvl > 0) put(j, "admin_level", lvl);
            put(j, "is_member", g.members.contains(me) ? 1 : 0);
            put(j, "is_advertiser", lvl >= 3 || g.advertisers.contains(me) ? 1 : 0);
        }
        for (String k : f) {
            switch (k) {
                case "description": put(j, k, g.description); break;
                case "status": put(j, k, g.status); break;
                case "members_count": put(j, k, g.members.size()); break;
                case "trending": put(j, k, g.trending ? 1 : 0); break;
                case "verified": put(j, k, g.verified ? 1 : 0); break;
                case "can_message": put(j, k, g.messages ? 1 : 0); break;
                case "cover":
                    JSONObject cv = o("enabled", g.cover ? 1 : 0);
                    if (g.cover) {
                        JSONArray im = new JSONArray();
                        for (int w : new int[]{200, 400, 795, 1590}) im.put(o("url", img(g.color, w, w / 4), "width", w, "height", w / 4));
                        put(cv, "images", im);
                    }
                    put(j, k, cv);
                    break;
                default:
            }
        }
        return j;
    }

    static String screenName(Group g) { return g.screenName != null ? g.screenName : "club" + g.id; }

    Object groupsEdit(Call c) {
        Group g = c.group(3);
        String title = c.p.get("title");
        if (title != null) {
            if (title.trim().isEmpty()) throw invalid("title is empty");
            g.name = title;
        }
        if (c.p.containsKey("description")) g.description = c.p.get("description");
        if (c.p.containsKey("screen_name")) g.screenName = c.str("screen_name", null);
        if (c.p.containsKey("access")) {
            long a = c.num("access");
            if (a < 0 || a > 2 || !g.type.equals("group")) throw invalid("access is invalid");
            g.isClosed = (int) a;
        }
        if (c.p.containsKey("messages")) {
            g.messages = c.flag("messages");
            if (!g.messages) g.online = false;
        }
        return 1;
    }

    Object groupsGetMembers(Call c) {
        long me = c.me();
        Group g = c.group(0);
        boolean managers = "managers".equals(c.str("filter", ""));
        if (managers && g.level(me) < 1) throw denied();
        if (g.isClosed > 0 && !g.members.contains(me) && g.level(me) < 1) throw denied();
        List<Long> ids = new ArrayList<>(managers ? g.managers.keySet() : g.members);
        String sort = c.str("sort", "id_asc");
        if (sort.startsWith("id_")) Collections.sort(ids);
        if (sort.endsWith("_desc")) Collections.reverse(ids);
        Set<String> f = c.set("fields");
        JSONArray items = new JSONArray();
        for (Long id : page(ids, c, 1000, 1000)) {
            User u = world.user(id);
            if (!managers && f.isEmpty() || u == null) { items.put(id); continue; }
            JSONObject j = f.isEmpty() ? o("id", id) : userJson(u, f);
            if (managers) put(j, "role", g.managers.get(id));
            items.put(j);
        }
        return o("count", ids.size(), "items", items);
    }

    static <T> List<T> page(List<T> all, Call c, int defCount, int maxCount) {
        int offset = (int) Math.max(0, c.num("offset", 0));
        int count = (int) Math.min(maxCount, Math.max(0, c.num("count", defCount)));
        return all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + count));
    }

    // ---------------------------------------------------------------- walls

    /** Editors and above of a community, or the owner of a user wall. */
    boolean canEdit(long ownerId, long me) {
        if (ownerId > 0) return ownerId == me;
        Group g = world.group(-ownerId);
        return g != null && g.level(me) >= 2;
    }

    void canRead(long ownerId, long me) {
        Group g = ownerId < 0 ? world.group(-ownerId) : null;
        if (g != null && g.isClosed > 0 && !g.members.contains(me) && g.level(me) < 1) throw denied();
    }

    Post post(Call c, String idKey) {
        c.me();
        world.publishDue();
        Post p = world.post(c.num("owner_id", c.me()), c.num(idKey));
        if (p == null) throw invalid(idKey + " is invalid");
        return p;
    }

    Object wallGet(Call c) {
        long me = c.me();
        long owner = c.num("owner_id", me);
        List<Post> wall = world.wall(owner);
        if (wall == null) throw invalid("owner_id is invalid");
        canRead(owner, me);
        world.publishDue();
        String filter = c.str("filter", "all");
        Group g = owner < 0 ? world.group(-owner) : null;
        int lvl = g == null ? (owner == me ? 3 : 0) : g.level(me);
        String kind;
        switch (filter) {
            case "postponed": if (lvl < 2) throw denied(); kind = "postponed"; break;
            case "suggests": if (lvl < 1) throw denied(); kind = "suggested"; break;
            case "all": case "owner": case "others": kind = "published"; break;
            default: throw invalid("filter is invalid");
        }
        List<Post> out = new ArrayList<>();
        for (Post p : wall) {
            if (!p.kind.equals(kind)) continue;
            if (filter.equals("owner") && p.fromId != owner || filter.equals("others") && p.fromId == owner) continue;
            out.add(p);
        }
        Comparator<Post> byDate = Comparator.comparingLong((Post p) -> p.date).thenComparingInt(p -> p.id);
        if (kind.equals("postponed")) out.sort(byDate);
        else out.sort(Comparator.comparing((Post p) -> !p.pinned).thenComparing(byDate.reversed()));
        JSONArray items = new JSONArray();
        Set<Long> who = new HashSet<>();
        for (Post p : page(out, c, 20, 100)) {
            items.put(postJson(p, me, lvl, true));
            for (Post q = p; q != null; q = q.repostOf) { who.add(q.fromId); who.add(q.ownerId); if (q.signerId != 0) who.add(q.signerId); }
        }
        JSONObject res = o("count", out.size(), "items", items);
        if (c.flag("extended")) {
            JSONArray profiles = new JSONArray(), groups = new JSONArray();
            Set<String> f = new HashSet<>(Arrays.asList("photo_50", "photo_100", "sex", "screen_name", "online"));
            for (Long id : who) {
                if (id > 0 && world.user(id) != null) profiles.put(userJson(world.user(id), f));
                if (id < 0 && world.group(-id) != null) groups.put(groupJson(world.group(-id), Collections.emptySet(), me));
            }
            put(res, "profiles", profiles);
            put(res, "groups", groups);
        }
        return res;
    }

    JSONObject postJson(Post p, long me, int lvl, boolean full) {
        String type = p.kind.equals("postponed") ? "postpone" : p.kind.equals("suggested") ? "suggest" : "post";
        JSONObject j = o("id", p.id, "from_id", p.fromId, "owner_id", p.ownerId, "date", p.date,
                "marked_as_ads", p.ads ? 1 : 0, "post_type", type, "text", p.text,
                "post_source", o("type", "api"));
        if (full) {
            put(j, "can_edit", lvl >= 2 ? 1 : 0);
            put(j, "can_delete", lvl >= 2 || p.fromId == me ? 1 : 0);
            if (p.kind.equals("published")) put(j, "can_pin", lvl >= 2 ? 1 : 0);
            if (p.pinned) put(j, "is_pinned", 1);
        }
        if (p.signerId != 0) put(j, "signer_id", p.signerId);
        if (p.copyrightLink != null) {
            String name = p.copyrightName, link = p.copyrightLink, ctype = "link";
            long id = 0;
            Matcher mm = Pattern.compile("(?:https?://)?(?:m\\.)?vk\\.com/([\\w.]+)").matcher(link);
            if (mm.lookingAt()) for (Group g : world.groups)
                if (screenName(g).equals(mm.group(1))) { id = -g.id; ctype = "group"; if (name == null) name = g.name; }
            if (name == null) name = link.replaceFirst("^\\w+://", "").replaceFirst("[/?].*", "");
            put(j, "copyright", o("id", id, "link", link, "name", name, "type", ctype));
        }
        if (!p.attachments.isEmpty()) {
            JSONArray a = new JSONArray();
            for (Media m : p.attachments) a.put(o("type", m.type, m.type, mediaJson(m)));
            put(j, "attachments", a);
        }
        if (full && p.repostOf != null) {
            JSONArray h = new JSONArray();
            for (Post q = p.repostOf; q != null; q = q.repostOf) h.put(postJson(q, me, 0, false));
            put(j, "copy_history", h);
        }
        if (full && p.kind.equals("published")) {
            put(j, "comments", o("count", p.comments, "can_post", p.closeComments ? 0 : 1, "groups_can_post", true));
            put(j, "likes", o("count", p.likesCount(), "user_likes", p.likedBy.contains(me) ? 1 : 0, "can_like", 1, "can_publish", 1));
            // user_reposted is always 0, even after the caller reposted; wallPost only raises the
            // original's reposts count.
            put(j, "reposts", o("count", p.reposts, "user_reposted", 0));
            put(j, "views", o("count", p.views));
        }
        return j;
    }

    Object wallPost(Call c) {
        long me = c.me();
        long owner = c.num("owner_id", me);
        List<Post> wall = world.wall(owner);
        if (wall == null) throw invalid("owner_id is invalid");
        world.publishDue();
        Group g = owner < 0 ? world.group(-owner) : null;
        if (g == null && owner != me) throw denied();
        int lvl = g == null ? 3 : g.level(me);
        long now = world.now();
        long publishAt = c.num("publish_date", 0);
        if (publishAt > now + 365 * 86400L) throw invalid("publish_date is invalid");
        if (c.str("post_id", null) != null) {        // publishing a postponed or suggested post
            Post p = world.post(owner, c.num("post_id"));
            if (p == null || p.kind.equals("published")) throw invalid("post_id is invalid");
            if (lvl < 2) throw denied();
            if (c.p.containsKey("message")) p.text = c.p.get("message");
            if (c.p.containsKey("attachments")) { p.attachments.clear(); p.repostOf = null; attach(c, p); }
            if (p.kind.equals("suggested") && c.flag("signed")) p.signerId = p.fromId;
            if (p.kind.equals("suggested")) p.fromId = owner;
            p.kind = publishAt > now ? "postponed" : "published";
            p.date = publishAt > now ? publishAt : now;
            return o("post_id", p.id);
        }
        canRead(owner, me);
        Post p = new Post();
        p.ownerId = owner;
        p.text = c.str("message", "");
        attach(c, p);
        if (p.text.isEmpty() && p.attachments.isEmpty()) throw invalid("message is empty or invalid");
        if (lvl >= 2) {
            p.fromId = g != null && c.flag("from_group") ? owner : me;
            if (g != null && c.flag("from_group") && c.flag("signed")) p.signerId = me;
            p.kind = publishAt > now ? "postponed" : "published";
        } else {
            p.fromId = me;
            p.kind = "suggested";
        }
        p.date = publishAt > now ? publishAt : now;
        p.ads = c.flag("mark_as_ads");
        p.closeComments = c.flag("close_comments");
        p.muted = c.flag("mute_notifications");
        p.copyrightLink = c.str("copyright", null);
        p.id = VkWorld.nextPostId(wall);
        wall.add(p);
        if (p.repostOf != null) p.repostOf.reposts++;
        return o("post_id", p.id);
    }

    /** attachments: "photo1001_3,video-200001_2,wall-200005_1,https://example.com,..." */
    void attach(Call c, Post p) {
        for (String a : c.str("attachments", "").split(",")) {
            a = a.trim();
            if (a.isEmpty()) continue;
            Matcher m = Pattern.compile("(photo|video|audio|doc|wall)(-?\\d+)_(\\d+)(_\\w+)?").matcher(a);
            if (m.matches() && m.group(1).equals("wall")) {
                Post orig = world.post(Long.parseLong(m.group(2)), Long.parseLong(m.group(3)));
                if (orig == null || !orig.kind.equals("published")) throw invalid("attachments is invalid");
                p.repostOf = orig;
            } else if (m.matches()) {
                Media x = world.media(m.group(1) + m.group(2) + "_" + m.group(3));
                if (x == null) throw invalid("attachments is invalid");
                p.attach(x);
            } else if (a.matches("https?://\\S+")) {
                p.attach(VkWorld.link(a, a.replaceFirst("^\\w+://", "").replaceFirst("[/?].*", "")));
            } else throw invalid("attachments is invalid");
        }
        if (p.attachments.size() > 10) throw invalid("attachments: too many");
    }

    JSONObject mediaJson(Media m) {
        String key = m.ownerId + "_" + m.id;
        switch (m.type) {
            case "photo": return photoJson(m);
            case "video": {
                JSONArray im = new JSONArray();
                for (int w : new int[]{320, 640, 800}) im.put(o("url", img(m.color, w, w * 9 / 16), "width", w, "height", w * 9 / 16));
                return o("id", m.id, "owner_id", m.ownerId, "title", m.title, "description", m.description,
                        "duration", m.duration, "date", m.date, "views", 0, "comments", 0, "access_key", m.accessKey,
                        "image", im, "photo_130", img(m.color, 130, 73), "photo_320", img(m.color, 320, 180),
                        "photo_800", img(m.color, 800, 450), "player", "https://vk.com/video_ext.php?oid=" + m.ownerId + "&id=" + m.id);
            }
            case "audio":
                return o("id", m.id, "owner_id", m.ownerId, "artist", m.artist, "title", m.title,
                        "duration", m.duration, "date", m.date, "url", "https://sun.vk.com/audio/" + key + ".mp3");
            case "doc":
                return o("id", m.id, "owner_id", m.ownerId, "title", m.title, "size", m.size, "ext", m.ext,
                        "date", m.date, "type", m.docType, "access_key", m.accessKey,
                        "url", "https://vk.com/doc" + key + "?hash=" + m.accessKey);
            default:
                return o("url", m.url, "title", m.title, "description", m.description,
                        "caption", m.url.replaceFirst("^\\w+://", "").replaceFirst("[/?].*", ""));
        }
    }

    JSONObject photoJson(Media m) {
        String[] types = {"s", "m", "x", "y"};
        int[] widths = {75, 130, 604, 807};
        JSONArray sizes = new JSONArray();
        JSONObject j = o("id", m.id, "album_id", m.albumId, "owner_id", m.ownerId, "text", m.description,
                "date", m.date, "access_key", m.accessKey, "width", m.width, "height", m.height);
        for (int i = 0; i < types.length; i++) {
            int w = Math.min(widths[i], m.width), h = Math.max(1, m.height * w / Math.max(1, m.width));
            // Every size of an uploaded photo points at the one full file, named .jpg even for PNG
            // bytes; only the listed width and height are scaled, where real VK serves resized
            // copies. A 1200x800 upload lists s 75x50, m 130x86, x 604x402, y 807x538.
            String url = m.data != null ? PHOTO + m.ownerId + "_" + m.id + ".jpg" : img(m.color, w, h);
            sizes.put(o("type", types[i], "url", url, "width", w, "height", h));
            put(j, "photo_" + (i == 0 ? 75 : widths[i]), url);
        }
        put(j, "sizes", sizes);
        return j;
    }

    // ---------------------------------------------------------------- statistics

    Object statsGet(Call c) {
        Group g = c.group(2);
        long to = c.num("timestamp_to", world.now());
        long from = c.num("timestamp_from", VkWorld.dayStart(to) - c.num("intervals_count", 7) * 86400L + 86400L);
        boolean ext = c.flag("extended");
        List<Day> days = new ArrayList<>();
        for (Day d : g.stats) if (d.day + 86400 > from && d.day <= to) days.add(d);
        days.sort(Comparator.comparingLong((Day d) -> d.day).reversed());
        JSONArray a = new JSONArray();
        for (Day d : days) {
            JSONArray sex = new JSONArray().put(o("value", "f", "count", d.female)).put(o("value", "m", "count", d.male));
            // mobile_reach is not kept per day: it is always 70% of reach, rounded down, so reach
            // 1000 gives 700 and reach 5 gives 3.
            JSONObject reach = o("reach", d.reach, "reach_subscribers", d.reachSubscribers, "mobile_reach", d.reach * 7 / 10);
            // A day nobody visited comes without its visitors object.
            JSONObject visitors = d.views == 0 && d.visitors == 0 ? null : o("views", d.views, "visitors", d.visitors);
            if (ext) put(reach, "sex", sex);
            JSONObject j = o("period_from", d.day, "period_to", d.day + 86400, "visitors", visitors, "reach", reach);
            if (d.subscribed != 0 || d.unsubscribed != 0) put(j, "activity", o("subscribed", d.subscribed, "unsubscribed", d.unsubscribed));
            a.put(j);
        }
        return a;
    }

    // ---------------------------------------------------------------- helpers

    static String img(String color, int w, int h) { return IMG + color + "/" + w + "x" + h + ".png"; }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    static void put(JSONObject j, String k, Object v) {
        try {
            j.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int rgb, int w, int h) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                    (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long v = crc.getValue();
        out.write(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    /** Width and height from a PNG or JPEG header; 604x403 when unknown. */
    static int[] imageSize(byte[] d) {
        if (d.length > 24 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
            return new int[]{(d[16] & 255) << 24 | (d[17] & 255) << 16 | (d[18] & 255) << 8 | d[19] & 255,
                    (d[20] & 255) << 24 | (d[21] & 255) << 16 | (d[22] & 255) << 8 | d[23] & 255};
        for (int i = 2; i + 9 < d.length; ) {           // JPEG: walk the segments to a SOFn
            if ((d[i] & 255) != 0xFF) break;
            int marker = d[i + 1] & 255, len = (d[i + 2] & 255) << 8 | d[i + 3] & 255;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
                return new int[]{(d[i + 7] & 255) << 8 | d[i + 8] & 255, (d[i + 5] & 255) << 8 | d[i + 6] & 255};
            i += 2 + len;
        }
        return new int[]{604, 403};
    }

    // ---------------------------------------------------------------- start command

    /**
     * java standin.VkApiServer [seed.json] [port]: loads the seed (default stubs/seed.json),
     * serves it, signs the seed's main user in and prints the port, the user id, the token and
     * the certificate authority to trust.
     */
    public static void main(String[] args) throws Exception {
        Path seed = Paths.get(args.length > 0 ? args[0] : "stubs/seed.json");
        VkWorld w = VkWorld.load(seed);
        VkApiServer s = start(w, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        long uid = w.mainUserId != 0 ? w.mainUserId : w.users.get(0).id;
        String token = s.issueToken(uid);
        Path ca = Files.createTempFile("vk-standin-ca", ".pem");
        Files.write(ca, s.caCertificatePem().getBytes(StandardCharsets.US_ASCII));
        System.out.println("VK stand-in serving " + seed + " on 127.0.0.1:" + s.port()
                + " (use it as the HTTPS proxy; trust " + ca + ")");
        System.out.println("user_id=" + uid);
        System.out.println("access_token=" + token);
        Thread.currentThread().join();
    }
}
