/*
 * Keeps users, items, comments, messages, reports and the moderation log in memory and answers the
 * portal's routes from them. Every entry point is synchronized, so the connection threads take
 * turns on the one state. api splits the path into decoded, lower-cased segments with a leading
 * nocache dropped, and checks me and token whenever either is sent. route then hands off by the
 * first segment to the content, user, search or moderation handlers, each of which returns a map
 * that becomes the JSON body. Failures are thrown as Fail and sent as a success 0 answer with
 * their code and message, under HTTP status 200.
 */
package io.utk.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import io.utk.standin.NetworkStandIn.Part;
import io.utk.standin.NetworkStandIn.Req;
import io.utk.standin.NetworkStandIn.Resp;

import static io.utk.standin.Json.obj;

/**
 * Part of the network stand-in (see NetworkStandIn): the portal's state in memory and its API
 * (api.portal.example, boost, push registration), CDN (s.cdn.example) and download
 * (dl.cdn.example) routes, as the app calls them. Every answer comes from the state.
 */
final class Portal {
    static final String[] TYPES = {"", "maps", "mods", "seeds", "servers", "skins", "texturepacks"};
    private static final String[] FILE_PARTS = {null, "map", "mod", null, null, "skin", "texturepack"};
    private static final String API = "http://api.portal.example", CDN = "http://s.cdn.example";
    private static final int CONTENT_PAGE = 25, COMMENT_PAGE = 25, PAGE = 20;
    /**
     * Diamonds per reward action 1..11, in the order of the app's reward_actions (1 friend invited,
     * 2 daily sign-in, ... 11 Instagram follow); action 12 is a transfer between users.
     */
    private static final int[] REWARDS = {0, 50, 10, 5, 20, 20, 20, 20, 25, 25, 25, 20};
    private static final int TRANSFER = 12;
    private static final int FEATURED = 0, TOP = 1, NEW = 2, TRENDING = 3;
    private static final long DAY = 86400000L, REPEAT_MS = 60000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final Map<Long, Item> items = new LinkedHashMap<Long, Item>();
    private final List<Comment> comments = new ArrayList<Comment>();
    private final List<Message> messages = new ArrayList<Message>();
    private final List<Report> reports = new ArrayList<Report>();
    private final List<LogEntry> log = new ArrayList<LogEntry>();
    private final Map<String, Object[]> resets = new HashMap<String, Object[]>();
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private long userSeq, itemSeq, versionSeq, commentSeq, messageSeq, reportSeq, logSeq, rewardSeq;

