/*
 * Part of the stand-in for the app's REST service (see StubBackend): the in-memory state and what
 * each ApiService method does with it. Field names follow the app's @SerializedName keys.
 */
package find.my.friends.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class BackendState {
    /** Friend codes of UserProfile "friend": none, request sent, request received, friends. */
    static final String NONE = "0", SENT = "1", RECEIVED = "2", FRIENDS = "3";
    /** The premium level checkPremium answers for a user who may use live updating. */
    static final String PREMIUM = "3";

    static final class User {
        String id, password, email, phone, fbId, vkId;
        String name, picUrl, status, desc, gender, visibility;
        JsonElement dateOfBirth;
        String premium = "0", pushToken, purchaseToken, purchaseProduct;
        boolean freeHistoryUsed;
    }

    static final class Link {
        final String from, to;
        boolean accepted;

        Link(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    static final class Place {
        String id, ownerId, name, desc, picUrl, x, y, dist, publicFlag;
        long created;
        final Set<String> followers = new LinkedHashSet<>();
    }

    static final class Message {
        String id, from, to, body;
        long time;
        boolean read;
        final Set<String> hiddenFor = new HashSet<>();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Link> links = new LinkedHashMap<>();
    final Set<String> blocks = new HashSet<>();
    final List<StubBackend.Fix> fixes = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, Place> places = new LinkedHashMap<>();
    final List<StubBackend.Sent> outbox = new ArrayList<>();
    final List<StubBackend.Push> pushes = new ArrayList<>();
    final List<StubBackend.LocationRequest> locationRequests = new ArrayList<>();
    final Set<String> histories = new HashSet<>();
    final Map<String, List<JsonObject>> alerts = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    private final SecureRandom random = new SecureRandom();
    /** Ids below 100 are left free: the app treats id "10" as a special profile. */
    private int nextUserId = 101, nextMessageId = 1, nextPlaceId = 1, nextFileId = 1;

    // ---- helpers ----

    static String str(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    static boolean samePhone(String a, String b) {
        String x = digits(a), y = digits(b);
        if (x.isEmpty() || y.isEmpty()) return false;
        if (x.equals(y)) return true;
        return x.length() >= 10 && y.length() >= 10
                && x.substring(x.length() - 10).equals(y.substring(y.length() - 10));
    }

    static boolean sameEmail(String a, String b) {
        return !empty(a) && !empty(b) && !"noemail".equals(a) && a.trim().equalsIgnoreCase(b.trim());
    }

    static JsonObject ok(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (id != null) o.addProperty("id", id);
        return o;
    }

    static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("id", "0");
        o.addProperty("error", error);
        return o;
    }

    /** LastTime and StartDat: the app reads these wall-clock digits as +0400 time. */
    static String plus4(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+04:00"));
        return f.format(new Date(millis));
    }

    /** Other dates go out as Unix seconds, which the app's DateDeserializer tries first. */
    static JsonPrimitive seconds(long millis) {
        return new JsonPrimitive(millis / 1000);
    }

    String code() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    private static String key(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    Link link(String a, String b) {
        return links.get(key(a, b));
    }

    String friendState(String viewer, String other) {
        Link l = viewer == null || other == null ? null : link(viewer, other);
        if (l == null) return NONE;
        if (l.accepted) return FRIENDS;
        return l.from.equals(viewer) ? SENT : RECEIVED;
    }

    boolean blocked(String blocker, String blockee) {
        return blocks.contains(blocker + ">" + blockee);
    }

    User findByLogin(String email, String phone) {
        for (User u : users.values()) {
            if (!empty(email) && !"noemail".equals(email)) {
                if (sameEmail(email, u.email)) return u;
            } else if (samePhone(phone, u.phone)) {
                return u;
            }
        }
        return null;
    }

    StubBackend.Fix lastFix(String userId) {
        for (int i = fixes.size() - 1; i >= 0; i--) {
            if (fixes.get(i).userId.equals(userId)) return fixes.get(i);
        }
        return null;
    }

    /** A user as `viewer` sees him: position and time only for himself and his friends. */
    JsonObject profile(User u, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("success", true);
        o.addProperty("Name", u.name);
        o.addProperty("picUrl", u.picUrl);
        if (!"noemail".equals(u.email)) o.addProperty("Email", u.email);
        o.addProperty("PhNumber", u.phone);
        o.addProperty("Status", u.status);
        o.addProperty("Desc", u.desc);
        o.addProperty("Gener", u.gender);
        if (u.dateOfBirth != null) o.add("DateOfBirth", u.dateOfBirth);
        o.addProperty("VisFl", u.visibility);
        o.addProperty("premium", u.premium);
        o.addProperty("blocked", blocked(viewer, u.id) ? "1" : "0");
        String state = u.id.equals(viewer) ? NONE : friendState(viewer, u.id);
        o.addProperty("friend", state);
        o.addProperty("show", true);
        if (u.id.equals(viewer) || FRIENDS.equals(state)) {
            StubBackend.Fix f = lastFix(u.id);
            if (f != null) {
                o.addProperty("X", f.lat);
                o.addProperty("Y", f.lng);
                o.addProperty("LastTime", plus4(f.time));
            }
        }
        return o;
    }

    JsonObject place(Place p, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("userid", p.ownerId);
        o.addProperty("ownerId", p.ownerId);
        o.addProperty("Name", p.name);
        o.addProperty("Desc", p.desc);
        o.addProperty("picUrl", p.picUrl);
        o.addProperty("StartDat", plus4(p.created));
        o.addProperty("X", p.x);
        o.addProperty("Y", p.y);
        o.addProperty("dist", p.dist);
        o.addProperty("publc", p.publicFlag);
        JsonArray followers = new JsonArray();
        for (String id : p.followers) {
            User u = users.get(id);
            if (u != null) followers.add(profile(u, viewer));
        }
        o.add("followers", followers);
        return o;
    }

    User newUser() {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        users.put(u.id, u);
        return u;
    }

    // ---- codes, sign-up, sign-in ----

    JsonObject sendCode(String kind, String to, String type) {
        if (empty(to)) return fail("No address");
        String code = code();
        outbox.add(new StubBackend.Sent(kind, to, code, type));
        return ok(code);
    }

    JsonObject registration(JsonObject b) {
        String email = str(b, "Email"), phone = str(b, "PhNumber"), pass = str(b, "pass");
        if ((empty(email) || "noemail".equals(email)) && empty(phone)) return fail("No e-mail or phone");
        if (empty(pass)) return fail("No password");
        if (findByLogin(email, phone) != null) return fail("User already exists");
        User u = newUser();
        u.email = empty(email) || "noemail".equals(email) ? null : email;
        u.phone = phone;
        u.password = pass;
        u.name = str(b, "name");
        return ok(u.id);
    }

    JsonObject authorization(JsonObject b) {
        User u = findByLogin(str(b, "Email"), str(b, "PhNumber"));
        String pass = str(b, "pass");
        if (u == null || u.password == null || !u.password.equals(pass)) return fail("Wrong login or password");
        return ok(u.id);
    }

    JsonObject authorizationSocial(JsonObject b) {
        String fbId = str(b, "fbId"), vkId = str(b, "vkId"), email = str(b, "email");
        if (empty(fbId) && empty(vkId)) return fail("No social account");
        User found = null;
        for (User u : users.values()) {
            if ((!empty(fbId) && fbId.equals(u.fbId)) || (!empty(vkId) && vkId.equals(u.vkId))) {
                found = u;
                break;
            }
        }
        if (found == null && !empty(email)) {
            for (User u : users.values()) {
                if (sameEmail(email, u.email)) {
                    found = u;
                    break;
                }
            }
        }
        if (found == null) {
            found = newUser();
            found.name = str(b, "name");
            found.gender = str(b, "gener");
            found.picUrl = str(b, "picUrl");
            JsonElement date = b.get("date");
            if (date != null && !date.isJsonNull()) found.dateOfBirth = date;
            found.email = empty(email) ? null : email;
            found.phone = str(b, "phone");
        }
        if (!empty(fbId)) found.fbId = fbId;
        if (!empty(vkId)) found.vkId = vkId;
        return ok(found.id);
    }

    JsonObject recoveryPassword(String email, String phone) {
        boolean byEmail = !empty(email) && !"noemail".equals(email);
        User u = findByLogin(byEmail ? email : null, "0".equals(phone) ? null : phone);
        if (u == null) return fail("User not found");
        u.password = code() + code();
        outbox.add(new StubBackend.Sent(byEmail ? "email" : "sms", byEmail ? email : phone, u.password, null));
        return ok(null);
    }

    // ---- profile ----

    JsonObject getUserInfo(String me, String target) {
        User u = target == null ? null : users.get(target);
        if (u == null) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("error", "User not found");
            return o;
        }
        return profile(u, me);
    }

    JsonObject updateUser(JsonObject b) {
        User u = users.get(String.valueOf(str(b, "Id")));
        if (u == null) return fail("User not found");
        if (str(b, "Name") != null) u.name = str(b, "Name");
        JsonElement date = b.get("DateOfBirth");
        if (date != null && !date.isJsonNull()) u.dateOfBirth = date;
        if (str(b, "Gener") != null) u.gender = str(b, "Gener");
        if (str(b, "Desc") != null) u.desc = str(b, "Desc");
        if (str(b, "Status") != null) u.status = str(b, "Status");
        if (str(b, "picUrl") != null) u.picUrl = str(b, "picUrl");
        if (str(b, "VisFl") != null) u.visibility = str(b, "VisFl");
        if (!empty(str(b, "pass"))) u.password = str(b, "pass");
        return ok(u.id);
    }

    JsonObject removeAccount(String id) {
        if (id == null || users.remove(id) == null) return fail("User not found");
        links.values().removeIf(l -> l.from.equals(id) || l.to.equals(id));
        blocks.removeIf(k -> k.startsWith(id + ">") || k.endsWith(">" + id));
        histories.removeIf(k -> k.startsWith(id + ">") || k.endsWith(">" + id));
        places.values().removeIf(p -> p.ownerId.equals(id));
        for (Place p : places.values()) p.followers.remove(id);
        alerts.keySet().removeIf(k -> k.startsWith(id + "|"));
        return ok(null);
    }

    JsonObject updateFcmToken(String id, String token) {
        User u = id == null ? null : users.get(id);
        if (u == null) return fail("User not found");
        u.pushToken = empty(token) ? null : token;
        return ok(null);
    }

    JsonArray searchUser(JsonObject b) {
        String me = str(b, "id"), name = str(b, "name"), phone = str(b, "phnum"), email = str(b, "email");
        List<User> found = new ArrayList<>();
        if (!empty(name) || !empty(phone) || !empty(email)) {
            for (User u : users.values()) {
                if (u.id.equals(me)) continue;
                if (!empty(name) && (u.name == null || !u.name.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))) continue;
                if (!empty(phone) && !samePhone(phone, u.phone)) continue;
                if (!empty(email) && !sameEmail(email, u.email)) continue;
                found.add(u);
            }
        }
        return wrap(found, me);
    }

    JsonArray syncContacts(JsonObject b) {
        String me = str(b, "id");
        List<User> found = new ArrayList<>();
        JsonElement contacts = b.get("contacts");
        for (User u : users.values()) {
            if (u.id.equals(me) || contacts == null || !contacts.isJsonArray()) continue;
            boolean match = false;
            for (JsonElement c : contacts.getAsJsonArray()) {
                if (!c.isJsonObject()) continue;
                match |= anyMatch(c.getAsJsonObject().get("phones"), u.phone, true);
                match |= anyMatch(c.getAsJsonObject().get("emails"), u.email, false);
            }
            if (match) found.add(u);
        }
        return wrap(found, me);
    }

    private static boolean anyMatch(JsonElement list, String value, boolean phone) {
        if (list == null || !list.isJsonArray()) return false;
        for (JsonElement e : list.getAsJsonArray()) {
            if (!e.isJsonPrimitive()) continue;
            if (phone ? samePhone(e.getAsString(), value) : sameEmail(e.getAsString(), value)) return true;
        }
        return false;
    }

    private JsonArray wrap(List<User> list, String viewer) {
        list.sort(Comparator.comparing(u -> u.name == null ? "" : u.name));
        JsonArray a = new JsonArray();
        for (User u : list) a.add(profile(u, viewer));
        return a;
    }

    // ---- friends and blocks ----

    JsonArray getFriends(String me) {
        List<User> list = new ArrayList<>();
        for (Link l : links.values()) {
            String other = l.from.equals(me) ? l.to : l.to.equals(me) ? l.from : null;
            if (other != null && users.containsKey(other)) list.add(users.get(other));
        }
        return wrap(list, me);
    }

    JsonObject addFriend(JsonObject b) {
        String me = str(b, "id"), other = str(b, "friendId"), pass = str(b, "pass");
        User target = other == null ? null : users.get(other);
        if (me == null || !users.containsKey(me) || target == null) return fail("User not found");
        if (me.equals(other)) return fail("You cannot add yourself");
        if (blocked(other, me)) return fail("This user has blocked you");
        Link l = link(me, other);
        if (pass != null) {
            if (!pass.equals(target.password)) return fail("Wrong password");
            if (l == null) links.put(key(me, other), l = new Link(me, other));
            l.accepted = true;
            return ok(FRIENDS);
        }
        if (l == null) {
            links.put(key(me, other), new Link(me, other));
            return ok(SENT);
        }
        if (!l.accepted && l.to.equals(me)) l.accepted = true;
        return ok(friendState(me, other));
    }

    JsonObject delFriend(JsonObject b) {
        String me = str(b, "id"), other = str(b, "friendId");
        if (me == null || other == null || links.remove(key(me, other)) == null) return fail("Not in your friends");
        return ok(null);
    }

    JsonObject block(JsonObject b, boolean block) {
        String me = str(b, "id"), other = str(b, "userid");
        if (me == null || other == null || !users.containsKey(me) || !users.containsKey(other)) return fail("User not found");
        if (block) blocks.add(me + ">" + other);
        else blocks.remove(me + ">" + other);
        return ok(null);
    }

    // ---- locations, history, premium ----

    JsonObject sendCoordinates(String id, String lat, String lng, String ts) {
        User u = id == null ? null : users.get(id);
        if (u == null) return fail("User not found");
        double x, y;
        try {
            x = Double.parseDouble(lat);
            y = Double.parseDouble(lng);
        } catch (RuntimeException e) {
            return fail("Bad coordinates");
        }
        long time = System.currentTimeMillis();
        try {
            time = Long.parseLong(ts) * 1000;
        } catch (RuntimeException ignored) {
            // no usable time: the time of arrival
        }
        fixes.add(new StubBackend.Fix(id, x, y, time));
        return ok(null);
    }

    JsonObject getLocationByName(String me, String deviceId, String email, String phone) {
        if (me == null || !users.containsKey(me)) return fail("User not found");
        String e = "noemail".equals(email) || empty(email) ? null : email;
        String p = "0".equals(phone) || empty(phone) ? null : phone;
        if (e == null && p == null) return fail("No e-mail or phone");
        locationRequests.add(new StubBackend.LocationRequest(me, deviceId, e, p));
        return ok(null);
    }

    JsonObject push(String kind, String target, String me) {
        User t = target == null ? null : users.get(target);
        if (t == null || me == null || !users.containsKey(me)) return fail("User not found");
        if (!FRIENDS.equals(friendState(me, target))) return fail("This user is not your friend");
        if (blocked(target, me)) return fail("This user has blocked you");
        if ("live".equals(kind) && !PREMIUM.equals(users.get(me).premium)) return fail("No premium subscription");
        pushes.add(new StubBackend.Push(kind, target, me));
        return ok(null);
    }

    JsonObject checkPremium(String me) {
        User u = me == null ? null : users.get(me);
        if (u == null) return fail("User not found");
        return ok(u.premium);
    }

    JsonObject setPremium(String me, String token, String product, String selected) {
        User u = me == null ? null : users.get(me);
        if (u == null) return fail("User not found");
        if (empty(token) || empty(product)) return fail("No purchase");
        try {
            u.premium = String.valueOf(Integer.parseInt(selected));
        } catch (RuntimeException e) {
            return fail("Unknown subscription");
        }
        u.purchaseToken = token;
        u.purchaseProduct = product;
        return ok(u.premium);
    }

    JsonObject newHistory(JsonObject b) {
        String me = str(b, "id"), target = str(b, "friendId"), receipt = str(b, "receipt");
        User u = me == null ? null : users.get(me);
        if (u == null || target == null || !users.containsKey(target)) return fail("User not found");
        if (empty(receipt)) return fail("No receipt");
        if ("FREE".equals(receipt)) {
            if (u.freeHistoryUsed && !histories.contains(me + ">" + target)) return fail("The free history is used");
            u.freeHistoryUsed = true;
        }
        histories.add(me + ">" + target);
        return ok(null);
    }

    /** "0": buy a subscription; "5": a free history can be started; else the target's fixes. */
    JsonArray getHistory(String target, String me) {
        JsonArray a = new JsonArray();
        User u = target == null ? null : users.get(target);
        User self = me == null ? null : users.get(me);
        if (u == null || self == null) return a;
        if (!target.equals(me)) {
            if (!FRIENDS.equals(friendState(me, target))) return a;
            if (!histories.contains(me + ">" + target) && !PREMIUM.equals(self.premium)) {
                JsonObject marker = new JsonObject();
                marker.addProperty("Name", self.freeHistoryUsed ? "0" : "5");
                a.add(marker);
                return a;
            }
        }
        for (StubBackend.Fix f : fixes) {
            if (!f.userId.equals(target)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("Name", u.name);
            o.addProperty("picUrl", u.picUrl);
            o.addProperty("X", f.lat);
            o.addProperty("Y", f.lng);
            o.addProperty("LastTime", plus4(f.time));
            a.add(o);
        }
        return a;
    }

    JsonObject getAlert(String me, String screen) {
        List<JsonObject> list = alerts.get(me + "|" + screen);
        if (list == null || list.isEmpty()) return ok(null);
        return list.remove(0);
    }

    // ---- messages ----

    JsonObject sendMessage(JsonObject b) {
        String from = str(b, "userIdFrom"), to = str(b, "userIdTo"), body = str(b, "body");
        if (from == null || to == null || !users.containsKey(from) || !users.containsKey(to)) return fail("User not found");
        if (empty(body)) return fail("Empty message");
        if (blocked(to, from)) return fail("This user has blocked you");
        Message m = new Message();
        m.id = String.valueOf(nextMessageId++);
        m.from = from;
        m.to = to;
        m.body = body;
        m.time = System.currentTimeMillis();
        messages.add(m);
        return ok(m.id);
    }

    JsonArray getChatMessages(String me, String other) {
        JsonArray a = new JsonArray();
        for (Message m : messages) {
            boolean between = (m.from.equals(me) && m.to.equals(other)) || (m.from.equals(other) && m.to.equals(me));
            if (!between || m.hiddenFor.contains(me)) continue;
            a.add(message(m));
        }
        return a;
    }

    static JsonObject message(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.add("timestamp", seconds(m.time));
        o.addProperty("body", m.body);
        o.addProperty("readFl", m.read ? "1" : "0");
        o.addProperty("userIdFrom", m.from);
        o.addProperty("userIdTo", m.to);
        return o;
    }

    JsonObject setOldMessage(String id) {
        for (Message m : messages) {
            if (m.id.equals(id)) {
                m.read = true;
                return ok(null);
            }
        }
        return fail("Message not found");
    }

    JsonObject newMessageCount(String me) {
        int n = 0;
        for (Message m : messages) {
            if (m.to.equals(me) && !m.read && !m.hiddenFor.contains(me)) n++;
        }
        return ok(String.valueOf(n));
    }

    JsonArray getUserDialogs(String me) {
        Map<String, Message> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new HashMap<>();
        for (Message m : messages) {
            if (m.hiddenFor.contains(me)) continue;
            String other = m.from.equals(me) ? m.to : m.to.equals(me) ? m.from : null;
            if (other == null) continue;
            last.put(other, m);
            if (m.to.equals(me) && !m.read) unread.merge(other, 1, Integer::sum);
        }
        List<Map.Entry<String, Message>> list = new ArrayList<>(last.entrySet());
        list.sort((x, y) -> Long.compare(Long.parseLong(y.getValue().id), Long.parseLong(x.getValue().id)));
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Message> e : list) {
            User u = users.get(e.getKey());
            JsonObject o = new JsonObject();
            o.addProperty("userid", e.getKey());
            o.addProperty("username", u == null ? "" : u.name);
            o.addProperty("picUrl", u == null ? null : u.picUrl);
            o.addProperty("lastmessage", e.getValue().body);
            o.add("lasttime", seconds(e.getValue().time));
            o.addProperty("newCount", String.valueOf(unread.getOrDefault(e.getKey(), 0)));
            a.add(o);
        }
        return a;
    }

    JsonObject deleteUserDialog(String me, String other) {
        boolean any = false;
        for (Message m : messages) {
            if ((m.from.equals(me) && m.to.equals(other)) || (m.from.equals(other) && m.to.equals(me))) {
                any |= m.hiddenFor.add(me);
            }
        }
        return any ? ok(null) : fail("Conversation not found");
    }

    // ---- places ----

    JsonObject newPlace(JsonObject b) {
        String owner = str(b, "ownerId") != null ? str(b, "ownerId") : str(b, "userid");
        if (owner == null || !users.containsKey(owner)) return fail("User not found");
        if (empty(str(b, "X")) || empty(str(b, "Y"))) return fail("No position");
        Place p = new Place();
        p.id = String.valueOf(nextPlaceId++);
        p.ownerId = owner;
        p.created = System.currentTimeMillis();
        p.publicFlag = "0";
        fillPlace(p, b);
        places.put(p.id, p);
        return ok(p.id);
    }

    JsonObject updatePlace(JsonObject b) {
        Place p = places.get(String.valueOf(str(b, "id")));
        if (p == null) return fail("Place not found");
        fillPlace(p, b);
        return ok(p.id);
    }

    private static void fillPlace(Place p, JsonObject b) {
        if (str(b, "Name") != null) p.name = str(b, "Name");
        if (str(b, "Desc") != null) p.desc = str(b, "Desc");
        if (str(b, "picUrl") != null) p.picUrl = str(b, "picUrl");
        if (str(b, "X") != null) p.x = str(b, "X");
        if (str(b, "Y") != null) p.y = str(b, "Y");
        if (str(b, "dist") != null) p.dist = str(b, "dist");
        if (str(b, "publc") != null) p.publicFlag = str(b, "publc");
    }

    JsonObject follow(String userId, String placeId, boolean follow) {
        Place p = placeId == null ? null : places.get(placeId);
        if (p == null) return fail("Place not found");
        if (userId == null || !users.containsKey(userId)) return fail("User not found");
        if (follow) p.followers.add(userId);
        else p.followers.remove(userId);
        return ok(p.id);
    }

    JsonArray places(String userId, boolean own) {
        JsonArray a = new JsonArray();
        for (Place p : places.values()) {
            if (p.ownerId.equals(userId) && (own || "1".equals(p.publicFlag))) a.add(place(p, p.ownerId));
        }
        return a;
    }

    // ---- uploads ----

    String saveFile(byte[] bytes) {
        String ext = bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? ".jpg"
                : bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' ? ".png" : ".bin";
        String name = "file" + (nextFileId++) + ext;
        files.put(name, bytes);
        return name;
    }
}
