/*
 * Wraps one shared OkHttp client for a JSON API under BuildConfig.API_BASE_URL plus "/api/v1". It
 * holds the bearer access token in memory and the refresh token in TokenStore. call, telemetry,
 * upload, uploadAvatar and uploadEvidence all reach execute, which builds the request, sends it
 * through transport, and on a 401 refreshes once through refreshFor and restore before repeating.
 * transport retries a failed connection once on a fresh connection pool when NetworkRetryPolicy
 * allows it, avoiding addresses that already failed. Session changes happen under the instance
 * lock, so concurrent refreshes run one at a time.
 */
package com.quarelio.chat;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through get and built from the application context.
 */
final class ApiClient {
    private static ApiClient instance;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    final Context context;
    final TokenStore store;
    /**
     * Device id, read from the "identity" preferences and replaced whenever a session response
     * carries device_id.
     */
    volatile String device;
    private final FnfDns dns;
    private final OkHttpClient http;
    /**
     * Empty means no session. It is volatile because request reads it without the lock, while
     * session and forgetSession write it under the lock.
     */
    private volatile String access = "";
    /**
     * elapsedRealtime in milliseconds before which restore will not call /auth/refresh; 0 means no
     * wait.
     */
    private long refreshRetryAt;

    private ApiClient(Context base) {
        context = base.getApplicationContext();
        dns = new FnfDns(context);
        // Redirects and OkHttp's own connection retry are off, so transport makes the only retry
        // decision.
        http = new OkHttpClient.Builder()
                .dns(dns)
                .eventListenerFactory(call -> new EventListener() {
                    @Override
                    public void connectFailed(Call current, InetSocketAddress address,
                                              Proxy proxy, Protocol protocol, IOException failure) {
                        NetworkAttempt attempt = current.request().tag(NetworkAttempt.class);
                        if (attempt != null && address.getAddress() != null) {
                            attempt.failed.add(address.getAddress());
                        }
                    }

                    @Override
                    public void requestHeadersStart(Call current) {
                        NetworkAttempt attempt = current.request().tag(NetworkAttempt.class);
                        if (attempt != null) attempt.headersStarted = true;
                    }
                })
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build();
        OpusSegmentEncoder.selfTest(context);
        store = new TokenStore(context);
        // The random UUID is only the default for the first launch; saveDevice then stores it, so
        // later launches reuse the same id.
        device = context.getSharedPreferences("identity", Context.MODE_PRIVATE)
                .getString("device", UUID.randomUUID().toString());
        saveDevice(device);
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    static synchronized ApiClient get(Context c) {
        if (instance == null) instance = new ApiClient(c);
        return instance;
    }

    void saveDevice(String id) {
        device = id;
        context.getSharedPreferences("identity", Context.MODE_PRIVATE).edit().putString("device", id).apply();
    }

    /**
     * Builds a JSONObject from alternating key and value arguments, e.g. object("status", "ended")
     * gives {"status":"ended"}. Keys must be Strings and the count must be even, or the last
     * pairs[i + 1] is out of bounds.
     */
    static JSONObject object(Object... pairs) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        return json;
    }

    /**
     * Installs a login or refresh response. refresh_token and device_id are stored only when
     * present, and any refresh backoff is cleared.
     */
    synchronized void session(JSONObject data) throws Exception {
        // Read first, so a response without access_token throws before any stored value changes.
        String nextAccess = data.getString("access_token");
        if (data.has("refresh_token")) store.save(data.getString("refresh_token"));
        if (data.has("device_id")) saveDevice(data.getString("device_id"));
        access = nextAccess;
        refreshRetryAt = 0;
    }

    /**
     * Drops the in-memory token, the backoff and the stored refresh token together.
     */
    synchronized void forgetSession() {
        access = "";
        refreshRetryAt = 0;
        store.clear();
    }

