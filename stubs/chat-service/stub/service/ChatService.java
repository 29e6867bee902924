package stub.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the FNF chat service at https://chat-service.example/api/v1, which cannot be had
 * here. A small HTTPS server (JDK com.sun.net.httpserver) on 127.0.0.1:443 with the certificate
 * the build makes; stubs/hosts points chat-service.example at it. State is in memory: accounts,
 * devices, bearer sessions, codes. Its outbox stands in for SMS, e-mail, the other approved device
 * and push (addressed to a number, an e-mail address or a device id): each delivery is printed and
 * can be read back at GET /stub/outbox?to=... Answers use
 * the envelope the app reads: {"ok":true,"data":{...}} or {"ok":false,"error":{"code","message"}}.
 * 401 only ever means a missing or expired access token.
 */
public final class ChatService {
    static final long ACCESS_MILLIS = 15 * 60_000L;
    static final long CODE_MILLIS = 5 * 60_000L;
    static final int RESEND_SECONDS = 30;
    static final SecureRandom RANDOM = new SecureRandom();
    private static ChatService running;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> byAccess = new HashMap<>();
    final Map<String, Session> byRefresh = new HashMap<>();
    final Map<String, Challenge> challenges = new HashMap<>();
    final Map<String, Grant> grants = new HashMap<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    final Map<String, Media> media = new HashMap<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    final Map<String, CloudSession> cloudSessions = new HashMap<>();
    final Map<String, Proof> proofs = new HashMap<>();
    long nextMessage = 1;
    final Calls calls = new Calls();
    final Groups groups = new Groups();
    final List<JSONObject> outbox = new ArrayList<>();
    final JSONObject platform = new JSONObject();
    final Path assets;
    private final List<Route> routes = new ArrayList<>();
    private HttpsServer server;

    ChatService(Path assets) {
        this.assets = assets;
        Auth.routes(this);
        Encryption.routes(this);
        Home.routes(this);
        Cloud.routes(this);
        Calls.routes(this);
        Groups.routes(this);
        route("GET", "/stub/outbox", false, (c, m) -> {
            JSONArray list = new JSONArray();
            for (JSONObject item : outbox) if (item.optString("to").equals(c.query("to"))) list.put(item);
            return new JSONObject().put("messages", list);
        });
        route("POST", "/stub/expire-access", false, (c, m) -> {
            User user = userByPhone(c.body.optString("phone"));
            if (user == null) throw new Fail(404, "not_found", "No account uses this number.");
            for (Session s : byAccess.values()) if (s.user == user) s.accessExpires = 0;
            return new JSONObject();
        });
    }

    /** Starts the service once per process; when the port is taken, another copy already serves it. */
    public static synchronized ChatService start(int port) throws Exception {
        if (running != null) return running;
        ChatService service = new ChatService(Path.of(System.getProperty("fnf.stub.assets", "stubs/chat-service/assets")));
        try {
            service.listen(port);
        } catch (BindException taken) {
            System.out.println("[chat-service] port " + port + " is in use; using the service already there");
        }
        return running = service;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("[chat-service] listening on https://chat-service.example/api/v1");
    }

