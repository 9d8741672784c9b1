// Stands in for the messenger server (its state and endpoints): users, messages, uploaded files, photos and pending
// socket events, kept in memory (files in a temporary folder); every reply is computed from them.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    // Socket event types
    static final int MESSAGE = 1, DELIVERED = 2, READ = 3, NEWUSER = 4;
    // Message kinds are the app's outgoing MESSAGE_TYPE codes
    private static final int TEXT = 1, IMAGE = 2, AUDIO = 4;
    // A microtime is accepted for 300 s after it was issued
    private static final long FRESH_US = 300_000_000L;

    private static final Pattern AUTH = Pattern.compile("/users/auth/(\\d{1,18})");
    private static final Pattern SEND = Pattern.compile("/messages/send/(text|image|audio)");
    private static final Pattern GET = Pattern.compile("/messages/get/(text|image|audio)/(\\d{1,18})");
    private static final Pattern DOWNLOAD = Pattern.compile("/messages/get/(image|audio)/(\\d{1,18})/(preview|file)");
    private static final Pattern ACK = Pattern.compile("/notifications/(delivered|read)/set/read/(\\d{1,18})");
    private static final Pattern PHOTO = Pattern.compile("/profiles/image/(\\d{1,18})/preview");

    /** One request: its text fields, file parts and the string the client's hash covers. */
    static final class Request {
        final String path;
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final StringBuilder signed = new StringBuilder();
        // >= 0: the request comes from the tests' StubServer.call as this user, without signature
        long asUser = -1;

        Request(String path) {
            this.path = path;
        }
    }

    static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static final class User {
        long uid;
        String phone, publicKey, authKey, code;
        boolean activated;
        String name = "", status = "", photoSha1 = "";
        long photoId;
        Set<String> lastPhones = Collections.emptySet();
    }

    private static final class Message {
        long id, sender, recipient;
        int kind;
        String text = "", keyHex = "", ivHex = "", fileSha1 = "", previewSha1 = "", previewKeyHex = "", previewIvHex = "";
        Path file, preview;
        boolean delivered, read;
    }

    private static final class Event {
        final int type, resourceType;
        final long resourceId;

        Event(int type, int resourceType, long resourceId) {
            this.type = type;
            this.resourceType = resourceType;
            this.resourceId = resourceId;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Path dir;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Message> messages = new HashMap<>();
    private final Map<Long, Path> photos = new HashMap<>();
    private final Map<Long, List<Event>> events = new HashMap<>();
    private final Map<Long, StubServer.Conn> live = new HashMap<>();
    private final Set<String> issued = new HashSet<>();
    private long lastMicro, nextUser = 1, nextMessage = 1, nextPhoto = 1;

    Store() throws IOException {
        dir = Files.createTempDirectory("stubserver");
    }

    synchronized Reply handle(Request q) throws IOException {
        Matcher m;
        if (q.path.equals("/open/microtime"))
            return microtime();
        if (q.path.equals("/users/create"))
            return create(q);
        boolean raw = q.path.endsWith("/preview") || q.path.endsWith("/file");
        User u = q.asUser >= 0 ? users.get(q.asUser) : signer(q);
        if (u == null)
            return raw ? status(403) : error(101, 401, "Authentication failed");
        if (!u.activated && !q.path.startsWith("/users/auth/"))
            return raw ? status(403) : error(105, 403, "User is not activated");
        if ((m = AUTH.matcher(q.path)).matches())
            return activate(u, Long.parseLong(m.group(1)), q);
        if (q.path.equals("/sync"))
            return sync(u, q);
        if ((m = SEND.matcher(q.path)).matches())
            return send(u, kind(m.group(1)), q);
        if ((m = GET.matcher(q.path)).matches())
            return get(u, kind(m.group(1)), Long.parseLong(m.group(2)));
        if ((m = DOWNLOAD.matcher(q.path)).matches())
            return download(u, kind(m.group(1)), Long.parseLong(m.group(2)), m.group(3).equals("preview"));
        if (q.path.equals("/notifications/notify/read"))
            return notifyRead(u, q);
        if ((m = ACK.matcher(q.path)).matches())
            return acknowledge(u, m.group(1).equals("delivered") ? DELIVERED : READ, Long.parseLong(m.group(2)), q);
        if (q.path.equals("/profiles/update"))
            return profile(u, q);
        if ((m = PHOTO.matcher(q.path)).matches())
            return file(photos.get(Long.parseLong(m.group(1))));
        return status(404);
    }

    synchronized String activationCode(String phone) {
        User u = byPhone(globalPhone(phone));
        return u == null ? null : u.code;
    }

    /** Socket auth line: registers the connection and pushes the pending events; -1 when refused. */
    synchronized long connect(String line, StubServer.Conn c) {
        User u;
        String microtime;
        try {
            JsonObject o = JsonParser.parseString(line).getAsJsonObject();
            if (!"auth".equals(o.get("type").getAsString()))
                return -1;
            u = users.get(o.get("uid").getAsLong());
            microtime = o.get("microtime").getAsString();
            if (u == null || !fresh(microtime) || !Crypto.h(u.authKey + microtime).equals(o.get("hmac").getAsString()))
                return -1;
        } catch (RuntimeException e) {
            return -1;
        }
        StubServer.Conn old = live.put(u.uid, c);
        if (old != null)
            old.close();
        for (Event e : new ArrayList<>(events.getOrDefault(u.uid, Collections.emptyList()))) {
            if (live.get(u.uid) != c)
                break;
            deliver(u, c, e);
        }
        return u.uid;
    }

    synchronized void disconnect(long uid, StubServer.Conn c) {
        if (live.get(uid) == c)
            live.remove(uid);
    }

    synchronized void close() {
        for (StubServer.Conn c : live.values())
            c.close();
        live.clear();
    }

    // The server's time
    private Reply microtime() {
        String m = Long.toString(micro());
        for (Iterator<String> i = issued.iterator(); i.hasNext(); )
            if (!fresh(i.next()))
                i.remove();
        issued.add(m);
        return reply(null, m, item("microtime", m));
    }

    // The registration: unsigned; the auth key goes back encrypted for the public key just received
    private Reply create(Request q) {
        String phone = globalPhone(field(q, "code") + field(q, "phone"));
        String publicKey = q.fields.get("public_key");
        if (phone.isEmpty() || publicKey == null)
            return error(100, 400, "code, phone and public_key are required");
        String authKey = Crypto.randomHex(32);
        String[] enc;
        try {
            enc = Crypto.encrypt(authKey, publicKey);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return error(100, 400, "Bad public key");
        }
        User u = byPhone(phone);
        if (u == null) {
            u = new User();
            u.uid = nextUser++;
            u.phone = phone;
            users.put(u.uid, u);
        }
        u.publicKey = publicKey;
        u.authKey = authKey;
        u.code = String.format("%07d", Crypto.randomInt(10_000_000));
        u.activated = false;
        System.out.println("StubServer: activation code for " + phone + ": " + u.code);
        return reply(null, null, item("uid", u.uid, "public_key", publicKey, "authkey", enc[0], "key_hex", enc[1], "iv_hex", enc[2]));
    }

    // The activation
    private Reply activate(User u, long uid, Request q) {
        if (uid != u.uid)
            return error(104, 403, "Forbidden");
        if (!u.code.equals(q.fields.get("code")))
            return error(102, 400, "Wrong activation code");
        if (!u.activated) {
            u.activated = true;
            for (User o : new ArrayList<>(users.values()))
                if (o != u && o.activated)
                    queue(o.uid, NEWUSER, 0, 0);
        }
        return reply(u.authKey, null, item("uid", (int) u.uid, "auth", 1));
    }

    // The contact sync: the registered users among the phones, each with the caller's string, then the caller itself
    private Reply sync(User u, Request q) {
        List<Map<String, Object>> items = new ArrayList<>();
        Set<String> phones = new HashSet<>();
        Set<Long> seen = new HashSet<>();
        String own = u.phone;
        for (String given : field(q, "phones").split(",")) {
            String phone = globalPhone(given);
            if (phone.isEmpty())
                continue;
            phones.add(phone);
            User o = byPhone(phone);
            if (o == u)
                own = given;
            else if (o != null && o.activated && seen.add(o.uid))
                items.add(syncItem(o, given));
        }
        u.lastPhones = phones;
        items.add(syncItem(u, own));
        return reply(u.authKey, null, items);
    }

    // Sending a text, an image or an audio message
    private Reply send(User u, int kind, Request q) throws IOException {
        if (parseLong(q.fields.get("sender")) != u.uid)
            return error(104, 403, "Sender is not the signed user");
        User to = users.get(parseLong(q.fields.get("recipient")));
        if (to == null)
            return error(103, 404, "Unknown recipient");
        Message m = new Message();
        m.kind = kind;
        m.sender = u.uid;
        m.recipient = to.uid;
        m.keyHex = field(q, "key_hex");
        m.ivHex = field(q, "iv_hex");
        byte[] file = null, preview = null;
        if (kind == TEXT) {
            m.text = field(q, "text");
        } else if (kind == IMAGE) {
            file = q.files.get("image");
            preview = q.files.get("preview");
            m.fileSha1 = field(q, "imagesha1");
            m.previewSha1 = field(q, "previewsha1");
            m.previewKeyHex = field(q, "key_hex_preview");
            m.previewIvHex = field(q, "iv_hex_preview");
            if (file == null || preview == null || !Crypto.sha1(file).equals(m.fileSha1)
                    || !Crypto.sha1(preview).equals(m.previewSha1))
                return error(100, 400, "Image files missing or SHA-1 mismatch");
        } else {
            file = q.files.get("file");
            m.fileSha1 = field(q, "filesha1");
            if (file == null || !Crypto.sha1(file).equals(m.fileSha1))
                return error(100, 400, "Audio file missing or SHA-1 mismatch");
        }
        m.id = nextMessage++;
        if (file != null)
            m.file = Files.write(dir.resolve("message" + m.id + ".file"), file);
        if (preview != null)
            m.preview = Files.write(dir.resolve("message" + m.id + ".preview"), preview);
        messages.put(m.id, m);
        queue(to.uid, MESSAGE, kind, m.id);
        return reply(u.authKey, null, item("message_id", m.id));
    }

    // Fetching a message: the recipient's first fetch delivers it
    private Reply get(User u, int kind, long id) {
        Message m = messages.get(id);
        if (m == null || m.kind != kind || (m.recipient != u.uid && m.sender != u.uid))
            return error(103, 404, "Message not found");
        if (m.recipient == u.uid) {
            remove(u.uid, MESSAGE, kind, id);
            if (!m.delivered) {
                m.delivered = true;
                queue(m.sender, DELIVERED, kind, id);
            }
        }
        if (kind == TEXT)
            return reply(u.authKey, null, item("text", m.text, "key_hex", m.keyHex, "iv_hex", m.ivHex, "sender", m.sender));
        if (kind == IMAGE)
            return reply(u.authKey, null, item("filesha1", m.fileSha1, "key_hex", m.keyHex, "iv_hex", m.ivHex,
                    "previewsha1", m.previewSha1, "preview_key_hex", m.previewKeyHex, "preview_iv_hex", m.previewIvHex,
                    "sender", m.sender));
        return reply(u.authKey, null, item("filesha1", m.fileSha1, "key_hex", m.keyHex, "iv_hex", m.ivHex, "sender", m.sender));
    }

    // Downloading a message's file or preview
    private Reply download(User u, int kind, long id, boolean preview) throws IOException {
        Message m = messages.get(id);
        if (m == null || m.kind != kind || (m.recipient != u.uid && m.sender != u.uid))
            return status(404);
        return file(preview ? m.preview : m.file);
    }

    // The read notice: the stored kind is used whatever "types" says
    private Reply notifyRead(User u, Request q) {
        int count = 0;
        for (String id : field(q, "ids").split(",")) {
            Message m = messages.get(parseLong(id.trim()));
            if (m != null && m.recipient == u.uid && !m.read) {
                m.read = true;
                count++;
                queue(m.sender, READ, m.kind, m.id);
            }
        }
        return reply(u.authKey, null, item("count", count));
    }

    // Acknowledging a socket event
    private Reply acknowledge(User u, int type, long id, Request q) {
        String resourceType = q.fields.get("resource_type");
        remove(u.uid, type, resourceType == null ? -1 : (int) parseLong(resourceType), id);
        return reply(u.authKey, null, item("resource_id", id));
    }

    // The profile update: no image part means no photo; users who have this phone in their contacts get NEWUSER
    private Reply profile(User u, Request q) throws IOException {
        byte[] image = q.files.get("image");
        if (image != null) {
            String sha1 = Crypto.sha1(image);
            if (q.fields.containsKey("sha1") && !sha1.equals(q.fields.get("sha1")))
                return error(100, 400, "Photo SHA-1 mismatch");
            u.photoId = nextPhoto++;
            u.photoSha1 = sha1;
            photos.put(u.photoId, Files.write(dir.resolve("photo" + u.photoId + ".jpg"), image));
        } else {
            u.photoId = 0;
            u.photoSha1 = "";
        }
        u.name = field(q, "name");
        u.status = field(q, "status");
        for (User o : new ArrayList<>(users.values()))
            if (o != u && o.activated && o.lastPhones.contains(u.phone))
                queue(o.uid, NEWUSER, 0, 0);
        return reply(u.authKey, null, item("uid", u.uid, "photo_id", u.photoId, "photosha1", u.photoSha1));
    }

    /** A signed request: issued, fresh microtime, hmac = H(authkey + microtime), hash = H(sig + authkey + microtime). */
    private User signer(Request q) {
        User u = users.get(parseLong(q.fields.get("uid")));
        String microtime = q.fields.get("microtime");
        if (u == null || microtime == null || !issued.contains(microtime) || !fresh(microtime))
            return null;
        if (!Crypto.h(u.authKey + microtime).equals(q.fields.get("hmac")))
            return null;
        if (!Crypto.h(q.signed + u.authKey + microtime).equals(q.fields.get("hash")))
            return null;
        return u;
    }

    private void queue(long uid, int type, int resourceType, long resourceId) {
        Event e = new Event(type, resourceType, resourceId);
        events.computeIfAbsent(uid, k -> new ArrayList<>()).add(e);
        StubServer.Conn c = live.get(uid);
        if (c != null)
            deliver(users.get(uid), c, e);
    }

    // NEWUSER counts as acknowledged once sent; the others stay until the client acknowledges them
    private void deliver(User u, StubServer.Conn c, Event e) {
        String microtime = Long.toString(micro());
        Map<String, Object> line = item("type", e.type, "resource_type", e.resourceType, "resource_id", e.resourceId);
        String signature = Crypto.h(signatureString(line) + u.authKey + microtime);
        line.put("microtime", microtime);
        line.put("signature", signature);
        try {
            c.send(gson.toJson(line));
            if (e.type == NEWUSER)
                events.get(u.uid).remove(e);
        } catch (IOException ex) {
            c.close();
            disconnect(u.uid, c);
        }
    }

    private void remove(long uid, int type, int resourceType, long resourceId) {
        List<Event> list = events.get(uid);
        if (list != null)
            list.removeIf(e -> e.type == type && e.resourceId == resourceId && (resourceType < 0 || e.resourceType == resourceType));
    }

    private Map<String, Object> syncItem(User u, String phone) {
        String hash = Crypto.sha1(String.join("|", Long.toString(u.uid), u.phone, u.publicKey, u.name, u.status, "", "",
                Long.toString(u.photoId), u.photoSha1, u.photoSha1).getBytes(StandardCharsets.UTF_8));
        return item("uid", u.uid, "phone", phone, "public_key", u.publicKey, "status", u.status, "email", "",
                "nickname", "", "name", u.name, "photo_id", u.photoId, "photosha1", u.photoSha1,
                "previewsha1", u.photoSha1, "hash", hash);
    }

    /** Response envelope signed by the rule of gson/Response.validateSignature. */
    private Reply reply(String authKey, String microtime, Map<String, Object> item) {
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(item);
        return reply(authKey, microtime, items);
    }

    private Reply reply(String authKey, String microtime, List<Map<String, Object>> items) {
        String m = microtime != null ? microtime : Long.toString(micro());
        StringBuilder s = new StringBuilder();
        for (Map<String, Object> i : items)
            s.append(signatureString(i));
        if (authKey != null)
            s.append(authKey);
        s.append(m);
        return json(item("data", items, "success", true, "microtime", m, "signature", Crypto.h(s.toString())));
    }

    private Reply error(int code, int status, String message) {
        return json(item("success", false, "error", item("code", code, "status", status, "message", message)));
    }

    private Reply json(Map<String, Object> body) {
        return new Reply(200, gson.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static Reply file(Path file) throws IOException {
        return file == null ? status(404) : new Reply(200, Files.readAllBytes(file), "application/octet-stream");
    }

    private static Reply status(int status) {
        return new Reply(status, new byte[0], "text/plain");
    }

    // "<key>" + value for each field in order, as the app's Data.getSignatureString does
    private static String signatureString(Map<String, Object> item) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Object> e : item.entrySet())
            s.append(e.getKey()).append(e.getValue());
        return s.toString();
    }

    private static Map<String, Object> item(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private long micro() {
        Instant now = Instant.now();
        lastMicro = Math.max(now.getEpochSecond() * 1_000_000L + now.getNano() / 1000, lastMicro + 1);
        return lastMicro;
    }

    private boolean fresh(String microtime) {
        long m = parseLong(microtime);
        return m > 0 && micro() - m <= FRESH_US;
    }

    private User byPhone(String phone) {
        for (User u : users.values())
            if (u.phone.equals(phone))
                return u;
        return null;
    }

    private static int kind(String name) {
        return name.equals("text") ? TEXT : name.equals("image") ? IMAGE : AUDIO;
    }

    private static String field(Request q, String name) {
        return q.fields.getOrDefault(name, "");
    }

    // The global phone form is digits only: country code, then the national number without a trunk prefix
    private static String globalPhone(String s) {
        String digits = s == null ? "" : s.replaceAll("\\D", "");
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.format(util.parse("+" + digits, null), PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
        } catch (NumberParseException e) {
            return digits;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
