/*
 * Stand-in for the chat server (the app's REST backend, the Retrofit interface ChatApi): an okhttp3
 * MockWebServer on 127.0.0.1 with in-memory state (my user, other users, rooms, blocked users,
 * matching histories, received messages, avatars, properties, Twilio rooms and tokens, SKUs). It keeps
 * every non-GET request the app sends (fields, uploads, headers, status) in `sent`, answers each
 * endpoint from the state, writes dates as yyyy-MM-dd'T'HH:mm:ss.SSSZ and errors as
 * {"message": "..."} (RetrofitManager.ErrorDto). It sends no push.
 */
package chatserver;

import com.google.gson.*;
import java.io.*;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.*;
import okhttp3.*;
import okhttp3.mockwebserver.*;
import okhttp3.mockwebserver.Dispatcher;
import okio.Buffer;

public final class ChatServer extends Dispatcher implements Closeable {
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final Gson GSON = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    private static final long DAY = 86_400_000L;

    /** "METHOD path-regex ChatApi-method-name" lines; the name is the kind of the request's record in `sent`. */
    private static final String[] ROUTES = (""
        + "GET /api/v1/avatars getAvatars\n"
        + "PUT /api/v1/avatars/(?<avatarId>\\d+) updateAvatar\n"
        + "GET /api/v2/country/me getCountry\n"
        + "POST /api/v1/rooms createRoom\n"
        + "GET /api/v2/rooms/count getRoomCount\n"
        + "DELETE /api/v1/rooms leaveRoom\n"
        + "PUT /api/v1/rooms/allow allowRoom\n"
        + "GET /api/v2/rooms getRooms\n"
        + "GET /api/v1/ranchatusers getRanchatUser\n"
        + "DELETE /api/v1/ranchatusers deleteAccount\n"
        + "POST /api/v1/ranchatusers/auth/token authenticateToken\n"
        + "PUT /api/v1/ranchatusers/nickname updateNickname\n"
        + "PUT /api/v1/ranchatusers/use-search setUseSearch\n"
        + "PUT /api/v1/ranchatusers/use-allow-room-accept setAllowRoomAccept\n"
        + "PUT /api/v1/ranchatusers/use-alarm setUseAlarm\n"
        + "PUT /api/v1/ranchatusers/fcm-token updateFcmToken\n"
        + "GET /api/v1/ranchatusers/others searchOtherUsers\n"
        + "POST /api/v1/ranchatusers/block blockUser\n"
        + "GET /api/v1/ranchatusers/blocked getBlockedUsers\n"
        + "DELETE /api/v1/ranchatusers/blocked unblockUser\n"
        + "POST /api/v1/ranchatusers/(?<otherUserId>\\d+)/transfer/point transferPoint\n"
        + "POST /api/v1/ranchatusers/attest verifyAttest\n"
        + "POST /api/v1/bulk-messages sendBulkMessages\n"
        + "POST /api/v3/text-message/send sendTextMessage\n"
        + "POST /api/v3/image-message/send sendImageMessage\n"
        + "POST /api/v2/image-timeout-message/send sendImageTimeoutMessage\n"
        + "POST /api/v3/audio-message/send sendAudioMessage\n"
        + "POST /api/v2/video-message/send sendVideoMessage\n"
        + "POST /api/v1/facetalk-message/send sendFaceTalkMessage\n"
        + "POST /api/v1/voicetalk-message/send sendVoiceTalkMessage\n"
        + "POST /api/v3/typing sendTyping\n"
        + "POST /api/v1/read-message markMessageRead\n"
        + "POST /api/v2/messages sendMessage\n"
        + "GET /api/v1/messages getMessages\n"
        + "DELETE /api/v1/messages deleteMessages\n"
        + "POST /api/v3/report reportUser\n"
        + "POST /api/v1/error reportError\n"
        + "POST /api/v1/feedbacks sendFeedback\n"
        + "POST /api/v3/connect connectChat\n"
        + "POST /api/v2/disconnect disconnect\n"
        + "GET /api/v2/enable-languages getEnabledLanguages\n"
        + "GET /api/v1/twilio/token/(?<roomName>[^/]+) getTwilioToken\n"
        + "POST /api/v1/twilio/rooms createTwilioRoom\n"
        + "GET /api/v1/properties/point getPointProperty\n"
        + "GET /api/v1/properties/version getVersionProperty\n"
        + "GET /api/v1/properties/attest_key getAttestKey\n"
        + "GET /api/v1/properties/twilio getTwilioProperty\n"
        + "GET /api/v1/faqs getFaqs\n"
        + "GET /api/v2/payments/skunames getSkuNames\n"
        + "POST /api/v2/payments/charge chargePurchase\n"
        + "GET /api/v1/payments/subscribe getSubscription\n"
        + "GET /api/v1/payments/subscribe/benefit getSubscribeBenefit\n"
        + "GET /api/v1/matching/histories getMatchingHistories\n"
        + "POST /api/v1/matching/histories/(?<id>\\d+)/ack ackMatchingHistory\n"
        + "GET /avatars/(?<id>\\d+)\\.png avatarImage\n"
        + "GET /uploads/(?<id>\\d+) upload\n").split("\n");
    private static final Pattern GROUP = Pattern.compile("\\(\\?<(\\w+)>");
    private static final Pattern[] PATTERNS = new Pattern[ROUTES.length];
    static {
        for (int i = 0; i < ROUTES.length; i++) PATTERNS[i] = Pattern.compile(ROUTES[i].substring(0, ROUTES[i].lastIndexOf(' ')));
    }

