// A stand-in for the data behind VK's API server, kept in memory: users, communities (with their
// members, managers and per-day statistics), wall posts, photos/videos/audios/docs and pending
// photo uploads. VkApiServer answers every API call from this state and changes it on every write.
// Used by the tests (which build their own small world) and by the start command (which loads
// stubs/seed.json). Not part of the app.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class VkWorld {
    public final List<User> users = new ArrayList<>();
    public final List<Group> groups = new ArrayList<>();
    /** Photos, videos, audios and docs of every owner (user id, or -group id). */
    public final List<Media> media = new ArrayList<>();
    /** Files posted to the upload URL, by hash, until photos.saveWallPhoto takes them. */
    public final Map<String, Upload> uploads = new HashMap<>();
    /** The user the start command signs in as (seed's "main_user"); 0 when not set. */
    public long mainUserId;

    public static class User {
        public long id;
        public String firstName = "", lastName = "", screenName;
        /** null, "banned" or "deleted". */
        public String deactivated;
        public int sex = 2;
        public boolean online;
        /** Avatar colour, RRGGBB. */
        public String color = "5181b8";
        public final List<Post> posts = new ArrayList<>();
    }

    public static class Group {
        public long id;
        public String name = "", screenName, type = "group", description = "", status = "";
        /** 0 open, 1 closed, 2 private. */
        public int isClosed;
        public boolean messages = true, online, trending, verified, cover;
        public String color = "4a76a8";
        public final List<Long> members = new ArrayList<>();
        /** user id -> "creator", "administrator", "editor" or "moderator". */
        public final Map<Long, String> managers = new LinkedHashMap<>();
        public final Set<Long> advertisers = new HashSet<>();
        public final List<Post> posts = new ArrayList<>();
        public final List<Day> stats = new ArrayList<>();

        /** Makes the user a manager (and a member). */
        public Group addManager(long userId, String role) {
            managers.put(userId, role);
            if (!members.contains(userId)) members.add(userId);
            return this;
        }

        /** 3 administrator or creator, 2 editor, 1 moderator, 0 none. */
        public int level(long userId) {
            String r = managers.get(userId);
            if (r == null) return 0;
            switch (r) {
                case "creator": case "administrator": return 3;
                case "editor": return 2;
                case "moderator": return 1;
                default: return 0;
            }
        }

        /** A post from the community, dated now; kind "published", "postponed" or "suggested". */
        public Post addPost(String kind, String text) {
            Post p = new Post();
            p.id = nextPostId(posts);
            p.ownerId = -id;
            p.fromId = -id;
            p.kind = kind;
            p.text = text;
            p.date = System.currentTimeMillis() / 1000;
            posts.add(p);
            return p;
        }

        /** Statistics of the day that began (UTC) daysAgo days before today. */
        public Day addDay(int daysAgo, int views, int visitors, int reach, int reachSubscribers,
                          int subscribed, int unsubscribed, int male, int female) {
            Day d = new Day();
            d.day = dayStart(System.currentTimeMillis() / 1000) - daysAgo * 86400L;
            d.views = views; d.visitors = visitors; d.reach = reach; d.reachSubscribers = reachSubscribers;
            d.subscribed = subscribed; d.unsubscribed = unsubscribed; d.male = male; d.female = female;
            stats.add(d);
            return d;
        }
    }

    public static class Post {
        public int id;
        public long ownerId, fromId, date, signerId;
        /** "published", "postponed" (date is the publish date) or "suggested". */
        public String kind = "published";
        public String text = "", copyrightLink, copyrightName;
        public boolean ads, pinned, closeComments;
        /** Likes from people outside the world; the shown count adds likedBy. */
        public int likes, comments, reposts, views;
        public final Set<Long> likedBy = new HashSet<>();
        public final List<Media> attachments = new ArrayList<>();
        public Post repostOf;
        /** Sent with mute_notifications: subscribers were not notified. */
        public boolean muted;

        public Post attach(Media m) { attachments.add(m); return this; }
        public int likesCount() { return likes + likedBy.size(); }
    }

    public static class Media {
        /** "photo", "video", "audio", "doc" or "link". */
        public String type;
        public long ownerId, date;
        /**
         * Unlike VK, where each photo or video has its own size, items get fixed sizes here: 807
         * by 538, or 640 by 360 for addVideo and for loaded videos with no width or height.
         */
        public int id, albumId, size, docType = 1, duration, width = 807, height = 538;
        public String accessKey, title = "", artist = "", description = "", url, ext, color = "8fa9c8";
        /** Bytes of an uploaded photo (served as-is); null for generated pictures. */
        public byte[] data;

        public String ref() { return type + ownerId + "_" + id; }
    }

    public static class Day {
        /** Unix seconds at the day's UTC midnight. */
        public long day;
        public int views, visitors, reach, reachSubscribers, subscribed, unsubscribed, male, female;
    }

    public static class Upload {
        public long userId;
        public byte[] data;
    }

    public static long dayStart(long t) { return t - Math.floorMod(t, 86400L); }

    static int nextPostId(List<Post> wall) {
        int max = 0;
        for (Post p : wall) max = Math.max(max, p.id);
        return max + 1;
    }

    /** Unix seconds. */
    public long now() {
        return System.currentTimeMillis() / 1000;
    }

    public synchronized User addUser(String firstName, String lastName) {
        User u = new User();
        long max = 1000;
        for (User x : users) max = Math.max(max, x.id);
        // VK assigns ids itself; here an id is the highest existing id plus one, never below 1001,
        // and addGroup likewise starts at 200001.
        u.id = max + 1;
        u.firstName = firstName;
        u.lastName = lastName;
        users.add(u);
        return u;
    }

    public synchronized Group addGroup(String name, String type) {
        Group g = new Group();
        long max = 200000;
        for (Group x : groups) max = Math.max(max, x.id);
        g.id = max + 1;
        g.name = name;
        g.type = type;
        groups.add(g);
        return g;
    }

    public synchronized User user(long id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    public synchronized Group group(long id) {
        for (Group g : groups) if (g.id == id) return g;
        return null;
    }

    /** The wall of a user (id > 0) or a community (id < 0), or null. */
    public synchronized List<Post> wall(long ownerId) {
        if (ownerId < 0) {
            Group g = group(-ownerId);
            return g == null ? null : g.posts;
        }
        User u = user(ownerId);
        return u == null ? null : u.posts;
    }

    public synchronized Post post(long ownerId, long postId) {
        List<Post> wall = wall(ownerId);
        if (wall != null) for (Post p : wall) if (p.id == postId) return p;
        return null;
    }

    /** Postponed posts whose time has come become published, as on VK. */
    public synchronized void publishDue() {
        long now = now();
        // VK publishes a postponed post at its time by itself, but here a due post stays postponed
        // until this method is run; a post dated exactly now counts as due.
        for (Group g : groups) for (Post p : g.posts) if ("postponed".equals(p.kind) && p.date <= now) p.kind = "published";
    }

    public synchronized Media addMedia(String type, long ownerId) {
        Media m = new Media();
        m.type = type;
        m.ownerId = ownerId;
        int max = 0;
        for (Media x : media) if (x.ownerId == ownerId && x.type.equals(type)) max = Math.max(max, x.id);
        m.id = max + 1;
        m.date = now();
        m.accessKey = Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 12);
        media.add(m);
        return m;
    }

    public synchronized Media addPhoto(long ownerId, String color) {
        Media m = addMedia("photo", ownerId);
        m.color = color;
        return m;
    }

    public synchronized Media addVideo(long ownerId, String title, int duration) {
        Media m = addMedia("video", ownerId);
        m.title = title;
        m.duration = duration;
        m.width = 640;
        m.height = 360;
        return m;
    }

    public synchronized Media addAudio(long ownerId, String artist, String title, int duration) {
        Media m = addMedia("audio", ownerId);
        m.artist = artist;
        m.title = title;
        m.duration = duration;
        return m;
    }

    /** docType as VK: 1 text, 2 archive, 3 gif, 4 image, 5 audio, 6 video, 7 e-book, 8 unknown. */
    public synchronized Media addDoc(long ownerId, String title, String ext, int size, int docType) {
        Media m = addMedia("doc", ownerId);
        m.title = title;
        m.ext = ext;
        m.size = size;
        m.docType = docType;
        return m;
    }

    /** A link attachment (not stored in media). */
    public static Media link(String url, String title) {
        Media m = new Media();
        m.type = "link";
        m.url = url;
        m.title = title;
        return m;
    }

    /** "photo1001_3", "video-200001_2"... or null. */
    public synchronized Media media(String ref) {
        for (Media m : media) if (m.ref().equals(ref)) return m;
        return null;
    }

    /**
     * Reads a seed file (see stubs/seed.json): "main_user", "users", "media", "groups" (each with
     * "members", "managers", "posts", "stats") and user walls under users[].posts. Post times are
     * "hours" relative to now (negative: past; positive: a postponed post's publish time), stats
     * days are "days_ago"; reposts name the original as "repost_of": "-200005_1".
     */
    public static VkWorld load(Path json) throws Exception {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(json), StandardCharsets.UTF_8));
        VkWorld w = new VkWorld();
        long now = w.now();
        w.mainUserId = root.optLong("main_user");
        JSONArray a = root.optJSONArray("users");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getLong("id");
            u.firstName = o.optString("first_name");
            u.lastName = o.optString("last_name");
            u.screenName = o.has("screen_name") ? o.getString("screen_name") : null;
            u.deactivated = o.has("deactivated") && !o.isNull("deactivated") ? o.getString("deactivated") : null;
            u.sex = o.optInt("sex", 2);
            u.online = o.optBoolean("online");
            u.color = o.optString("color", u.color);
            w.users.add(u);
        }
        a = root.optJSONArray("media");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Media m = new Media();
            m.type = o.getString("type");
            m.ownerId = o.getLong("owner_id");
            m.id = o.getInt("id");
            m.accessKey = o.has("access_key") ? o.getString("access_key") : null;
            m.title = o.optString("title");
            m.artist = o.optString("artist");
            m.description = o.optString("description");
            m.ext = o.has("ext") ? o.getString("ext") : null;
            m.size = o.optInt("size");
            m.docType = o.optInt("doc_type", 1);
            m.duration = o.optInt("duration");
            m.width = o.optInt("width", "video".equals(m.type) ? 640 : 807);
            m.height = o.optInt("height", "video".equals(m.type) ? 360 : 538);
            m.albumId = o.optInt("album_id", "photo".equals(m.type) && m.ownerId < 0 ? -7 : 0);
            m.color = o.optString("color", m.color);
            m.date = now - o.optLong("days_ago", 30) * 86400L;
            w.media.add(m);
        }
        a = root.optJSONArray("groups");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Group g = new Group();
            g.id = o.getLong("id");
            g.name = o.getString("name");
            g.screenName = o.has("screen_name") ? o.getString("screen_name") : null;
            g.type = o.optString("type", "group");
            g.description = o.optString("description");
            g.status = o.optString("status");
            g.isClosed = o.optInt("is_closed");
            g.messages = o.optBoolean("messages", true);
            g.online = o.optBoolean("online");
            g.trending = o.optBoolean("trending");
            g.verified = o.optBoolean("verified");
            g.cover = o.optBoolean("cover");
            g.color = o.optString("color", g.color);
            JSONArray m = o.optJSONArray("members");
            for (int j = 0; m != null && j < m.length(); j++) g.members.add(m.getLong(j));
            JSONObject mg = o.optJSONObject("managers");
            if (mg != null) for (Iterator<String> it = mg.keys(); it.hasNext(); ) {
                String k = it.next();
                g.addManager(Long.parseLong(k), mg.getString(k));
            }
            m = o.optJSONArray("advertisers");
            for (int j = 0; m != null && j < m.length(); j++) g.advertisers.add(m.getLong(j));
            m = o.optJSONArray("stats");
            for (int j = 0; m != null && j < m.length(); j++) {
                JSONObject s = m.getJSONObject(j);
                Day d = new Day();
                d.day = dayStart(now) - s.getInt("days_ago") * 86400L;
                d.views = s.optInt("views"); d.visitors = s.optInt("visitors");
                d.reach = s.optInt("reach"); d.reachSubscribers = s.optInt("reach_subscribers");
                d.subscribed = s.optInt("subscribed"); d.unsubscribed = s.optInt("unsubscribed");
                d.male = s.optInt("male"); d.female = s.optInt("female");
                g.stats.add(d);
            }
            w.groups.add(g);
        }
        // Walls last, so that attachments and reposts can name anything above.
        List<Object[]> reposts = new ArrayList<>();
        for (int i = 0; i < w.users.size() + w.groups.size(); i++) {
            boolean isUser = i < w.users.size();
            JSONObject o = (isUser ? root.getJSONArray("users") : root.getJSONArray("groups")).getJSONObject(isUser ? i : i - w.users.size());
            long owner = isUser ? w.users.get(i).id : -w.groups.get(i - w.users.size()).id;
            List<Post> wall = w.wall(owner);
            JSONArray ps = o.optJSONArray("posts");
            for (int j = 0; ps != null && j < ps.length(); j++) {
                JSONObject q = ps.getJSONObject(j);
                Post p = new Post();
                p.id = q.optInt("id", nextPostId(wall));
                p.ownerId = owner;
                p.fromId = q.optLong("from_id", owner);
                p.kind = q.optString("kind", "published");
                p.date = now + Math.round(q.optDouble("hours", -1) * 3600);
                p.text = q.optString("text");
                p.signerId = q.optLong("signer_id");
                JSONObject c = q.optJSONObject("copyright");
                if (c != null) { p.copyrightLink = c.getString("link"); p.copyrightName = c.optString("name", null); }
                p.ads = q.optBoolean("ads");
                p.pinned = q.optBoolean("pinned");
                p.closeComments = q.optBoolean("close_comments");
                p.likes = q.optInt("likes");
                if (q.optBoolean("liked_by_main") && w.mainUserId != 0) p.likedBy.add(w.mainUserId);
                p.comments = q.optInt("comments");
                p.reposts = q.optInt("reposts");
                p.views = q.optInt("views");
                JSONArray at = q.optJSONArray("attachments");
                for (int k = 0; at != null && k < at.length(); k++) {
                    Object x = at.get(k);
                    if (x instanceof JSONObject) {
                        JSONObject l = (JSONObject) x;
                        Media lm = link(l.getString("url"), l.optString("title"));
                        lm.description = l.optString("description");
                        p.attach(lm);
                    } else {
                        Media ma = w.media(x.toString());
                        if (ma == null) throw new IllegalArgumentException("seed: no media " + x);
                        p.attach(ma);
                    }
                }
                if (q.has("repost_of")) reposts.add(new Object[]{p, q.getString("repost_of")});
                wall.add(p);
            }
        }
        for (Object[] r : reposts) {
            String[] k = ((String) r[1]).split("_");
            Post orig = w.post(Long.parseLong(k[0]), Long.parseLong(k[1]));
            if (orig == null) throw new IllegalArgumentException("seed: no post " + r[1]);
            ((Post) r[0]).repostOf = orig;
        }
        return w;
    }
}
