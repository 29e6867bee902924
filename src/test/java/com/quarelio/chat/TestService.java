package com.quarelio.chat;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.device.Phone;
import stub.service.ChatService;

/** Starts the service stand-in and the device stand-ins once, and gives each test a fresh app. */
final class TestService {
    /**
     * One HTTP client serves every request of the run.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final Random RANDOM = new Random();

    private TestService() {}

    /** The service once per JVM; a new ApiClient per test, as a new process would have. */
    static void up() throws Exception {
        ChatService.start(443);
        Phone.install();
        // The app's ApiClient keeps a static instance; clearing it means the next one is built
        // fresh for the test.
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static String newPhone() {
        // Five random digits from 00000 to 99999 follow a fixed prefix; 42 gives "+447700900042".
        return "+4477009" + String.format("%05d", RANDOM.nextInt(100_000));
    }

    /** A stand-in control or outbox request, outside the app's own client. */
    static JSONObject stub(String path, JSONObject body) throws Exception {
        return stub(path, body, null);
    }

    static JSONObject stub(String path, JSONObject body, String token) throws Exception {
        // A null token sends no Authorization header; only the reply's data object is returned,
        // and getJSONObject throws when it is absent.
        Request.Builder request = new Request.Builder().url("https://chat-service.example" + path);
        if (token != null) request.header("Authorization", "Bearer " + token);
        if (body != null) request.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("data");
        }
    }

    /** The newest six-digit code delivered to this address. */
    static String code(String to) throws Exception {
        // The number is URL-encoded because a bare "+" in a query decodes as a space.
        JSONArray messages = stub("/stub/outbox?to=" + java.net.URLEncoder.encode(to, "UTF-8"), null).getJSONArray("messages");
        // The last message is the newest; the first run of six digits in it is the code. An empty
        // outbox makes getJSONObject(-1) throw.
        Matcher match = Pattern.compile("[0-9]{6}").matcher(messages.getJSONObject(messages.length() - 1).getString("text"));
        if (!match.find()) throw new AssertionError("no code for " + to);
        return match.group();
    }

    /** The username the service made for this person's phone sign-up. */
    static String username(JSONObject person) throws Exception {
        return stub("/api/v1/me", null, person.getString("access_token")).getJSONObject("user").getString("username");
    }

    /** The newest push the service sent to this device. */
    static JSONObject push(String device) throws Exception {
        JSONArray messages = stub("/stub/outbox?to=" + device, null).getJSONArray("messages");
        // The push text must itself be JSON.
        return new JSONObject(messages.getJSONObject(messages.length() - 1).getString("text"));
    }

    /**
     * Signs up another person on another phone, outside this app, with PIN 654321; that phone
     * registers its identity and so is their approved device. Returns their public_id, that
     * device_id and its access_token.
     */
    static JSONObject signUpElsewhere(String phone) throws Exception {
        String device = java.util.UUID.randomUUID().toString();
        JSONObject start = stub("/api/v1/auth/phone/start", new JSONObject().put("phone", phone)
                .put("purpose", "signup").put("device_id", device));
        JSONObject grant = stub("/api/v1/auth/phone/complete", new JSONObject().put("device_id", device)
                .put("challenge", start.getString("challenge")).put("code", code(phone)));
        JSONObject session = stub("/api/v1/auth/phone/reset", new JSONObject().put("device_id", device)
                .put("device_name", "Their first phone").put("pin_reset_id", grant.getString("pin_reset_id"))
                .put("pin_reset_token", grant.getString("pin_reset_token")).put("pin", "654321").put("pin_confirmation", "654321"));
        String id = session.getJSONObject("user").getString("public_id");
        stub("/api/v1/encryption/identity", new JSONObject().put("identity", new JSONObject().put("user_id", id)
                .put("device_id", device).put("public_key", "MFjzXjRLRaPSwg5OLTDSHqDZlu7NZPkKKbOS")), session.getString("access_token"));
        return new JSONObject().put("public_id", id).put("device_id", device)
                .put("access_token", session.getString("access_token"));
    }

    /** Another person's FNF client uploads a file (to a chat's media, or as their photo). */
    static JSONObject upload(String token, String path, byte[] data, String name, String mime) throws Exception {
        okhttp3.MultipartBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("kind", "file")
                .addFormDataPart("file", name, RequestBody.create(data, MediaType.get(mime))).build();
        Request request = new Request.Builder().url("https://chat-service.example/api/v1" + path)
                .header("Authorization", "Bearer " + token).post(body).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("data");
        }
    }

    /** Signs up a new number with PIN 123456 the way the sign-up screen does, and keeps the session. */
    static JSONObject signUp(ApiClient api, String phone) throws Exception {
        // Unlike signUpElsewhere, this goes through the app's own client, and api.session keeps
        // the result.
        JSONObject start = api.call("/auth/phone/start", "POST", ApiClient.object("phone", phone,
                "country", "GB", "purpose", "signup", "device_id", api.device));
        JSONObject grant = api.call("/auth/phone/complete", "POST", ApiClient.object("phone", phone,
                "device_id", api.device, "challenge", start.getString("challenge"), "code", code(phone)));
        JSONObject session = api.call("/auth/phone/reset", "POST", ApiClient.object("phone", phone,
                "device_id", api.device, "pin_reset_id", grant.getString("pin_reset_id"),
                "pin_reset_token", grant.getString("pin_reset_token"), "pin", "123456", "pin_confirmation", "123456"));
        api.session(session);
        return session;
    }
}