    Portal() {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // ---- entry points ----

    synchronized Resp api(Req r) {
        try {
            if (r.param("me") != null || r.param("token") != null) auth(r); // checked wherever they are sent
            return Resp.json(route(r, segments(r.path)));
        } catch (Fail f) {
            return failure(f);
        }
    }

    synchronized Resp boost(Req r) {
        try {
            User u = writer(r);
            if (u.rank < 9) throw new Fail(403, "Only admins may boost content");
            Item i = item((int) num(r.param("type")), num(r.param("id")), u);
            boolean up = "1".equals(r.param("mode"));
            i.boost += up ? 1 : -1;
            return Resp.json(ok("message", up ? "Boosted" : "Lowered"));
        } catch (Fail f) {
            return failure(f);
        }
    }

    synchronized Resp gcm(Req r) {
        try {
            User u = auth(r);
            String id = r.param("gcm_regId");
            if (id == null || id.isEmpty()) throw new Fail(400, "No registration id");
            // The registration id is only stored; nothing in this stub ever sends a push message
            // to it.
            u.gcmId = id;
            return Resp.json(ok());
        } catch (Fail f) {
            return failure(f);
        }
    }

    synchronized Resp cdn(Req r) {
        String[] s = segments(r.path);
        int n = s.length;
        if (n == 3 && s[0].equals("user") && users.containsKey(parse(s[1]))) {
            User u = users.get(parse(s[1]));
            if (s[2].equals("avatar")) return image(u.avatar, 96, 96, "avatar/" + u.name);
            if (s[2].equals("banner")) return image(u.banner, 320, 180, "banner/" + u.name);
        }
        if (n == 4 && s[0].equals("user") && s[1].equals("ranks") && s[3].equals("badge") && parse(s[2]) > 0) {
            return image(null, 48, 48, "rank/" + parse(s[2]));
        }
        if (n == 4 && s[0].equals("skins") && s[2].equals("preview") && s[3].matches("([123]|all)\\.png")) {
            Item i = items.get(parse(s[1]));
            if (i != null && i.type == 5 && !i.versions.isEmpty()) return image(last(i).data, 0, 0, null);
        }
        if (n == 4 && s[0].equals("texturepacks") && s[1].equals("download") && s[2].equals("template")) {
            int k = (int) parse(s[3]);
            if (k >= 1 && k <= 5) return new Resp(200, "application/zip", Media.template(k));
        }
        if (n == 4 && s[0].equals("content")) {
            Item i = items.get(parse(s[2]));
            if (i != null && i.type == parse(s[1])) {
                if (s[3].startsWith("banner")) return image(i.banner, 468, 60, "banner/" + i.name);
                int k = (int) parse(s[3].replaceFirst("\\..*", ""));
                if (k >= 1 && k <= i.shots.size()) return image(i.shots.get(k - 1), 0, 0, null);
            }
        }
        return Resp.notFound();
    }

    synchronized Resp download(Req r) {
        String[] s = segments(r.path);
        if (s.length == 4 && s[2].equals("download") && s[3].startsWith("version=")) {
            Item i = items.get(parse(s[1]));
            if (i != null && i.type == parse(s[0]) && i.status == 1) {
                for (Version v : i.versions) {
                    if (v.id == parse(s[3].substring(8))) {
                        i.downloads++;
                        return new Resp(200, i.type == 5 ? "image/png" : "application/octet-stream", v.data);
                    }
                }
            }
        }
        return Resp.notFound();
    }

    synchronized String userNames() {
        StringBuilder sb = new StringBuilder();
        for (User u : users.values()) sb.append(u.name).append('\n');
        return sb.toString();
    }

    /** The home screen's news page: the newest uploads. */
    synchronized String newsPage() {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>News</title></head><body><h1>News</h1><ul>");
        List<Item> newest = sorted(visible(0, 0), NEW);
        for (Item i : newest.subList(0, Math.min(5, newest.size()))) {
            sb.append("<li>").append(html(i.name)).append(" (").append(TYPES[i.type]).append(") by ").append(html(users.get(i.creator).name)).append("</li>");
        }
        return sb.append(newest.isEmpty() ? "<li>Nothing uploaded yet.</li>" : "").append("</ul></body></html>").toString();
    }

    // ---- routing ----

    private Map<String, Object> route(Req r, String[] s) {
        int n = s.length;
        String a = n > 0 ? s[0] : "";
        int t = a.isEmpty() ? -1 : Arrays.asList(TYPES).indexOf(a);
        if (t > 0) {
            if (n == 2 && s[1].equals("add")) return submit(r, t);
            if (n == 2) return single(r, t, num(s[1]));
            if (n == 3 && s[1].equals("featured")) return list(visible(t, 0), FEATURED, num(s[2]));
            if (n == 4 && s[1].equals("top") && s[2].matches("new|all")) return list(visible(t, 0), s[2].equals("new") ? NEW : TOP, num(s[3]));
            if (n == 3 && s[1].equals("trending")) return list(visible(t, 0), TRENDING, num(s[2]));
            if (n == 5 && s[1].equals("list")) {
                long sort = num(s[4]);
                return list(visible(t, (int) num(s[2])), sort == 2 ? NEW : sort == 3 ? TRENDING : TOP, num(s[3]));
            }
            if (n == 3 && s[2].equals("video")) return video(t, num(s[1]));
        }
        if (n >= 3 && a.matches("[1-6]")) return content(r, Integer.parseInt(a), num(s[1]), Arrays.copyOfRange(s, 2, n));
        if (a.equals("user")) return user(r, s);
        if (n == 3 && a.equals("search")) return search(s[1], num(s[2]));
        if (n == 3 && a.equals("content") && s[1].equals("moderation") && s[2].matches("reports|log")) return moderation(r, s[2].equals("log"));
        throw new Fail(404, "Unknown route");
    }

    private Map<String, Object> content(Req r, int t, long id, String[] s) {
        int n = s.length;
        String a = s[0];
        if (a.equals("feed") && n == 2) return feed(t, id, num(s[1]));
        if (a.equals("versions") && n == 1) return versions(t, id);
        if (a.equals("comments") && n == 2) return s[1].equals("create") ? comment(r, t, id) : comments(t, id, num(s[1]));
        if (a.equals("comments") && n == 3 && s[2].equals("report")) return reportComment(r, t, id, num(s[1]));
        if (a.equals("comments") && n == 3 && s[2].equals("delete")) return deleteComment(r, t, id, num(s[1]));
        if (a.equals("update") && n == 1) return newVersion(r, t, id);
        if (a.equals("update") && n == 2) return update(r, t, id, s[1]);
        if (a.equals("delete") && n == 1) return delete(r, t, id);
        if (a.equals("report") && n == 1) return report(r, t, id);
        if (a.equals("like") && n == 1) return like(r, t, id);
        if (a.equals("likers") && n == 2) return likers(t, id, num(s[1]));
        if (a.equals("video") && n == 1) return video(t, id);
        throw new Fail(404, "Unknown route");
    }

    private Map<String, Object> user(Req r, String[] s) {
        int n = s.length;
        String b = n > 1 ? s[1] : "";
        if (n == 2 && b.equals("login")) return login(r);
        if (n == 2 && b.equals("register")) return register(r);
        if (n == 2 && b.equals("heartbeat")) {
            auth(r);
            return ok();
        }
        if (n == 3 && b.equals("password") && s[2].equals("reset")) return resetPassword(r);
        if (n == 4 && b.equals("password") && s[2].equals("confirm")) return confirmReset(s[3]);
        if (n == 3 && b.equals("update")) return updateUser(r, s[2]);
        if (n == 3 && b.equals("messaging")) return messaging(r, s[2]);
        if (n >= 3 && b.matches("\\d+")) {
            User target = users.get(parse(b));
            if (target == null) throw new Fail(404, "This user does not exist");
            String c = s[2];
            if (n == 3 && c.equals("info")) return info(r, target);
            if (n == 3 && c.equals("follow")) return follow(r, target);
            if (n == 3 && c.equals("suspend")) return suspend(r, target);
            if (n == 4 && c.equals("rank") && s[3].equals("get")) return ok("rank", target.rank);
            if (n == 4 && c.equals("rank") && s[3].equals("set")) return setRank(r, target);
            if (n == 4 && c.matches("followers|followings")) return follows(target, c.equals("followers"), num(s[3]));
            if (n == 4 && c.equals("diamonds") && s[3].equals("send")) return sendDiamonds(r, target);
            if (n == 4 && c.equals("diamonds") && s[3].equals("rewards")) return rewards(r, target);
            if (n == 5 && c.equals("diamonds") && s[3].equals("rewards") && s[4].equals("available")) return available(r, target);
            if (n == 5 && c.equals("content") && s[4].startsWith("page=")) {
                List<Item> list = new ArrayList<Item>();
                for (Item i : visible((int) num(s[3]), 0)) if (i.creator == target.uid) list.add(i);
                return list(list, NEW, num(s[4].substring(5)));
            }
        }
        throw new Fail(404, "Unknown route");
    }

    // ---- content ----

    private Map<String, Object> single(Req r, int t, long id) {
        User viewer = r.param("me") == null && r.param("token") == null ? null : auth(r);
        Item i = item(t, id, viewer);
        i.views++;
        i.viewTimes.add(now());
        return ok(TYPES[t], Collections.singletonList(json(i, viewer)));
    }

    private Map<String, Object> list(List<Item> list, int order, long page) {
        List<Item> part = page(sorted(list, order), page, CONTENT_PAGE);
        if (part.isEmpty()) throw new Fail(404, page == 1 ? "Nothing here yet" : "No more content");
        Map<String, Object> content = new LinkedHashMap<String, Object>();
        for (Item i : part) {
            @SuppressWarnings("unchecked") List<Object> group = (List<Object>) content.get(TYPES[i.type]);
            if (group == null) content.put(TYPES[i.type], group = new ArrayList<Object>());
            group.add(json(i, null));
        }
        return ok("content", content);
    }

    private Map<String, Object> feed(int t, long uid, long page) {
        User u = users.get(uid);
        List<Item> list = new ArrayList<Item>();
        if (u != null) for (Item i : visible(t, 0)) if (u.following.containsKey(i.creator)) list.add(i);
        return list(list, NEW, page);
    }

    private Map<String, Object> search(String term, long page) {
        List<Item> list = new ArrayList<Item>();
        for (Item i : visible(0, 0)) {
            if (i.name.toLowerCase(Locale.US).contains(term) || i.description.toLowerCase(Locale.US).contains(term)) list.add(i);
        }
        return list(list, NEW, page);
    }

    private Map<String, Object> submit(Req r, int t) {
        User u = writer(r);
        String name = text(r, "name", 6, 40, "The name"), description = text(r, "description", 10, 4000, "The description");
        List<Integer> tags = new ArrayList<Integer>();
        for (String tag : r.params("tags[]")) if (integer(tag, 0) > 0) tags.add(integer(tag, 0));
        if (tags.isEmpty() || tags.size() > 4) throw new Fail(400, "Choose 1 to 4 tags");
        List<byte[]> shots = images(r.files("pics[]"));
        if (t != 5 && shots.isEmpty()) throw new Fail(400, "Add at least one screenshot");
        Part file = FILE_PARTS[t] == null ? null : r.file(FILE_PARTS[t]);
        if (FILE_PARTS[t] != null) checkFile(t, file);
        int format = Math.max(0, Math.min(3, integer(r.param("format"), 0)));
        String seed = opt(r, "seed"), ip = opt(r, "ip");
        int port = integer(r.param("port"), 0);
        if (t == 3 && seed.isEmpty()) throw new Fail(400, "Enter the seed");
        if (t == 4 && (ip.isEmpty() || port < 1 || port > 65535)) throw new Fail(400, "Enter the server's address and port");
        Part banner = r.file("banner");
        if (t == 4 && banner != null && Media.kind(banner.data) == null) throw new Fail(400, "The banner must be an image");
        repeat(u, "submit " + t + " " + name.toLowerCase(Locale.US));
        Item i = newItem(t, u, name, description);
        i.videoId = opt(r, "video_id");
        i.tags = tags;
        i.shots = shots;
        i.progress = Math.max(0, Math.min(100, integer(r.param("progress"), 0)));
        i.target = opt(r, "target");
        i.format = format;
        i.seed = t == 3 ? seed : "";
        if (t == 4) {
            i.ip = ip;
            i.port = port;
            i.country = opt(r, "country").toLowerCase(Locale.US);
            i.banner = banner == null ? null : banner.data;
            // A new server entry gets this fixed status, online with 0 of 20 players. The address
            // is never queried, so the status stays the same afterwards.
            i.serverStatus = obj("online", 1, "software", "MCPE", "version_supported", i.target, "motd", name,
                    "playersOnline", 0, "playersMax", 20, "players", new ArrayList<Object>(), "plugins", new ArrayList<Object>());
        }
        i.resolution = t == 6 ? integer(r.param("resolution"), 16) : 0;
        if (file != null) addVersion(i, file.data, 1, 0, 0, "First release");
        return obj("success", 1, "code", 201, "id", i.id);
    }

    private Map<String, Object> newVersion(Req r, int t, long id) {
        Item i = editable(r, t, id, 9);
        if (FILE_PARTS[t] == null) throw new Fail(400, "This content has no files");
        Part file = r.file(FILE_PARTS[t]);
        checkFile(t, file);
        int major = integer(r.param("version_major"), -1), minor = integer(r.param("version_minor"), -1), patch = integer(r.param("version_patch"), -1);
        if (major < 0 || minor < 0 || patch < 0 || minor > 999 || patch > 999) throw new Fail(400, "The version must be three numbers");
        String changelog = text(r, "changelog", 10, 255, "The changelog");
        repeat(users.get(parse(r.param("me"))), "version " + id + " " + major + "." + minor + "." + patch);
        if (!i.versions.isEmpty() && code(major, minor, patch) <= last(i).code) throw new Fail(409, "The version must be higher than " + last(i).name);
        i.progress = Math.max(0, Math.min(100, integer(r.param("progress"), i.progress)));
        if (r.param("target") != null) i.target = r.param("target");
        addVersion(i, file.data, major, minor, patch, changelog);
        return ok();
    }

    private Map<String, Object> update(Req r, int t, long id, String field) {
        Item i = editable(r, t, id, field.equals("visibility") ? 8 : 9);
        if (field.equals("name")) i.name = text(r, "name", 6, 40, "The name");
        else if (field.equals("description")) i.description = text(r, "description", 10, 4000, "The description");
        else if (field.equals("video")) i.videoId = opt(r, "video_id");
        else if (field.equals("screenshots")) {
            List<byte[]> shots = images(r.files("pics[]"));
            if (shots.isEmpty() || shots.size() > 20) throw new Fail(400, "Choose 1 to 20 screenshots");
            i.shots = shots;
        } else if (field.equals("banner") && t == 4) {
            Part banner = r.file("banner");
            if (banner == null || Media.kind(banner.data) == null) throw new Fail(400, "Choose a banner image");
            i.banner = banner.data;
        } else if (field.equals("visibility")) {
            String v = r.param("visibility") != null ? r.param("visibility") : r.param("status");
            if (!"0".equals(v) && !"1".equals(v)) throw new Fail(400, "Visibility is 0 (hidden) or 1 (public)");
            i.status = Integer.parseInt(v);
        } else throw new Fail(404, "Unknown route");
        i.updated = now();
        return ok("status", i.status);
    }

    private Map<String, Object> delete(Req r, int t, long id) {
        Item i = editable(r, t, id, 8);
        User u = users.get(parse(r.param("me")));
        items.remove(i.id);
        for (Iterator<Comment> it = comments.iterator(); it.hasNext(); ) if (it.next().item == i.id) it.remove();
        for (Iterator<Report> it = reports.iterator(); it.hasNext(); ) if (it.next().contentId == i.id) it.remove();
        String reason = opt(r, "reason");
        log(1, i, u, !reason.isEmpty() ? reason : u.uid == i.creator ? "Removed by its uploader" : "Removed");
        return ok("message", "Deleted");
    }

    private Map<String, Object> report(Req r, int t, long id) {
        User u = writer(r);
        Item i = item(t, id, u);
        addReport(i, u, Math.max(1, integer(r.param("type"), 1)), opt(r, "message"));
        return ok("message", "Reported");
    }

    private Map<String, Object> like(Req r, int t, long id) {
        User u = writer(r);
        Item i = item(t, id, u);
        boolean liked = i.likes.remove(u.uid) == null;
        if (liked) i.likes.put(u.uid, now());
        return ok("liked", liked, "rating", i.likes.size());
    }

    private Map<String, Object> likers(int t, long id, long page) {
        return users(item(t, id, null).likes, page);
    }

    private Map<String, Object> video(int t, long id) {
        Item i = item(t, id, null);
        if (i.videoId.isEmpty()) throw new Fail(404, "This content has no video");
        return ok("video_id", i.videoId);
    }

    private Map<String, Object> versions(int t, long id) {
        Item i = item(t, id, null);
        List<Object> list = new ArrayList<Object>();
        for (int k = i.versions.size() - 1; k >= 0; k--) {
            Version v = i.versions.get(k);
            list.add(obj("versionId", v.id, "versionCode", v.code, "versionName", v.name, "md5", v.md5,
                    "changelog", v.changelog, "size", v.data.length, "uploaded", ts(v.uploaded)));
        }
        return ok("versions", list);
    }

    // ---- comments ----

    private Map<String, Object> comments(int t, long id, long page) {
        item(t, id, null);
        List<Comment> thread = new ArrayList<Comment>();
        List<Comment> roots = new ArrayList<Comment>();
        for (Comment c : comments) if (c.item == id && c.parent == 0) roots.add(0, c); // newest first
        for (Comment c : roots) addThread(c, thread);
        List<Object> list = new ArrayList<Object>();
        for (Comment c : page(thread, page, COMMENT_PAGE)) {
            User a = users.get(c.author);
            list.add(obj("id", c.id, "authorUid", a.uid, "authorRank", a.rank, "authorName", a.name, "avatar", avatarUrl(a),
                    "comment", c.text, "parent", c.parent, "depth", c.depth, "posted", ts(c.posted), "updated", ts(c.updated)));
        }
        if (list.isEmpty()) throw new Fail(404, page == 1 ? "No comments yet" : "No more comments");
        return ok("comments", list);
    }

    private void addThread(Comment c, List<Comment> thread) {
        thread.add(c);
        for (Comment reply : comments) if (reply.parent == c.id) addThread(reply, thread); // replies oldest first
    }

    private Map<String, Object> comment(Req r, int t, long id) {
        User u = writer(r);
        Item i = item(t, id, u);
        String text = text(r, "comment", 4, 1024, "A comment");
        long parentId = integer(r.param("parent"), 0);
        Comment parent = parentId == 0 ? null : findComment(i.id, parentId);
        repeat(u, "comment " + id + " " + text);
        Comment c = new Comment();
        c.id = ++commentSeq;
        c.item = i.id;
        c.author = u.uid;
        c.parent = parentId;
        c.depth = parent == null ? 0 : parent.depth + 1;
        c.text = text;
        c.posted = c.updated = now();
        comments.add(c);
        return obj("success", 1, "code", 201, "id", c.id);
    }

    private Map<String, Object> reportComment(Req r, int t, long id, long cid) {
        User u = writer(r);
        Item i = item(t, id, u);
        Comment c = findComment(i.id, cid);
        if (c.reporters.add(u.uid)) addReport(i, u, 1, "Comment #" + c.id + " by " + users.get(c.author).name + ": " + c.text);
        return ok("message", "Reported");
    }

    private Map<String, Object> deleteComment(Req r, int t, long id, long cid) {
        User u = writer(r);
        Item i = item(t, id, u);
        Comment c = findComment(i.id, cid);
        String reason = opt(r, "reason");
        if (c.author != u.uid) {
            if (u.rank < 8) throw new Fail(403, "You may not delete this comment");
            if (reason.isEmpty()) throw new Fail(400, "Give a reason for deleting this comment");
            log(13, i, u, reason + " (comment by " + users.get(c.author).name + ": " + c.text + ")");
        }
        List<Comment> gone = new ArrayList<Comment>();
        addThread(c, gone);
        comments.removeAll(gone);
        return ok("message", "Deleted");
    }

    private Comment findComment(long item, long id) {
        for (Comment c : comments) if (c.id == id && c.item == item) return c;
        throw new Fail(404, "This comment does not exist");
    }

    // ---- users ----

    private Map<String, Object> login(Req r) {
        User u = byName(r.param("name"));
        String password = r.param("password");
        if (u == null || password == null || !u.hash.equals(hash(u.salt, password))) throw new Fail(401, "Wrong username or password");
        if (u.suspendedUntil > now()) throw new Fail(403, "Suspended until " + ts(u.suspendedUntil) + ": " + u.suspendReason);
        u.lastSeen = now();
        if (u.lastDaily != now() / DAY) { // daily sign-in reward
            u.lastDaily = now() / DAY;
            reward(u, 2, REWARDS[2], "");
        }
        return ok("token", u.token, "uid", u.uid, "email", u.email, "rank", u.rank);
    }

    private Map<String, Object> register(Req r) {
        String name = opt(r, "name"), email = opt(r, "email"), password = r.param("password");
        if (name.length() < 4 || name.length() > 32 || !name.matches("[a-zA-Z0-9_-]+")) throw new Fail(400, "A name has 4 to 32 letters, digits, - or _");
        checkEmail(email, null);
        checkPassword(password);
        if (byName(name) != null) throw new Fail(409, "This name is already taken");
        User u = newUser(name, email, password, 1);
        User referrer = byName(r.param("referer"));
        if (referrer != null && referrer != u) {
            u.referrer = referrer.uid;
            reward(referrer, 1, REWARDS[1], "");
        }
        return obj("success", 1, "code", 201, "token", u.token, "uid", u.uid);
    }

    private Map<String, Object> resetPassword(Req r) {
        String email = opt(r, "email"), password = r.param("newPassword");
        User u = null;
        for (User x : users.values()) if (x.email.equalsIgnoreCase(email)) u = x;
        if (u == null) throw new Fail(404, "No account uses this email address");
        checkPassword(password);
        String code = hex(16), salt = hex(16);
        resets.put(code, new Object[]{u.uid, salt, hash(salt, password)});
        // The reset link is only printed to standard output and nothing is mailed, though the
        // answer says that a link has been sent.
        System.out.println("NetworkStandIn mail to " + u.email + ": confirm the new password at " + API + "/user/password/confirm/" + code);
        return ok("message", "A link has been sent to " + u.email + ". Open it to confirm the new password.");
    }

    private Map<String, Object> confirmReset(String code) {
        Object[] reset = resets.remove(code);
        if (reset == null || !users.containsKey(reset[0])) throw new Fail(404, "This link is no longer valid");
        User u = users.get(reset[0]);
        u.salt = (String) reset[1];
        u.hash = (String) reset[2];
        return ok("message", "Your password has been changed");
    }

    private Map<String, Object> updateUser(Req r, String field) {
        User u = writer(r);
        if (field.equals("avatar") || field.equals("banner")) {
            Part p = r.file(field);
            if (p == null || Media.kind(p.data) == null) throw new Fail(400, "Choose an image");
            if (field.equals("avatar")) u.avatar = p.data;
            else u.banner = p.data;
            once(u, field.equals("avatar") ? 8 : 9);
        } else if (field.equals("bio")) {
            u.bio = text(r, "bio", 4, 1000, "The bio");
            once(u, 10);
        } else if (field.equals("email")) {
            String email = opt(r, "email");
            checkEmail(email, u);
            u.email = email;
        } else if (field.equals("password")) {
            if (r.param("oldPassword") == null || !u.hash.equals(hash(u.salt, r.param("oldPassword")))) throw new Fail(403, "The old password is wrong");
            checkPassword(r.param("newPassword"));
            u.salt = hex(16);
            u.hash = hash(u.salt, r.param("newPassword"));
        } else {
            throw new Fail(404, "Unknown route");
        }
        return ok();
    }

    private Map<String, Object> info(Req r, User t) {
        User me = auth(r);
        boolean isMe = me == t;
        int likes = 0;
        for (Item i : items.values()) if (i.creator == t.uid) likes += i.likes.size();
        return ok("user", Collections.singletonList(obj("uid", t.uid, "displayName", t.name, "avatarUrl", avatarUrl(t),
                "bannerUrl", CDN + "/user/" + t.uid + "/banner", "bio", t.bio, "email", isMe || me.rank >= 9 ? t.email : "",
                "diamonds", t.diamonds, "followers", followers(t).size(), "totalLikes", likes, "rank", t.rank,
                "created_at", ts(t.created), "last_seen", ts(t.lastSeen), "follows", me.following.containsKey(t.uid),
                "isFollowed", t.following.containsKey(me.uid), "isMe", isMe)));
    }

    private Map<String, Object> follow(Req r, User t) {
        User u = writer(r);
        if (u == t) throw new Fail(400, "You can't follow yourself");
        boolean followed = u.following.remove(t.uid) == null;
        if (followed) u.following.put(t.uid, now());
        return ok("followed", followed ? 1 : 0);
    }

    private Map<Long, Long> followers(User t) {
        Map<Long, Long> m = new LinkedHashMap<Long, Long>();
        for (User u : users.values()) if (u.following.containsKey(t.uid)) m.put(u.uid, u.following.get(t.uid));
        return m;
    }

    private Map<String, Object> follows(User t, boolean followers, long page) {
        return users(followers ? followers(t) : t.following, page);
    }

    /** A page of the users shape (likers, followers, followings), newest relation first. */
    private Map<String, Object> users(Map<Long, Long> since, long page) {
        List<Map.Entry<Long, Long>> entries = new ArrayList<Map.Entry<Long, Long>>(since.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Long, Long>>() {
            @Override
            public int compare(Map.Entry<Long, Long> a, Map.Entry<Long, Long> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<Long, Long> e : page(entries, page, PAGE)) {
            User u = users.get(e.getKey());
            list.add(obj("uid", u.uid, "name", u.name, "avatar", avatarUrl(u), "rank", u.rank, "time", ts(e.getValue())));
        }
        if (list.isEmpty()) throw new Fail(404, page == 1 ? "No users found" : "No more users");
        return ok("users", list);
    }

    private Map<String, Object> sendDiamonds(Req r, User t) {
        User u = writer(r);
        int amount = integer(r.param("amount"), 0);
        if (u == t) throw new Fail(400, "You can't send diamonds to yourself");
        if (amount < 10 || amount > 100000) throw new Fail(400, "Send 10 to 100000 diamonds");
        if (u.diamonds < amount) throw new Fail(402, "You don't have enough diamonds");
        reward(u, TRANSFER, -amount, "Sent to " + t.name);
        reward(t, TRANSFER, amount, "Received from " + u.name);
        return ok("diamonds", u.diamonds);
    }

    private Map<String, Object> rewards(Req r, User t) {
        User me = auth(r);
        if (me != t && me.rank < 9) throw new Fail(403, "You may only see your own diamonds");
        List<Reward> newest = new ArrayList<Reward>(t.rewards);
        Collections.reverse(newest);
        List<Object> list = new ArrayList<Object>();
        for (Reward w : page(newest, integer(r.param("page"), 1), PAGE)) {
            list.add(obj("id", w.id, "action", w.action, "amount", w.amount, "comment", w.comment, "time", ts(w.time)));
        }
        if (list.isEmpty()) throw new Fail(404, "No more rewards");
        return ok("diamonds", t.diamonds, "rewards", list);
    }

    private Map<String, Object> available(Req r, User t) {
        User me = auth(r);
        if (me != t) throw new Fail(403, "You may only see your own rewards");
        if (integer(r.param("page"), 1) != 1) throw new Fail(404, "No more rewards");
        List<Object> list = new ArrayList<Object>();
        for (int action = 1; action < REWARDS.length; action++) {
            boolean enabled = action == 2 ? t.lastDaily != now() / DAY : !t.done.contains(action);
            list.add(obj("action", action, "amount", REWARDS[action], "enabled", enabled));
        }
        return ok("rewards", list);
    }

    private Map<String, Object> setRank(Req r, User t) {
        User u = admin(r, t);
        int rank = integer(r.param("rank"), 0);
        if (rank < 1 || rank > 9) throw new Fail(400, "A rank is 1 to 9");
        t.rank = rank;
        return ok("message", t.name + " now has rank " + rank + " (set by " + u.name + ")");
    }

    private Map<String, Object> suspend(Req r, User t) {
        admin(r, t);
        int duration = integer(r.param("duration"), 0);
        String message = opt(r, "message");
        if (duration < 1 || duration > 3) throw new Fail(400, "The duration is 1 (24 hours), 2 (7 days) or 3 (1 month)");
        if (message.length() > 100) throw new Fail(400, "The reason has at most 100 characters");
        t.suspendedUntil = now() + (duration == 1 ? 1 : duration == 2 ? 7 : 30) * DAY;
        t.suspendReason = message;
        return ok("message", t.name + " is suspended until " + ts(t.suspendedUntil));
    }

    private User admin(Req r, User t) {
        User u = writer(r);
        if (u.rank < 9) throw new Fail(403, "Only admins may do this");
        if (u == t) throw new Fail(400, "Not on your own account");
        return u;
    }

    // ---- messaging ----

    private Map<String, Object> messaging(Req r, String action) {
        if (action.equals("add")) {
            User u = writer(r);
            User to = users.get(parse(r.param("receiver")));
            if (to == null || to == u) throw new Fail(404, "This user does not exist");
            String text = text(r, "message", 1, 512, "A message");
            Message m = new Message();
            m.id = ++messageSeq;
            m.sender = u.uid;
            m.receiver = to.uid;
            m.text = text;
            m.time = now();
            messages.add(m);
            return obj("success", 1, "code", 201, "id", m.id);
        }
        User me = auth(r);
        if (action.equals("get")) {
            long friend = parse(r.param("friend"));
            if (!users.containsKey(friend)) throw new Fail(404, "This user does not exist");
            List<Object> list = new ArrayList<Object>();
            for (Message m : messages) {
                if ((m.sender == me.uid && m.receiver == friend) || (m.sender == friend && m.receiver == me.uid)) {
                    list.add(obj("id", m.id, "sender_uid", m.sender, "receiver_uid", m.receiver, "text", m.text, "status", m.status, "time", ts(m.time)));
                    if (m.receiver == me.uid) m.status = 1; // read from now on
                }
            }
            return ok("messages", list);
        }
        if (action.equals("conversations")) {
            Map<Long, Message> last = new LinkedHashMap<Long, Message>();
            for (Message m : messages) {
                if (m.sender == me.uid || m.receiver == me.uid) {
                    long friend = m.sender == me.uid ? m.receiver : m.sender;
                    last.remove(friend);
                    last.put(friend, m);
                }
            }
            List<Long> friends = new ArrayList<Long>(last.keySet());
            Collections.reverse(friends);
            List<Object> list = new ArrayList<Object>();
            for (long friend : page(friends, integer(r.param("page"), 1), PAGE)) {
                User f = users.get(friend);
                Message m = last.get(friend);
                list.add(obj("friend_uid", f.uid, "friend_name", f.name, "friend_avatar", avatarUrl(f), "last_msg_id", m.id,
                        "last_msg_sender_uid", m.sender, "last_msg_text", m.text, "last_msg_status", m.status, "last_msg_time", ts(m.time)));
            }
            if (list.isEmpty()) throw new Fail(404, "No conversations found");
            return ok("conversations", list);
        }
        throw new Fail(404, "Unknown route");
    }

    // ---- moderation ----

    private Map<String, Object> moderation(Req r, boolean wantLog) {
        User me = auth(r);
        if (me.rank < 8) throw new Fail(403, "Only moderators may do this");
        int type = integer(r.param("contentType"), 0);
        long page = integer(r.param("page"), 1);
        List<Object> all = new ArrayList<Object>();
        if (wantLog) {
            for (LogEntry e : log) {
                if (e.contentType != type) continue;
                all.add(0, obj("id", e.id, "contentType", e.contentType, "contentId", e.contentId, "contentName", e.contentName,
                        "uploaderUid", e.uploader, "moderatorUid", e.moderator, "moderatorName", users.get(e.moderator).name,
                        "message", e.message, "action", e.action, "time", ts(e.time)));
            }
        } else {
            for (Report e : reports) {
                if (e.contentType != type) continue;
                Item i = items.get(e.contentId);
                all.add(0, obj("id", e.id, "contentType", e.contentType, "contentId", e.contentId, "contentName", i.name,
                        "uploaderUid", i.creator, "uploaderName", users.get(i.creator).name, "reporterUid", e.reporter,
                        "reporterName", users.get(e.reporter).name, "message", e.message, "type", e.type, "time", ts(e.time)));
            }
        }
        List<Object> part = page(all, page, PAGE);
        if (part.isEmpty() && page != 1) throw new Fail(404, "No more entries");
        return ok(wantLog ? "logs" : "reports", part);
    }

    // ---- state helpers ----

    private User newUser(String name, String email, String password, int rank) {
        User u = new User();
        u.uid = ++userSeq;
        u.name = name;
        u.email = email;
        u.salt = hex(16);
        u.hash = hash(u.salt, password);
        u.token = hex(32);
        u.rank = rank;
        u.created = u.lastSeen = now();
        users.put(u.uid, u);
        return u;
    }

    private Item newItem(int t, User creator, String name, String description) {
        Item i = new Item();
        i.id = ++itemSeq;
        i.type = t;
        i.creator = creator.uid;
        i.name = name;
        i.description = description;
        i.created = i.updated = now();
        items.put(i.id, i);
        log(2, i, creator, "Added");
        return i;
    }

    private void addVersion(Item i, byte[] data, int major, int minor, int patch, String changelog) {
        Version v = new Version();
        v.id = ++versionSeq;
        v.code = code(major, minor, patch);
        v.name = major + "." + minor + "." + patch;
        v.changelog = changelog;
        v.data = data;
        v.uploaded = now();
        try {
            v.md5 = hexOf(MessageDigest.getInstance("MD5").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        i.versions.add(v);
        i.version = v.name;
        i.updated = v.uploaded;
    }

    private void addReport(Item i, User reporter, int type, String message) {
        Report p = new Report();
        p.id = ++reportSeq;
        p.contentType = i.type;
        p.contentId = i.id;
        p.reporter = reporter.uid;
        p.type = type;
        p.message = message;
        p.time = now();
        reports.add(p);
    }

    private void log(int action, Item i, User moderator, String message) {
        LogEntry e = new LogEntry();
        e.id = ++logSeq;
        e.contentType = i.type;
        e.contentId = i.id;
        e.contentName = i.name;
        e.uploader = i.creator;
        e.moderator = moderator.uid;
        e.message = message;
        e.action = action;
        e.time = now();
        log.add(e);
    }

    private void reward(User u, int action, int amount, String comment) {
        Reward w = new Reward();
        w.id = ++rewardSeq;
        w.action = action;
        w.amount = amount;
        w.comment = comment;
        w.time = now();
        u.rewards.add(w);
        u.diamonds += amount;
    }

    private void once(User u, int action) {
        if (u.done.add(action)) reward(u, action, REWARDS[action], "");
    }

    /** The double-post rule: the same user sending the same thing again within a minute gets 429. */
    private void repeat(User u, String key) {
        if (key.equals(u.lastKey) && now() - u.lastKeyTime < REPEAT_MS) throw new Fail(429, "You're doing that too fast, try again later");
        u.lastKey = key;
        u.lastKeyTime = now();
    }

    /** me + token; "Invalid Token" otherwise. */
    private User auth(Req r) {
        User u = users.get(parse(r.param("me")));
        if (u == null || !u.token.equals(r.param("token"))) throw new Fail(401, "Invalid Token");
        u.lastSeen = now();
        return u;
    }

    /** auth for a change: suspended users may only read. */
    private User writer(Req r) {
        User u = auth(r);
        if (u.suspendedUntil > now()) throw new Fail(403, "You are suspended until " + ts(u.suspendedUntil) + ": " + u.suspendReason);
        return u;
    }

    /** The item as a viewer may see it: hidden items only for their creator and moderators. */
    private Item item(int t, long id, User viewer) {
        Item i = items.get(id);
        if (i == null || i.type != t || (i.status != 1 && (viewer == null || (viewer.uid != i.creator && viewer.rank < 8)))) {
            throw new Fail(404, "This content does not exist");
        }
        return i;
    }

    private Item editable(Req r, int t, long id, int rank) {
        User u = writer(r);
        Item i = item(t, id, u);
        if (i.creator != u.uid && u.rank < rank) throw new Fail(403, "You may not change this content");
        return i;
    }

    /** Public items of a type (0 = all) with a tag (0 = any). */
    private List<Item> visible(int t, int tag) {
        List<Item> list = new ArrayList<Item>();
        for (Item i : items.values()) if (i.status == 1 && (t == 0 || i.type == t) && (tag == 0 || i.tags.contains(tag))) list.add(i);
        return list;
    }

    /**
     * Featured: featured flag, then boost. Top: likes + downloads + 10 per boost. Trending: likes (3)
     * and views (1) of the last 7 days + 10 per boost. New: newest. Ties: newest first.
     */
    private List<Item> sorted(List<Item> list, final int order) {
        final long since = now() - 7 * DAY;
        final Map<Item, Long> scores = new HashMap<Item, Long>();
        for (Item i : list) {
            long score = 0;
            if (order == FEATURED) score = i.featured * 1000L + i.boost;
            if (order == TOP) score = i.likes.size() + i.downloads + 10L * i.boost;
            if (order == TRENDING) {
                score = 10L * i.boost;
                for (long t : i.likes.values()) if (t > since) score += 3;
                for (long t : i.viewTimes) if (t > since) score++;
            }
            scores.put(i, score);
        }
        Collections.sort(list, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                int c = scores.get(b).compareTo(scores.get(a));
                return c != 0 ? c : Long.compare(b.id, a.id);
            }
        });
        return list;
    }

    private Map<String, Object> json(Item i, User viewer) {
        User c = users.get(i.creator);
        List<Object> shots = new ArrayList<Object>();
        for (int k = 0; k < i.shots.size(); k++) shots.add(CDN + "/content/" + i.type + "/" + i.id + "/" + (k + 1) + "." + Media.kind(i.shots.get(k)));
        if (shots.isEmpty() && i.type == 5) shots.add(CDN + "/skins/" + i.id + "/preview/all.png");
        Map<String, Object> m = obj("id", i.id, "name", i.name, "creator", c.name, "creator_uid", c.uid, "creator_rank", c.rank,
                "description", i.description, "video_id", i.videoId, "views", i.views, "downloads", i.downloads,
                "rating", i.likes.size(), "featured", i.featured, "status", i.status,
                "liked", viewer != null && i.likes.containsKey(viewer.uid), "created_at", ts(i.created), "updated_at", ts(i.updated),
                "tags", i.tags, "screenshots", shots);
        if (i.type == 1 || i.type == 2 || i.type == 5 || i.type == 6) {
            m.put("version", i.version);
            m.put("progress", i.progress);
        }
        if (i.type == 2 || i.type == 6) m.put("target_version", i.target);
        if (i.type == 2) m.put("format", i.format);
        if (i.type == 3) m.put("seed", i.seed);
        if (i.type == 4) {
            String kind = Media.kind(i.banner);
            m.put("banner", CDN + "/content/4/" + i.id + "/banner." + (kind == null ? "png" : kind));
            m.put("country", i.country);
            m.put("ip", i.ip);
            m.put("port", i.port);
            m.put("server_status", i.serverStatus);
        }
        if (i.type == 5) {
            int[] size = Media.pngSize(i.versions.isEmpty() ? null : last(i).data);
            m.put("template", size != null && size[1] == 64 ? 2 : 1); // 1 = 64x32, 2 = 64x64
        }
        if (i.type == 6) m.put("resolution", i.resolution);
        return m;
    }

    private void checkFile(int t, Part f) {
        if (f == null || f.data.length == 0) throw new Fail(400, "Choose a file to upload");
        if ((t == 1 || t == 6) && !Media.isZip(f.data)) throw new Fail(400, "The file must be a zip");
        int[] size = Media.pngSize(f.data);
        if (t == 5 && (size == null || size[0] != 64 || (size[1] != 32 && size[1] != 64))) throw new Fail(400, "A skin is a 64x32 or 64x64 PNG");
    }

    private static List<byte[]> images(List<Part> parts) {
        List<byte[]> list = new ArrayList<byte[]>();
        for (Part p : parts) {
            if (Media.kind(p.data) == null) throw new Fail(400, "Screenshots must be PNG, JPEG or GIF images");
            list.add(p.data);
        }
        if (list.size() > 20) throw new Fail(400, "At most 20 screenshots");
        return list;
    }

    private void checkEmail(String email, User owner) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || email.length() > 1000) throw new Fail(400, "Enter a valid email address");
        for (User u : users.values()) if (u != owner && u.email.equalsIgnoreCase(email)) throw new Fail(409, "This email address is already in use");
    }

    private static void checkPassword(String password) {
        if (password == null || password.length() < 8 || password.length() > 100) throw new Fail(400, "A password has 8 to 100 characters");
    }

    private User byName(String name) {
        if (name != null) for (User u : users.values()) if (u.name.equalsIgnoreCase(name.trim())) return u;
        return null;
    }

    private static Version last(Item i) {
        return i.versions.get(i.versions.size() - 1);
    }

    private static long code(int major, int minor, int patch) {
        return major * 1000000L + minor * 1000L + patch;
    }

    private static String avatarUrl(User u) {
        return CDN + "/user/" + u.uid + "/avatar";
    }

    private static Resp image(byte[] stored, int w, int h, String key) {
        if (stored != null) return new Resp(200, Media.mime(Media.kind(stored)), stored);
        return key == null ? Resp.notFound() : new Resp(200, "image/png", Media.plain(w, h, key, "png"));
    }

    // ---- seed ----

    /** Reads a seed file (see seed.json): users with passwords, follows, and content with generated files. */
    @SuppressWarnings("unchecked")
    synchronized void load(String path) throws IOException {
        Map<String, Object> seed = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(path)), Media.UTF8));
        List<Map<String, Object>> seedUsers = (List<Map<String, Object>>) seed.get("users");
        for (Map<String, Object> s : seedUsers) {
            User u = newUser((String) s.get("name"), (String) s.get("email"), (String) s.get("password"), number(s, "rank", 1));
            u.bio = s.containsKey("bio") ? (String) s.get("bio") : "";
            if (number(s, "diamonds", 0) > 0) reward(u, TRANSFER, number(s, "diamonds", 0), "Starting balance");
        }
        for (Map<String, Object> s : seedUsers) {
            if (s.containsKey("follows")) for (Object name : (List<Object>) s.get("follows")) byName((String) s.get("name")).following.put(byName((String) name).uid, now());
        }
        for (Map<String, Object> s : (List<Map<String, Object>>) seed.get("content")) {
            int t = number(s, "type", 1);
            String name = (String) s.get("name");
            Item i = newItem(t, byName((String) s.get("creator")), name, (String) s.get("description"));
            for (Object tag : (List<Object>) s.get("tags")) i.tags.add(((Long) tag).intValue());
            for (int k = 1; k <= number(s, "screenshots", 0); k++) i.shots.add(Media.plain(480, 270, name + "/" + k, "png"));
            i.featured = number(s, "featured", 0);
            i.views = number(s, "views", 0);
            i.downloads = number(s, "downloads", 0);
            i.progress = number(s, "progress", 100);
            i.videoId = s.containsKey("video_id") ? (String) s.get("video_id") : "";
            i.target = s.containsKey("target_version") ? (String) s.get("target_version") : "";
            i.seed = s.containsKey("seed") ? (String) s.get("seed") : "";
            i.ip = s.containsKey("ip") ? (String) s.get("ip") : "";
            i.port = number(s, "port", 0);
            i.country = s.containsKey("country") ? (String) s.get("country") : "";
            i.serverStatus = (Map<String, Object>) s.get("server_status");
            i.resolution = t == 6 ? 16 : 0;
            byte[] file = t == 1 ? Media.world(name, name.hashCode(), now()) : t == 5 ? Media.skin(name) : t == 6 ? Media.template(1)
                    : t == 2 ? ("// " + name + "\nfunction useItem(x, y, z, itemId, blockId, side) {\n}\n").getBytes(Media.UTF8) : null;
            if (file != null) addVersion(i, file, 1, 0, 0, "First release");
            if (s.containsKey("likes")) for (Object liker : (List<Object>) s.get("likes")) i.likes.put(byName((String) liker).uid, now());
            if (s.containsKey("comments")) {
                for (Map<String, Object> c : (List<Map<String, Object>>) s.get("comments")) {
                    Comment comment = new Comment();
                    comment.id = ++commentSeq;
                    comment.item = i.id;
                    comment.author = byName((String) c.get("author")).uid;
                    comment.text = (String) c.get("text");
                    comment.posted = comment.updated = now();
                    comments.add(comment);
                }
            }
        }
    }

    private static int number(Map<String, Object> m, String key, int fallback) {
        return m.containsKey(key) ? ((Number) m.get(key)).intValue() : fallback;
    }

    // ---- small helpers ----

    static String[] segments(String path) {
        List<String> list = new ArrayList<String>();
        for (String s : path.split("/")) if (!s.isEmpty()) list.add(NetworkStandIn.decode(s).toLowerCase(Locale.US));
        if (!list.isEmpty() && list.get(0).equals("nocache")) list.remove(0);
        return list.toArray(new String[0]);
    }

    private static <T> List<T> page(List<T> list, long page, int size) {
        if (page < 1) return new ArrayList<T>();
        int from = (int) Math.min(list.size(), (page - 1) * size);
        return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + size)));
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("success", 1, "code", 200);
        m.putAll(obj(kv));
        return m;
    }

    private static Resp failure(Fail f) {
        return Resp.json(obj("success", 0, "code", f.code, "message", f.getMessage()));
    }

    private static String text(Req r, String name, int min, int max, String label) {
        String v = opt(r, name);
        if (v.length() < min || v.length() > max) throw new Fail(400, label + " must have " + min + " to " + max + " characters");
        return v;
    }

    private static String opt(Req r, String name) {
        return r.param(name) == null ? "" : r.param(name).trim();
    }

    private static int integer(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static long num(String s) {
        long n = parse(s);
        if (n < 0) throw new Fail(404, "Not found");
        return n;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private String ts(long time) {
        return format.format(new Date(time));
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hexOf(b);
    }

    private static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String hash(String salt, String password) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(Media.UTF8), 10000, 256);
            return hexOf(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- records ----

    /** A failure answer: HTTP 200 with success 0, this code and message. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    private static final class User {
        long uid, created, lastSeen, suspendedUntil, lastDaily, referrer, lastKeyTime;
        String name, email, salt, hash, token, bio = "", suspendReason = "", gcmId, lastKey;
        int rank, diamonds;
        byte[] avatar, banner;
        final Map<Long, Long> following = new LinkedHashMap<Long, Long>();
        final Set<Integer> done = new HashSet<Integer>();
        final List<Reward> rewards = new ArrayList<Reward>();
    }

    private static final class Reward {
        long id, time;
        int action, amount;
        String comment;
    }

    private static final class Item {
        int type, progress, format, port, resolution, featured, status = 1, views, downloads, boost;
        long id, creator, created, updated;
        String name, description, videoId = "", version = "", target = "", seed = "", ip = "", country = "";
        byte[] banner;
        Map<String, Object> serverStatus;
        List<Integer> tags = new ArrayList<Integer>();
        List<byte[]> shots = new ArrayList<byte[]>();
        final Map<Long, Long> likes = new LinkedHashMap<Long, Long>();
        final List<Long> viewTimes = new ArrayList<Long>();
        final List<Version> versions = new ArrayList<Version>();
    }

    private static final class Version {
        long id, code, uploaded;
        String name, changelog, md5;
        byte[] data;
    }

    private static final class Comment {
        long id, item, author, parent, posted, updated;
        int depth;
        String text;
        final Set<Long> reporters = new HashSet<Long>();
    }

    private static final class Message {
        long id, sender, receiver, time;
        int status;
        String text;
    }

    private static final class Report {
        long id, contentId, reporter, time;
        int contentType, type;
        String message;
    }

    private static final class LogEntry {
        long id, contentId, uploader, moderator, time;
        int contentType, action;
        String contentName, message;
    }
}