    /**
     * Trades the stored refresh token for a new session. Returns false when no token is stored,
     * when it cannot be read (the session is then wiped), or when the server answers 401. Returns
     * true on success, and throws inside the backoff window or on any other API error.
     */
    synchronized boolean restore() throws Exception {
        final String refresh;
        try {
            refresh = store.load();
        } catch (GeneralSecurityException | IllegalArgumentException unreadable) {
            forgetSession();
            return false;
        }
        if (refresh.isEmpty()) return false;
        // Inside the backoff window a local 429 ApiException is thrown and the server is not
        // contacted.
        if (SystemClock.elapsedRealtime() < refreshRetryAt) {
            throw new ApiException(429, "rate_limited", "FNF is reconnecting. Please wait a moment and try again.");
        }
        try {
            // retry is false, so a 401 from /auth/refresh reaches the catch below instead of
            // starting another refresh.
            session(raw("/auth/refresh", "POST", object("refresh_token", refresh), false));
            return true;
        } catch (ApiException e) {
            if (e.status == 401) {
                forgetSession();
                return false;
            }
            // A server 429 starts a 60,000 ms backoff, e.g. a 429 at elapsedRealtime 100,000
            // blocks restore until 160,000.
            if (e.status == 429) refreshRetryAt = SystemClock.elapsedRealtime() + 60000;
            throw e;
        }
    }

    JSONObject call(String path, String method, JSONObject body) throws Exception {
        return raw(path, method, body, true);
    }

    /**
     * retry is false, so a 401 here is thrown to the caller and never triggers a refresh.
     */
    JSONObject telemetry(String path, JSONObject body) throws Exception {
        return raw(path, "POST", body, false);
    }

    /**
     * Takes the Authorization header that drew a 401. If another thread has already installed a
     * different token, it returns true without refreshing, and the caller repeats with the new
     * token. E.g. it sent "Bearer A" while access is now "B". Otherwise it falls back to restore.
     */
    private synchronized boolean refreshFor(String sentAuthorization) throws Exception {
        if (!access.isEmpty() && !("Bearer " + access).equals(sentAuthorization)) {
            return true;
        }
        return restore();
    }

    synchronized boolean ensureSession() throws Exception {
        return !access.isEmpty() || restore();
    }