    private void listen(int port) throws Exception {
        char[] password = System.getProperty("fnf.stub.password", "fnf-stub").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("fnf.stub.keystore", "target/tls/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chat-service");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    // ---- routing and the envelope ----

    interface Handler {
        Object handle(Call call, Matcher match) throws Exception;
    }

    static final class Route {
        final String method;
        final Pattern path;
        final boolean session;
        final Handler handler;

        Route(String method, Pattern path, boolean session, Handler handler) {
            this.method = method;
            this.path = path;
            this.session = session;
            this.handler = handler;
        }
    }

    /** Paths below /api/v1 unless they start with /stub or /assets; groups in a pattern are passed on. */
    void route(String method, String path, boolean session, Handler handler) {
        String full = path.startsWith("/stub") || path.startsWith("/assets") ? path : "/api/v1" + path;
        routes.add(new Route(method, Pattern.compile(full), session, handler));
    }

    static final class Fail extends Exception {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: its parsed query, JSON or multipart body, and the caller's session. */
    static final class Call {
        final String method;
        final Map<String, String> query = new HashMap<>();
        final Map<String, Part> parts = new HashMap<>();
        final java.net.InetAddress from;
        JSONObject body = new JSONObject();
        Session session;

        Call(String method, java.net.InetAddress from) {
            this.method = method;
            this.from = from;
        }

        String query(String name) {
            return query.getOrDefault(name, "");
        }

        User user() {
            return session.user;
        }
    }

    static final class Part {
        final String filename;
        final String type;
        final byte[] data;

        Part(String filename, String type, byte[] data) {
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath();
            Call call = new Call(exchange.getRequestMethod(), exchange.getRemoteAddress().getAddress());
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) call.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/form-data")) parseMultipart(call, contentType, raw);
            else if (contentType.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : new String(raw, StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) call.body.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            else if (raw.length > 0) call.body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            Object result;
            synchronized (this) {
                result = dispatch(call, path, exchange.getRequestHeaders().getFirst("Authorization"));
            }
            if (result instanceof String) {
                out = ((String) result).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (result instanceof byte[]) {
                out = (byte[]) result;
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif"
                        : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
            } else {
                out = new JSONObject().put("ok", true).put("data", result).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail fail) {
            status = fail.status;
            out = envelope(fail.code, fail.getMessage());
        } catch (Exception e) {
            status = e instanceof org.json.JSONException ? 400 : 500;
            out = envelope(status == 400 ? "invalid_request" : "server_error",
                    status == 400 ? "The request was not understood." : "Something went wrong on the server.");
            if (status == 500) e.printStackTrace();
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private static byte[] envelope(String code, String message) {
        try {
            return new JSONObject().put("ok", false).put("error", new JSONObject().put("code", code).put("message", message))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Object dispatch(Call call, String path, String authorization) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher match = route.path.matcher(path);
            if (!match.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(call.method)) continue;
            if (route.session) {
                Session session = authorization == null || !authorization.startsWith("Bearer ") ? null
                        : byAccess.get(authorization.substring(7));
                if (session == null || session.accessExpires < System.currentTimeMillis()) {
                    throw new Fail(401, "unauthenticated", "Your session has expired.");
                }
                call.session = session;
            }
            return route.handler.handle(call, match);
        }
        throw pathKnown ? new Fail(405, "method_not_allowed", "That action is not supported here.")
                : new Fail(404, "not_found", "Not found.");
    }

    private static void parseMultipart(Call call, String contentType, byte[] raw) throws Fail {
        Matcher boundaryMatch = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!boundaryMatch.find()) throw new Fail(400, "invalid_request", "The upload was not understood.");
        byte[] boundary = ("--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(raw, boundary, 0);
        while (at >= 0) {
            int headersStart = at + boundary.length + 2;
            if (headersStart > raw.length || raw[at + boundary.length] == '-') break;
            int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(raw, boundary, headersEnd);
            if (headersEnd < 0 || next < 0) throw new Fail(400, "invalid_request", "The upload was not understood.");
            String headers = new String(raw, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(raw, headersEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    call.parts.put(name.group(1), new Part(file.group(1), type.find() ? type.group(1).trim() : "application/octet-stream", data));
                } else {
                    try {
                        call.body.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        throw new Fail(400, "invalid_request", "The upload was not understood.");
                    }
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- shared state ----

    static final class User {
        final String id = ulid();
        String phone;
        String pin;
        String displayName;
        String username = "";
        String email = "";
        String password = "";
        String avatar = "";
        final Map<String, Device> devices = new LinkedHashMap<>();

        User(String phone, String displayName) {
            this.phone = phone;
            this.displayName = displayName;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("public_id", id).put("display_name", displayName)
                    .put("username", username).put("phone", phone).put("avatar_key", avatar);
        }
    }

    static final class Device {
        final String id;
        final String trustedToken = token();
        String name = "Android phone";
        boolean approved;
        JSONObject identity;
        String biometricKey = "";

        Device(String id) {
            this.id = id;
        }
    }

    static final class Session {
        final User user;
        final Device device;
        String access = token();
        String refresh = token();
        long accessExpires = System.currentTimeMillis() + ACCESS_MILLIS;
        final List<Long> refreshes = new ArrayList<>();

        Session(User user, Device device) {
            this.user = user;
            this.device = device;
        }
    }

    /** A code sent for one purpose to one number, from one device where the client names it. */
    static final class Challenge {
        final String id = token();
        final String purpose;
        final String phone;
        final String device;
        User user;
        final String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        final long expires = System.currentTimeMillis() + CODE_MILLIS;
        long resendAt = System.currentTimeMillis() + RESEND_SECONDS * 1000L;
        int attempts;
        int deliveries = 1;

        Challenge(String purpose, String phone, String device) {
            this.purpose = purpose;
            this.phone = phone;
            this.device = device;
        }
    }

    /** What a confirmed code allows next: choosing a PIN for sign-up or recovery. */
    static final class Grant {
        final String id = token();
        final String token = token();
        final String purpose;
        final String phone;

        Grant(String purpose, String phone) {
            this.purpose = purpose;
            this.phone = phone;
        }
    }

    static final class Conversation {
        final String id = ulid();
        /** Set for a group's chat; a direct chat is titled by the other person. */
        String title;
        final List<User> members = new ArrayList<>();
        final List<JSONObject> messages = new ArrayList<>();
    }

    /** A person's file selection in a cloud provider's picker page. */
    static final class CloudSession {
        final String id = token();
        final String provider;
        final User user;
        final long expires = System.currentTimeMillis() + 600_000L;
        String url = "";

        CloudSession(String provider, User user) {
            this.provider = provider;
            this.user = user;
        }
    }

    /** A fingerprint sign-in waiting for its signed challenge. */
    static final class Proof {
        final String id = token();
        final String challenge = token();
        final Device device;
        final User user;
        final long expires = System.currentTimeMillis() + 120_000L;

        Proof(User user, Device device) {
            this.user = user;
            this.device = device;
        }
    }

    static final class Media {
        final String id = ulid();
        final String conversation;
        final Part part;
        final String kind;

        Media(String conversation, Part part, String kind) {
            this.conversation = conversation;
            this.part = part;
            this.kind = kind;
        }
    }

    static String now() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date());
    }

    User userByPhone(String phone) {
        for (User user : users.values()) if (user.phone.equals(phone)) return user;
        return null;
    }

    Conversation member(Call call, String id) throws Fail {
        Conversation conversation = conversations.get(id);
        if (conversation == null || !conversation.members.contains(call.user())) {
            throw new Fail(404, "not_found", "This chat is not available.");
        }
        return conversation;
    }

    /** Prints the delivery and keeps it for GET /stub/outbox. */
    void deliver(String to, String channel, String text) throws Exception {
        outbox.add(new JSONObject().put("to", to).put("channel", channel).put("text", text)
                .put("at", System.currentTimeMillis()));
        System.out.println("[outbox] " + channel + " to " + to + ": " + text);
    }

    /** A push to each of this person's phones. */
    void push(User user, JSONObject push) throws Exception {
        for (Device device : user.devices.values()) deliver(device.id, "push", push.toString());
    }

    JSONObject session(User user, Device device) throws Exception {
        Session session = new Session(user, device);
        byAccess.put(session.access, session);
        byRefresh.put(session.refresh, session);
        return sessionJson(session);
    }

    static JSONObject sessionJson(Session session) throws Exception {
        return new JSONObject().put("access_token", session.access).put("refresh_token", session.refresh)
                .put("device_id", session.device.id).put("trusted_device_token", session.device.trustedToken)
                .put("user", session.user.json());
    }

    void endSession(Session session) {
        byAccess.remove(session.access);
        byRefresh.remove(session.refresh);
    }

    static String token() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** A 26-character ULID: 48 bits of milliseconds, then 80 random bits, in Crockford base 32. */
    static String ulid() {
        String alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
        char[] out = new char[26];
        long time = System.currentTimeMillis();
        for (int i = 9; i >= 0; i--) { out[i] = alphabet.charAt((int) (time & 31)); time >>>= 5; }
        for (int i = 10; i < 26; i++) out[i] = alphabet.charAt(RANDOM.nextInt(32));
        return new String(out);
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b));
        return out.toString();
    }

    static String required(JSONObject body, String name, String message) throws Fail {
        String value = body.optString(name).trim();
        if (value.isEmpty()) throw new Fail(422, "invalid_" + name, message);
        return value;
    }

    byte[] asset(String path) throws Exception {
        Path file = assets.resolve(path).normalize();
        if (!file.startsWith(assets) || !Files.isRegularFile(file)) throw new Fail(404, "not_found", "Not found.");
        return Files.readAllBytes(file);
    }
}