    // --- state types

    public static final class User {
        public final long id;
        public String nickname, gender, countryCode, languageCode, clientType = "ANDROID", fcmToken, authToken;
        public int point;
        public long freeUntilMillis;
        public Long avatarId;
        public Date signedAt = new Date();
        public boolean useAlarm = true, useSearch = true, useAllowRoomAccept = true, premium, needAuth, completeAuth, attested, deleted;

        public User(long id, String nickname, String gender, String countryCode, String languageCode, int point) {
            this.id = id; this.nickname = nickname; this.gender = gender;
            this.countryCode = countryCode; this.languageCode = languageCode; this.point = point;
            fcmToken = "fcm-" + id + "-" + Long.toHexString(id * 2654435761L);
        }

        public long freeSeconds() { return Math.max(0, (freeUntilMillis - System.currentTimeMillis()) / 1000); }

        public void setFreeSeconds(long seconds) { freeUntilMillis = System.currentTimeMillis() + seconds * 1000; }
    }

    /** As in RoomDto: !allow && master = waiting for my acceptance; !allow && !master = I asked. */
    public static final class Room {
        public final long id; public final User other; public boolean master, allow, lastMessageRead = true;
        public final Date created = new Date(); public Date lastMessageAt = created; public String lastMessage, type;
        Room(long id, User other, boolean master, boolean allow) { this.id = id; this.other = other; this.master = master; this.allow = allow; }
    }

    public static final class History {
        public final long id; public final User other; public final Date createdAt; public boolean acked;
        History(long id, User other, Date createdAt) { this.id = id; this.other = other; this.createdAt = createdAt; }
    }

    /** A message another user sent me (GET /api/v1/messages). */
    public static final class Message {
        public final long id; public final User from; public final String content; public final Date createdAt = new Date(); public boolean read;
        Message(long id, User from, String content) { this.id = id; this.from = from; this.content = content; }
    }

    /** type POINT: amount points; TIME: amount minutes of free time; SUBSCRIBE: premium for 30 days. */
    public static final class Sku {
        public final String name, price, type; public final int amount;
        public Sku(String name, String price, int amount, String type) { this.name = name; this.price = price; this.amount = amount; this.type = type; }
    }

    public static final class TwilioRoom {
        public final String name, sid, type; public final List<String> tokens = new CopyOnWriteArrayList<>();
        TwilioRoom(String name, String sid, String type) { this.name = name; this.sid = sid; this.type = type; }
    }

    /** A file part of a multipart upload, served back at `url`. */
    public static final class Upload {
        public final long id; public final String field, fileName, contentType, url; public final byte[] bytes;
        Upload(long id, String field, String fileName, String contentType, String url, byte[] bytes) {
            this.id = id; this.field = field; this.fileName = fileName; this.contentType = contentType; this.url = url; this.bytes = bytes;
        }
        public int size() { return bytes.length; }
    }

    /** A request the app sent: kind = ChatApi method name; fields = path ids, query, form, JSON and text parts. */
    public static final class Sent {
        public final String kind; public final Map<String, String> fields; public final List<Upload> uploads;
        public final Headers headers; public final Date at = new Date(); public volatile int status;
        Sent(String kind, Map<String, String> fields, List<Upload> uploads, Headers headers) {
            this.kind = kind; this.fields = fields; this.uploads = uploads; this.headers = headers;
        }
        public String get(String field) { return fields.get(field); }
        @Override public String toString() { return kind + fields + (uploads.isEmpty() ? "" : " +" + uploads.size() + " file(s)") + " -> " + status; }
    }