    /**
     * Reads the whole stream into memory. The size check runs before each write, so exactly
     * 12,000,000 bytes pass and one more byte throws.
     */
    private static byte[] bytes(InputStream input) throws IOException {
        if (input == null) throw new IOException("Empty server response.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (out.size() + count > 12000000) throw new IOException("Response too large.");
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Each request gets its own NetworkAttempt tag for the event listener and transport, plus the
     * Accept header and the bearer token if one is held.
     */
    private Request request(String path, String method, RequestBody body) throws IOException {
        if (!BuildConfig.API_BASE_URL.startsWith("https://")) {
            throw new IOException("Configure an HTTPS API domain.");
        }
        Request.Builder builder = new Request.Builder()
                .tag(NetworkAttempt.class, new NetworkAttempt())
                .url(BuildConfig.API_BASE_URL + "/api/v1" + path)
                .header("Accept", "application/json");
        String token = access;
        if (!token.isEmpty()) builder.header("Authorization", "Bearer " + token);
        // OkHttp rejects a null body for methods such as POST, so a null body becomes an empty one
        // unless the method is GET or HEAD.
        return builder.method(method, body != null || method.equals("GET") || method.equals("HEAD")
                ? body : RequestBody.create(new byte[0], null)).build();
    }

    private Response transport(OkHttpClient client, Request request) throws IOException {
        try {
            return client.newCall(request).execute();
        } catch (IOException failure) {
            NetworkAttempt attempt = request.tag(NetworkAttempt.class);
            // A missing tag counts as sent. headersStarted means the server may already have the
            // request.
            boolean sent = attempt == null || attempt.headersStarted;
            // Only failures for the configured https API host go on to the retry logic; any other
            // failure is rethrown unchanged.
            if (!BuildConfig.API_BASE_URL.startsWith("https://")
                    || !request.url().host().equals(HttpUrl.get(BuildConfig.API_BASE_URL).host())) {
                throw failure;
            }
            Log.w("FNFNetwork", "FNF transport failed: " + failure.getClass().getSimpleName()
                    + " headers_started=" + sent);
            // A failure before header writing that is not a TLS error tells the shared FnfDns to
            // preferSecure.
            if (!sent && !(failure instanceof SSLException)) dns.preferSecure();
            if (!NetworkRetryPolicy.allows(request.method(), sent, failure)) throw failure;
            // Resolves through dns.secureLookup and drops addresses that already failed for this
            // request. If that removes all of them, the full list is used, e.g. [a, b] with a
            // failed gives [b], and with both failed gives [a, b].
            Dns secure = name -> {
                List<InetAddress> resolved = dns.secureLookup(name);
                List<InetAddress> alternate = new ArrayList<>();
                for (InetAddress ip : resolved) {
                    if (attempt == null || !attempt.failed.contains(ip)) alternate.add(ip);
                }
                return alternate.isEmpty() ? resolved : alternate;
            };
            // A new connection pool keeps pooled connections from the failed call out of the
            // retry, and the timeouts are 5, 10 and 12 s. The filtering resolver is used only when
            // headers never started. A failure of this second call goes to the caller; there is no
            // third attempt.
            OkHttpClient alternate = client.newBuilder()
                    .dns(sent ? dns : secure)
                    .connectionPool(new ConnectionPool())
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .callTimeout(12, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
            Log.i("FNFNetwork", "Retrying safe FNF transport on a fresh connection");
            return alternate.newCall(request).execute();
        }
    }

    /**
     * Core JSON path: choose a client, send, refresh once on a 401 and recurse with retry false,
     * then read the response as a JSON envelope.
     */
    private JSONObject execute(String path, String method, RequestBody body, boolean retry)
            throws Exception {
        Request req = request(path, method, body);
        // Incoming-call polling, heartbeat, leave and POSTed signals get 5/8/12 s timeouts,
        // diagnostics get 3/3/5 s, and everything else uses the shared client. newBuilder keeps
        // the shared client's pool, resolver and listener.
        OkHttpClient client = path.equals("/group-calls/incoming")
                || path.endsWith("/heartbeat") || path.endsWith("/leave")
                || (method.equals("POST") && path.endsWith("/signals"))
                ? http.newBuilder().connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(8, TimeUnit.SECONDS).callTimeout(12, TimeUnit.SECONDS).build()
                : !path.endsWith("/diagnostics")
                        ? http
                        : http.newBuilder()
                                .connectTimeout(3, TimeUnit.SECONDS)
                                .readTimeout(3, TimeUnit.SECONDS)
                                .callTimeout(5, TimeUnit.SECONDS).build();
        try (Response response = transport(client, req)) {
            // The refresh endpoint is excluded, so a 401 from it cannot start another refresh.
            if (response.code() == 401 && retry && !path.equals("/auth/refresh")) {
                response.close();
                if (!refreshFor(req.header("Authorization"))) {
                    throw new ApiException(401, "session_expired", "Please sign in again.");
                }
                // Rebuilds the request so it carries the new token. retry false limits each call
                // to one refresh.
                return execute(path, method, body, false);
            }
            if (response.body() == null) throw new IOException("Empty server response.");
            final JSONObject result;
            try (InputStream in = response.body().byteStream()) {
                try {
                    // A body that is not a JSON object becomes a generic IOException. An oversized
                    // body keeps the "Response too large." error from bytes.
                    result = new JSONObject(new String(bytes(in), StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    throw new IOException("The server could not respond. Please try again.");
                }
            }
            // A non-2xx status or "ok": false fails, and a missing ok counts as success. E.g. HTTP
            // 200 with {"ok":false,"error":{"code":"x","message":"y"}} throws ApiException(200,
            // "x", "y").
            if (!response.isSuccessful() || !result.optBoolean("ok", true)) {
                JSONObject error = result.optJSONObject("error");
                throw new ApiException(response.code(),
                        error == null ? "request_failed" : error.optString("code"),
                        error == null ? "We could not complete this request. Please try again."
                                : error.optString("message"));
            }
            // Returns the data object when there is one, else the whole envelope.
            return result.optJSONObject("data") != null ? result.getJSONObject("data") : result;
        }
    }

    private JSONObject raw(String path, String method, JSONObject body, boolean retry)
            throws Exception {
        return execute(path, method, body == null ? null : RequestBody.create(body.toString(), JSON), retry);
    }

    JSONObject upload(String conversation, byte[] data, String name, String mime, String kind)
            throws Exception {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "my photo (1).jpg" becomes "my_photo__1_.jpg". MediaType.get throws on
        // a malformed mime string.
        String safe = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("kind", kind)
                .addFormDataPart("file", safe, RequestBody.create(data, MediaType.get(mime)))
                .build();
        return execute("/conversations/" + conversation + "/media", "POST", body, true);
    }

    /**
     * Fetches a gallery image from outside /api/v1, without the auth header and without
     * transport's retry. The path must match /assets/chat/, then gif or stickers, then a name of
     * lowercase letters and hyphens ending in .gif or .png.
     */
    byte[] asset(String path) throws Exception {
        if (!path.matches("/assets/chat/(gif|stickers)/[a-z-]+\\.(gif|png)")) {
            throw new IOException("Gallery item unavailable.");
        }
        Request request = new Request.Builder().url(BuildConfig.API_BASE_URL + path).build();
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Gallery item unavailable.");
            }
            try (InputStream in = response.body().byteStream()) {
                return bytes(in);
            }
        }
    }

    JSONObject uploadAvatar(byte[] data) throws Exception {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "profile.jpg",
                        RequestBody.create(data, MediaType.get("image/jpeg"))).build();
        return execute("/account/avatar", "POST", body, true);
    }

    byte[] avatar(String key) throws Exception { return avatar(key, true); }

    /**
     * The key must be 48 lowercase hex digits plus ".jpg". A 401 refreshes once and repeats. If
     * the refresh fails, the code falls through to the "Photo unavailable." error rather than a
     * session error.
     */
    private byte[] avatar(String key, boolean retry) throws Exception {
        if (!key.matches("[a-f0-9]{48}\\.jpg")) throw new IOException("Photo unavailable.");
        Request req = request("/avatars/" + key, "GET", null);
        try (Response response = http.newCall(req).execute()) {
            if (response.code() == 401 && retry) {
                response.close();
                if (refreshFor(req.header("Authorization"))) return avatar(key, false);
            }
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Photo unavailable.");
            }
            try (InputStream in = response.body().byteStream()) { return bytes(in); }
        }
    }

    byte[] download(String id) throws Exception { return download(id, true); }

    /**
     * Same refresh-once pattern as execute, but it returns raw bytes and reports a non-2xx status
     * as file_unavailable with that status.
     */
    private byte[] download(String id, boolean retry) throws Exception {
        Request req = request("/media/" + id, "GET", null);
        try (Response response = http.newCall(req).execute()) {
            if (response.code() == 401 && retry) {
                response.close();
                if (!refreshFor(req.header("Authorization"))) {
                    throw new ApiException(401, "session_expired", "Please sign in again.");
                }
                return download(id, false);
            }
            if (!response.isSuccessful() || response.body() == null) {
                throw new ApiException(response.code(), "file_unavailable", "File unavailable.");
            }
            try (InputStream in = response.body().byteStream()) { return bytes(in); }
        }
    }

    JSONObject uploadEvidence(String id, byte[] data, JSONObject metadata) throws Exception {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Each of these six fields is sent as a form part, as an empty string when missing from
        // metadata. The bytes follow as part "file" named "segment", with mime defaulting to
        // application/octet-stream.
        for (String key : new String[]{"client_id", "kind", "offset_ms", "sample_rate", "channels", "frame_count"}) {
            builder.addFormDataPart(key, metadata.optString(key));
        }
        builder.addFormDataPart("file", "segment",
                RequestBody.create(data, MediaType.get(metadata.optString("mime", "application/octet-stream"))));
        return execute("/calls/" + id + "/evidence", "POST", builder.build(), true);
    }

    /**
     * Stops SimPilot first, then tells the server. The local session is cleared even when that
     * call throws, and the exception still reaches the caller.
     */
    void logout() throws Exception {
        SimPilot.stop();
        try { call("/auth/logout", "POST", new JSONObject()); }
        finally { forgetSession(); }
    }

    /**
     * Extends IOException, so handlers for IOException also catch API errors. code is the server's
     * error code and the message is user-facing text.
     */
    static final class ApiException extends IOException {
        final int status;
        final String code;

        ApiException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Written by the event listener and read by transport, which may run on different threads,
     * hence the volatile flag and the concurrent set.
     */
    private static final class NetworkAttempt {
        volatile boolean headersStarted;
        final Set<InetAddress> failed = ConcurrentHashMap.newKeySet();
    }
}