    private static final class Reject extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Reject(int code, String message) { super(message); this.code = code; }
    }

    // --- state

    private final MockWebServer server = new MockWebServer();
    public String baseUrl = "http://127.0.0.1/";
    public final User me = new User(1001, "Hana", "MALE", "KR", "ko", 100);
    public final List<User> others = new CopyOnWriteArrayList<>();
    public final List<Room> rooms = new CopyOnWriteArrayList<>();
    public final Set<Long> blocked = Collections.synchronizedSet(new LinkedHashSet<Long>());
    public final List<History> histories = new CopyOnWriteArrayList<>();
    public final List<Message> inbox = new CopyOnWriteArrayList<>();
    /** Avatar id to gender; avatarLink(id) serves a one-pixel PNG, blue (MALE) or pink (FEMALE). */
    public final Map<Long, String> avatars = Collections.synchronizedMap(new LinkedHashMap<Long, String>());
    public final List<Sku> skus = new CopyOnWriteArrayList<>();
    public final Map<String, TwilioRoom> twilioRooms = Collections.synchronizedMap(new LinkedHashMap<String, TwilioRoom>());
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    public final Set<String> orderIds = Collections.synchronizedSet(new LinkedHashSet<String>());

    /** Point property; the twilio property is its two talk prices. */
    public volatile int faceTalkPrice = 30, voiceTalkPrice = 20, bulkMessagePrice = 2, premiumRewardPoint = 300, premiumMediaTalkDiscountRate = 50;
    /** Prices the app states but the point property lacks: a friend message; a gender preference at connect. */
    public volatile int friendMessagePrice = 10, preferGenderPrice = 10;
    /** Version property; a USER-VERSION header below minVersionCode is answered 426. */
    public volatile int versionCode = 1, minVersionCode = 0;
    public volatile String versionName = "1.0.0", versionDescription = "Bug fixes and stability improvements.";
    public volatile String attestKey = UUID.randomUUID().toString().replace("-", "");
    public final List<String> languages = new CopyOnWriteArrayList<>(new String[]{"ko", "en", "ja", "zh", "es", "pt"});
    public final List<String[]> faqs = new CopyOnWriteArrayList<>();
    public volatile String subscription;
    public volatile int subscribeCount;
    public volatile Date subscribeExpiresAt;
    public volatile boolean connected;

    public final List<Sent> sent = new CopyOnWriteArrayList<>();
    /** "METHOD path" of every request, GETs included. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Object[]> failures = new ArrayList<>();
    private long seq = 3000;

    private ChatServer() {
        User mina = seed(2001, "Mina", "FEMALE", "KR", "ko", 4L, 40), kenji = seed(2003, "Kenji", "MALE", "JP", "ja", 1L, 25);
        seed(2002, "Jisoo", "FEMALE", "KR", "ko", 5L, 12);
        User emma = seed(2004, "Emma", "FEMALE", "US", "en", 6L, 60), lucas = seed(2005, "Lucas", "MALE", "BR", "pt", null, 8);
        seed(2006, "Yuna", "FEMALE", "JP", "ja", null, 33).useSearch = false;
        emma.useAllowRoomAccept = false;
        lucas.clientType = "IOS";
        for (long i = 1; i <= 6; i++) avatars.put(i, i <= 3 ? "MALE" : "FEMALE");
        Room r = addRoom(mina.id, false, true);
        r.lastMessage = "안녕하세요! 반가워요 :)"; r.type = "OTHER_TEXT"; r.lastMessageRead = false;
        addRoom(emma.id, true, false);
        blocked.add(lucas.id);
        histories.add(new History(++seq, kenji, new Date(System.currentTimeMillis() - DAY)));
        histories.add(new History(++seq, mina, new Date(System.currentTimeMillis() - DAY / 12)));
        receiveMessage(kenji.id, "Hi from Tokyo! Want to chat?");
        skus.add(new Sku("point_100", "₩1,200", 100, "POINT"));
        skus.add(new Sku("point_500", "₩5,500", 500, "POINT"));
        skus.add(new Sku("point_1000", "₩10,000", 1000, "POINT"));
        skus.add(new Sku("free_time_60", "₩2,500", 60, "TIME"));
        skus.add(new Sku("premium_monthly", "₩9,900", 1, "SUBSCRIBE"));
        faqs.add(new String[]{"How do I get points?", "Buy them in the store, or subscribe to premium for a monthly reward."});
        faqs.add(new String[]{"What does a gender preference cost?", "10 points per match, nothing while you have free time."});
        faqs.add(new String[]{"How do I block someone?", "Choose Block in the chat menu. Unblock them in Blocked users."});
    }

    private User seed(long id, String nick, String gender, String country, String lang, Long avatar, int daysAgo) {
        User u = new User(id, nick, gender, country, lang, 50);
        u.avatarId = avatar;
        u.signedAt = new Date(System.currentTimeMillis() - daysAgo * DAY);
        others.add(u);
        return u;
    }

    // --- for tests and runs

    /** Starts on 127.0.0.1 (a free port) and sets the system property api.base.url to its URL. */
    public static ChatServer start() {
        ChatServer s = new ChatServer();
        s.server.setDispatcher(s);
        try {
            s.server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.baseUrl = "http://127.0.0.1:" + s.server.getPort() + "/";
        System.setProperty("api.base.url", s.baseUrl);
        return s;
    }

    @Override public void close() throws IOException { server.shutdown(); }

    private static ChatServer shared;

    /** The one server of this process, started on first use, so the app's base URL stays valid. */
    public static synchronized ChatServer shared() {
        if (shared == null) shared = start();
        return shared;
    }

    /** The next request to endpoint (a ChatApi method name, or a "METHOD /path" regex) fails with code and message (null: an empty body). */
    public synchronized void failOnce(String endpoint, int code, String message) { failures.add(new Object[]{endpoint, code, message}); }

    public List<Sent> sent(String kind) {
        List<Sent> l = new ArrayList<>();
        for (Sent s : sent) if (s.kind.equals(kind)) l.add(s);
        return l;
    }

    public Sent last(String kind) {
        List<Sent> l = sent(kind);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    public User user(long id) {
        if (id == me.id) return me;
        for (User u : others) if (u.id == id) return u;
        return null;
    }

    public Room room(long id) {
        for (Room r : rooms) if (r.id == id) return r;
        return null;
    }

    public synchronized Room addRoom(long otherUserId, boolean master, boolean allow) {
        Room r = new Room(++seq, need(otherUserId), master, allow);
        rooms.add(r);
        return r;
    }

    /** A match with another user (what a CONNECT push names); returns the matching history id. */
    public synchronized long addMatchingHistory(long otherUserId) {
        History h = new History(++seq, need(otherUserId), new Date());
        histories.add(h);
        return h.id;
    }

    /** Another user sends me a message (listed by GET /api/v1/messages). */
    public synchronized Message receiveMessage(long fromUserId, String content) {
        Message m = new Message(++seq, need(fromUserId), content);
        inbox.add(m);
        return m;
    }

    public String avatarLink(Long avatarId) { return avatarId == null ? null : baseUrl + "avatars/" + avatarId + ".png"; }

    // --- dispatch

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String key = request.getMethod() + " " + url.encodedPath(), name = null;
        requests.add(key);
        Matcher route = null;
        for (int i = 0; i < PATTERNS.length && name == null; i++)
            if ((route = PATTERNS[i].matcher(key)).matches()) name = ROUTES[i].substring(ROUTES[i].lastIndexOf(' ') + 1);
        Map<String, String> in = new LinkedHashMap<>();
        List<Upload> files = new ArrayList<>();
        Sent record = null;
        MockResponse response;
        try {
            for (Matcher g = GROUP.matcher(name == null ? "" : route.pattern().pattern()); g.find(); )
                in.put(g.group(1), HttpUrl.get("http://x/" + route.group(g.group(1))).pathSegments().get(0));
            readInput(request, url, in, files);
            if (!"GET".equals(request.getMethod())) sent.add(record = new Sent(name == null ? key : name, in, files, request.getHeaders()));
            for (Iterator<Object[]> it = failures.iterator(); it.hasNext(); ) {
                Object[] f = it.next();
                if (f[0].equals(name) || key.matches((String) f[0])) {
                    it.remove();
                    throw new Reject((Integer) f[1], (String) f[2]);
                }
            }
            if (name == null) throw new Reject(404, "No such endpoint: " + key);
            if (key.contains(" /api/")) {
                if (me.deleted) throw new Reject(401, "This account was deleted.");
                String version = request.getHeader("USER-VERSION");
                if (minVersionCode > 0 && (version == null || !version.matches("\\d+") || Integer.parseInt(version) < minVersionCode))
                    throw new Reject(426, "Please update the app to version " + versionName + ".");
            }
            Object out = handle(name, new Input(in, files));
            response = out instanceof MockResponse ? (MockResponse) out : out == null ? new MockResponse() : json(200, out);
        } catch (Reject e) {
            response = e.getMessage() == null ? new MockResponse().setResponseCode(e.code) : json(e.code, m("message", e.getMessage()));
        } catch (Exception e) {
            response = json(500, m("message", "Server error: " + e));
        }
        if (record != null) record.status = Integer.parseInt(response.getStatus().split(" ")[1]);
        return response;
    }

    private void readInput(RecordedRequest request, HttpUrl url, Map<String, String> in, List<Upload> files) throws IOException {
        for (String n : url.queryParameterNames()) in.put(n, url.queryParameter(n));
        byte[] raw = request.getBody().readByteArray();
        String ct = request.getHeader("Content-Type");
        MediaType type = ct == null ? null : MediaType.parse(ct);
        if (type == null || raw.length == 0) return;
        String text = new String(raw, StandardCharsets.UTF_8);
        if (type.subtype().equals("x-www-form-urlencoded")) {
            HttpUrl form = HttpUrl.get("http://form/?" + text);
            for (String n : form.queryParameterNames()) in.put(n, form.queryParameter(n));
        } else if (type.subtype().equals("json")) {
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject()) throw new Reject(400, "A JSON object was expected.");
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                JsonElement v = x.getValue();
                in.put(x.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else if (type.subtype().equals("form-data")) {
            MultipartReader reader = new MultipartReader(new Buffer().write(raw), type.parameter("boundary"));
            for (MultipartReader.Part p; (p = reader.nextPart()) != null; ) {
                String cd = String.valueOf(p.headers().get("Content-Disposition"));
                String field = find("(?:^|;)\\s*name=\"([^\"]*)\"", cd), fileName = find("filename=\"([^\"]*)\"", cd);
                byte[] bytes = p.body().readByteArray();
                if (fileName == null) {
                    in.put(field, new String(bytes, StandardCharsets.UTF_8).replaceAll("^\"(.*)\"$", "$1"));
                } else {
                    long id = ++seq;
                    Upload u = new Upload(id, field, fileName, p.headers().get("Content-Type"), baseUrl + "uploads/" + id, bytes);
                    files.add(u);
                    uploads.add(u);
                }
            }
        }
    }

    private Object handle(String name, Input q) {
        switch (name) {
            // --- my user
            case "getRanchatUser": {
                boolean unread = false;
                for (Message x : inbox) unread |= !x.read;
                return m("ranchatUserId", me.id, "point", me.point, "gender", me.gender, "freeUntilSeconds", me.freeSeconds(),
                    "nickname", me.nickname, "countryCode", me.countryCode, "languageCode", me.languageCode, "unReadMessage", unread,
                    "useAlarm", me.useAlarm, "useSearch", me.useSearch, "useAllowRoomAccept", me.useAllowRoomAccept, "premium", me.premium,
                    "avatarLink", avatarLink(me.avatarId), "needAuth", me.needAuth, "completeAuth", me.completeAuth);
            }
            case "getCountry": return m("countryCode", me.countryCode, "languageCode", me.languageCode);
            case "deleteAccount": me.deleted = true; rooms.clear(); return null;
            case "authenticateToken": me.authToken = q.need("token"); me.completeAuth = true; return null;
            case "updateNickname": {
                String nick = q.need("nickname").trim();
                if (nick.length() > 20) throw new Reject(400, "A nickname has at most 20 characters.");
                for (User u : others) if (u.nickname.equalsIgnoreCase(nick)) throw new Reject(400, "The nickname " + nick + " is already in use.");
                me.nickname = nick;
                return null;
            }
            case "setUseSearch": me.useSearch = q.bool("use"); return null;
            case "setAllowRoomAccept": me.useAllowRoomAccept = q.bool("use"); return null;
            case "setUseAlarm": me.useAlarm = q.bool("use"); return null;
            case "updateFcmToken": me.fcmToken = q.need("fcmToken"); return null;
            case "getAvatars":
                return map(new ArrayList<>(avatars.entrySet()), a -> m("id", a.getKey(), "link", avatarLink(a.getKey()), "gender", a.getValue()));
            case "updateAvatar": {
                long id = q.lng("avatarId");
                if (!avatars.containsKey(id)) throw new Reject(400, "No such avatar: " + id);
                me.avatarId = id;
                return null;
            }
            case "avatarImage": {
                String gender = avatars.get(q.lng("id"));
                if (gender == null) throw new Reject(404, "No such avatar.");
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(Base64.getDecoder().decode(gender.equals("FEMALE")
                    ? "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mP4kDQJAAQqAeW1lGhkAAAAAElFTkSuQmCC"
                    : "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mPwP/wdAANuAgrrSB+yAAAAAElFTkSuQmCC")));
            }
            case "upload": {
                for (Upload u : uploads)
                    if (u.id == q.lng("id")) return new MockResponse().setHeader("Content-Type", u.contentType == null ? "application/octet-stream" : u.contentType).setBody(new Buffer().write(u.bytes));
                throw new Reject(404, "No such upload.");
            }
            case "transferPoint": {
                User u = other(q.lng("otherUserId"));
                int amount = (int) q.lng("amount");
                if (amount <= 0) throw new Reject(400, "The amount must be positive.");
                charge(amount);
                u.point += amount;
                return null;
            }
            case "verifyAttest": q.need("nonce"); q.need("jws"); me.attested = true; return null;
            // --- other users
            case "searchOtherUsers": {
                String query = q.opt("query") == null ? "" : q.opt("query").trim().toLowerCase(Locale.ROOT);
                List<User> found = new ArrayList<>();
                for (User u : others) if (u.useSearch && !blocked.contains(u.id) && u.nickname.toLowerCase(Locale.ROOT).contains(query)) found.add(u);
                return map(found, this::otherDto);
            }
            case "blockUser": {
                User u = other(q.lng("otherUserId"));
                blocked.add(u.id);
                rooms.removeIf(r -> r.other == u);
                return null;
            }
            case "getBlockedUsers": return map(new ArrayList<>(blocked), id -> otherDto(user(id)));
            case "unblockUser":
                if (!blocked.remove(q.lng("userId"))) throw new Reject(400, "User " + q.opt("userId") + " is not blocked.");
                return null;
            // --- rooms
            case "getRooms": return map(rooms, r -> m("roomId", r.id, "userId", r.other.id, "gender", r.other.gender,
                "nickname", r.other.nickname, "otherFcmToken", r.other.fcmToken, "otherClientType", r.other.clientType, "master", r.master,
                "allow", r.allow, "created", r.created, "lastMessage", r.lastMessage, "lastMessageRead", r.lastMessageRead,
                "lastMessageReceivedAt", r.lastMessageAt, "type", r.type, "avatarLink", avatarLink(r.other.avatarId)));
            case "getRoomCount": return m("roomCount", rooms.size());
            case "createRoom": {
                User u = other(q.lng("otherUserId"));
                for (Room r : rooms) if (r.other == u) throw new Reject(400, "You already have a room with " + u.nickname + ".");
                return (int) addRoom(u.id, false, u.useAllowRoomAccept).id;
            }
            case "leaveRoom": rooms.remove(needRoom(q.lng("roomId"))); return null;
            case "allowRoom": needRoom(q.lng("roomId")).allow = true; return null;
            // --- chatting
            case "connectChat": {
                if (me.needAuth && !me.completeAuth) throw new Reject(400, "Please verify your phone number first.");
                String gender = gender(q.need("gender")), prefer = gender(q.need("preferGender"));
                if (!"UNKNOWN".equals(prefer) && me.freeSeconds() == 0) charge(preferGenderPrice);
                if (!"UNKNOWN".equals(gender)) me.gender = gender;
                connected = true;
                return null;
            }
            case "disconnect": connected = false; return null;
            case "getEnabledLanguages": return new ArrayList<>(languages);
            case "sendTextMessage": touch(sendable(q.roomId()), "ME_TEXT", q.need("message")); return null;
            case "sendTyping": q.need("message"); return null;
            case "markMessageRead":
                if (q.roomId() != null) needRoom(q.roomId()).lastMessageRead = true;
                return null;
            case "sendImageMessage": case "sendImageTimeoutMessage": case "sendAudioMessage": case "sendVideoMessage": {
                if (q.files.isEmpty()) throw new Reject(400, "No file was uploaded.");
                String type = name.substring(4, name.length() - 7).replace("Timeout", "_Time_Out").toUpperCase(Locale.ROOT);
                touch(sendable(q.roomId()), "ME_" + type, q.files.get(0).url);
                return null;
            }
            case "sendFaceTalkMessage": case "sendVoiceTalkMessage": {
                boolean face = name.equals("sendFaceTalkMessage");
                String roomName = q.need("twilioRoomName");
                if (!twilioRooms.containsKey(roomName)) throw new Reject(400, "No such call room: " + roomName);
                Room room = sendable(q.roomId());
                int price = face ? faceTalkPrice : voiceTalkPrice;
                charge(me.premium ? price * (100 - premiumMediaTalkDiscountRate) / 100 : price);
                touch(room, face ? "ME_FACE_TALK" : "ME_VOICE_TALK", roomName);
                return null;
            }
            // --- messages to other users
            case "sendMessage": other(q.lng("otherUserId")); q.need("content"); charge(friendMessagePrice); return null;
            case "sendBulkMessages": {
                String gender = gender(q.need("gender"));
                boolean sameCountry = q.bool("equalCountry");
                long count = q.lng("count");
                q.need("message");
                List<String> names = new ArrayList<>();
                for (User u : others)
                    if (names.size() < count && u.gender.equals(gender) && !blocked.contains(u.id) && (!sameCountry || u.countryCode.equals(me.countryCode)))
                        names.add(u.nickname);
                charge(names.size() * bulkMessagePrice);
                return names;
            }
            case "getMessages": {
                List<Object> l = messages();
                for (Message x : inbox) x.read = true;
                return l;
            }
            case "deleteMessages": {
                long id = q.lng("messageId");
                if (!inbox.removeIf(x -> x.id == id)) throw new Reject(400, "No such message: " + id);
                return messages();
            }
            case "reportUser": other(q.lng("otherUserId")); q.need("reasonType"); return null;
            case "reportError": return null;
            case "sendFeedback": q.need("feedback"); return null;
            // --- Twilio
            case "createTwilioRoom": {
                String type = q.need("type"), id = UUID.randomUUID().toString().replace("-", "");
                if (!type.equals("FACETALK") && !type.equals("VOICETALK")) throw new Reject(400, "Unknown room type: " + type);
                TwilioRoom t = new TwilioRoom(type.toLowerCase(Locale.ROOT) + "-" + me.id + "-" + id.substring(0, 8), "RM" + id, type);
                twilioRooms.put(t.name, t);
                return m("name", t.name, "sid", t.sid);
            }
            case "getTwilioToken": {
                TwilioRoom t = twilioRooms.get(q.need("roomName"));
                if (t == null) throw new Reject(400, "No such call room: " + q.opt("roomName"));
                t.tokens.add("tw." + me.id + "." + t.sid + "." + (t.tokens.size() + 1));
                return m("token", t.tokens.get(t.tokens.size() - 1));
            }
            // --- properties
            case "getPointProperty": return m("faceTalkPrice", faceTalkPrice, "voiceTalkPrice", voiceTalkPrice, "bulkMessagePrice", bulkMessagePrice,
                "premiumRewardPoint", premiumRewardPoint, "premiumMediaTalkDiscountRate", premiumMediaTalkDiscountRate);
            case "getTwilioProperty": return m("faceTalkPrice", faceTalkPrice, "voiceTalkPrice", voiceTalkPrice);
            case "getVersionProperty": return m("versionCode", versionCode, "versionName", versionName, "description", versionDescription);
            case "getAttestKey": return m("key", attestKey);
            case "getFaqs": return map(faqs, f -> m("title", f[0], "content", f[1]));
            // --- payments
            case "getSkuNames": return map(skus, s -> m("skuName", s.name, "price", s.price, "amount", s.amount, "type", s.type));
            case "chargePurchase": {
                Sku sku = null;
                for (Sku s : skus) if (s.name.equals(q.need("sku"))) sku = s;
                if (sku == null) throw new Reject(400, "Unknown product: " + q.opt("sku"));
                if ("2".equals(q.opt("purchaseState"))) throw new Reject(400, "The purchase is still pending.");
                if (!orderIds.add(q.need("orderId"))) throw new Reject(400, "This order was already charged.");
                if (sku.type.equals("POINT")) me.point += sku.amount;
                else if (sku.type.equals("TIME")) me.freeUntilMillis = Math.max(me.freeUntilMillis, System.currentTimeMillis()) + sku.amount * 60_000L;
                else {
                    me.premium = true;
                    subscription = sku.name;
                    subscribeCount++;
                    subscribeExpiresAt = new Date(System.currentTimeMillis() + 30 * DAY);
                    me.point += premiumRewardPoint + extraPoint();
                }
                return null;
            }
            case "getSubscription":
                if (subscription == null || !me.premium) throw new Reject(404, "No subscription.");
                return m("productId", subscription);
            case "getSubscribeBenefit": return m("basicPoint", premiumRewardPoint, "extraPoint", extraPoint(),
                "benefitDescription", premiumRewardPoint + " points every month and " + premiumMediaTalkDiscountRate + "% off face and voice talks",
                "continuousCount", subscribeCount, "state", me.premium ? "ACTIVE" : subscribeCount > 0 ? "EXPIRED" : "NONE", "expiredAt", subscribeExpiresAt);
            // --- matching histories
            case "getMatchingHistories": return map(histories, h -> m("userId", h.other.id, "nickname", h.other.nickname,
                "gender", h.other.gender, "createdAt", h.createdAt, "avatarLink", avatarLink(h.other.avatarId)));
            case "ackMatchingHistory":
                for (History h : histories) if (h.id == q.lng("id")) { h.acked = true; return null; }
                throw new Reject(400, "No such matching history: " + q.opt("id"));
            default: throw new Reject(404, "Not served: " + name);
        }
    }

    // --- helpers

    /** Extra points for a continued subscription: 10 a month after the first, at most 50. */
    private int extraPoint() { return Math.min(Math.max(subscribeCount - 1, 0) * 10, 50); }

    private void charge(int price) {
        if (me.point < price) throw new Reject(400, "Not enough points: " + price + " needed, " + me.point + " left.");
        me.point -= price;
    }

    private User need(long id) {
        User u = user(id);
        if (u == null) throw new Reject(400, "No such user: " + id);
        return u;
    }

    /** Another user I may act on: exists, is not me, is not blocked. */
    private User other(long id) {
        User u = need(id);
        if (u == me) throw new Reject(400, "That is you.");
        if (blocked.contains(id)) throw new Reject(400, u.nickname + " is blocked.");
        return u;
    }

    private Room needRoom(long id) {
        Room r = room(id);
        if (r == null) throw new Reject(400, "No such room: " + id);
        return r;
    }

    /** The room a message goes to: null (no roomId) for the random-chat partner, else an accepted room. */
    private Room sendable(Long roomId) {
        Room r = roomId == null ? null : needRoom(roomId);
        if (r != null && !r.allow) throw new Reject(400, "The room is not accepted yet.");
        return r;
    }

    /** A message I sent becomes its room's last message. */
    private static void touch(Room r, String type, String text) {
        if (r != null) { r.lastMessage = text; r.type = type; r.lastMessageAt = new Date(); r.lastMessageRead = true; }
    }

    private static String gender(String g) {
        if (!g.matches("MALE|FEMALE|UNKNOWN")) throw new Reject(400, "Unknown gender: " + g);
        return g;
    }

    private Map<String, Object> otherDto(User u) {
        return m("ranchatUserId", u.id, "gender", u.gender, "nickname", u.nickname, "countryCode", u.countryCode,
            "signedAt", u.signedAt, "avatarLink", avatarLink(u.avatarId));
    }

    private List<Object> messages() {
        return map(inbox, x -> m("messageId", x.id, "userId", x.from.id, "gender", x.from.gender, "nickname", x.from.nickname,
            "content", x.content, "createdAt", x.createdAt, "avatarLink", avatarLink(x.from.avatarId)));
    }

    private static <T> List<Object> map(List<T> items, Function<T, Object> f) {
        List<Object> l = new ArrayList<>();
        for (T t : items) l.add(f.apply(t));
        return l;
    }

    /** A JSON object; null values are left out. */
    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(body));
    }

    private static String find(String regex, String s) {
        Matcher x = Pattern.compile(regex).matcher(s);
        return x.find() ? x.group(1) : null;
    }

    /** A request's fields and files; a missing or malformed field is a 400. */
    private static final class Input {
        final Map<String, String> f; final List<Upload> files;
        Input(Map<String, String> f, List<Upload> files) { this.f = f; this.files = files; }

        String opt(String k) { return f.get(k); }

        String need(String k) {
            String v = f.get(k);
            if (v == null || v.trim().isEmpty()) throw new Reject(400, k + " is required.");
            return v;
        }

        long lng(String k) {
            try {
                return new java.math.BigDecimal(need(k)).longValueExact();
            } catch (ArithmeticException | NumberFormatException e) {
                throw new Reject(400, k + " must be a whole number.");
            }
        }

        Long roomId() { return opt("roomId") == null || opt("roomId").isEmpty() ? null : lng("roomId"); }

        boolean bool(String k) {
            if (!need(k).matches("true|false")) throw new Reject(400, k + " must be true or false.");
            return Boolean.parseBoolean(f.get(k));
        }
    }
}
