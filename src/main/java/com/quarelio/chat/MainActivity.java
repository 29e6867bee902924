/*
 * Each screen is built in code into one body: clear() empties it and records a screen name, which
 * onBackPressed and onResume route by. run() sends work to one worker thread, one task at a time
 * in submission order, and posts its answer or error back to the UI thread, dropping it once the
 * activity is destroyed. The activity is the host for phone entry, mobile sign-in, device
 * approval, contacts and the shared gallery, which call back into it. Request codes route the
 * picker, SMS consent and permission answers back to the right step.
 */
package com.quarelio.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: sign-in when there is no session, the app lock when one is set, then home. Screens
 * are built in code into one body; network work runs on a background executor and its results
 * come back on the UI thread.
 */
public final class MainActivity extends Activity implements NativePhoneEntry.Host,
        NativeMobileAuth.Host, PendingDeviceCode.Host, PhoneContacts.Host, SharedMediaGallery.Host {
    /**
     * Request codes that tell apart the answers arriving in onActivityResult; PERMISSIONS tags the
     * permission requests.
     */
    private static final int SMS_CONSENT = 41;
    private static final int PERMISSIONS = 42;
    private static final int SEND_FILE = 43;
    private static final int PROFILE_PHOTO = 44;
    /**
     * One thread, so a screen's several loads run one after another; onDestroy stops it.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private ApiClient api;
    private LinearLayout body;
    private NativePhoneEntry phoneEntry;
    private PendingDeviceCode deviceCode;
    /**
     * The /me answer set by open(); home(), userId() and the fingerprint step read it, so they
     * need open() to have succeeded.
     */
    private JSONObject me;
    /**
     * The conversation last shown; it stays set after leaving the chat, and sendFile, call and
     * profile read it.
     */
    private JSONObject chat;
    private CloudLinks.Sheet sheet;
    /**
     * Only one permission request waits at a time; a second ask replaces the first one's action.
     */
    private Runnable granted;
    /**
     * Empty until the first clear(); the names matched elsewhere are the ones passed to clear().
     */
    private String screen = "";

    @Override
    protected void onCreate(Bundle state) {
        Appearance.prepare(this);
        super.onCreate(state);
        api = ApiClient.get(this);
        CallLeaveOutbox.resume(this);
        ScrollView scroll = new ScrollView(this);
        // Lets the body stretch to fill the screen when its content is short.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Appearance.surface(this));
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = FNFUi.dp(this, 24);
        body.setPadding(pad, pad, pad, pad);
        scroll.addView(body);
        setContentView(scroll);
        // true also pads by the keyboard, so the field being typed in stays visible.
        AndroidCompat.insets(this, scroll, true);
        open();
    }

    @Override
    public void run(Callable<JSONObject> task, Consumer<JSONObject> done, Consumer<Exception> failed) {
        work.execute(() -> {
            try {
                JSONObject result = task.call();
                // The isDestroyed check is made on the UI thread, so a result that comes back
                // after the screen closed is dropped.
                runOnUiThread(() -> { if (!isDestroyed()) done.accept(result); });
            } catch (Exception e) {
                runOnUiThread(() -> { if (!isDestroyed()) failed.accept(e); });
            }
        });
    }

    private void clear(String next) {
        // Removes a chat wallpaper left from showChat.
        body.setBackground(null);
        // Phone entry and device code are stopped before their views go, so neither keeps working
        // on a screen that is gone.
        if (phoneEntry != null) phoneEntry.stop();
        phoneEntry = null;
        if (deviceCode != null) deviceCode.close();
        deviceCode = null;
        screen = next;
        body.removeAllViews();
    }

    private TextView title(String text) {
        TextView title = FNFUi.label(this, text, 26, FNFUi.INK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 0, 0, FNFUi.dp(this, 10));
        body.addView(title);
        return title;
    }

    private Button button(String text, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        FNFUi.control(button, primary);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FNFUi.dp(this, 52));
        params.setMargins(0, FNFUi.dp(this, 10), 0, 0);
        body.addView(button, params);
        return button;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /** Restores the session, registers this device's identity, then opens the app. */
    private void open() {
        clear("loading");
        title("FNF");
        body.addView(FNFUi.label(this, "Opening FNF…", 15, FNFUi.MUTED));
        run(() -> {
            // No session gives an empty object, which the answer step treats as signed out.
            if (!api.ensureSession()) return new JSONObject();
            JSONObject account = api.call("/me", "GET", null);
            RatchetStore identity = RatchetStore.get(this, api, account.getJSONObject("user").getString("public_id"),
                    notice -> runOnUiThread(() -> toast(notice)));
            if (!identity.readyForCalls()) {
                identity.initialize();
                // /me is read again after the identity is set up, so the account reflects it.
                account = api.call("/me", "GET", null);
            }
            // The service's design is applied before any signed-in screen is built.
            AppDesign.apply(this, api.call("/platform", "GET", null).optJSONObject("design"));
            return account;
        }, account -> {
            if (!account.has("user")) { signedOut("login", "", null); return; }
            me = account;
            // Remembered under "push" until signOut removes it.
            getSharedPreferences("push", MODE_PRIVATE).edit().putString("account", userId()).apply();
            DevicePin lock = new DevicePin(this);
            // The lock applies only when the account that set it is the one signed in; otherwise
            // the app opens straight to home.
            if (lock.enabled() && lock.owner().equals(userId())) unlock(lock);
            else home();
        }, error -> {
            // Any failure on the way, network or identity, ends on this screen with a retry that
            // runs the whole start again.
            clear("offline");
            title("FNF");
            body.addView(FNFUi.label(this, UiMessages.message(error), 15, FNFUi.MUTED));
            button("Try again", true, this::open);
        });
    }

    private String userId() {
        return me.optJSONObject("user").optString("public_id");
    }

    // ---- signed out ----

    private void signedOut(String purpose, String phone, String country) {
        // The screen name carries the purpose, such as "phone:signup", which onBackPressed checks.
        clear("phone:" + purpose);
        title("FNF");
        NativePhoneEntry entry = new NativePhoneEntry(this, api, body, this, purpose);
        phoneEntry = entry;
        try {
            entry.build(phone, country, purpose.equals("login"));
        } catch (Exception e) {
            body.addView(FNFUi.label(this, UiMessages.message(e), 14, FNFUi.MUTED));
            return;
        }
        // This phone's own number, when the SIM tells it and nothing was typed meanwhile.
        if (phone == null || phone.isEmpty()) SimPilot.start(this, result -> {
            // The SIM may answer late: the number is filled in only if this entry is still shown
            // and the field is still empty.
            if (entry.alive && entry.phone.getText().length() == 0 && !result.number.isEmpty()) {
                entry.phone.setText(result.number);
            }
        });
    }

    @Override
    public void change(String purpose, String phone, String country) {
        signedOut(purpose, phone, country);
    }

    @Override
    public void backup() {
        mobile("login");
    }

    @Override
    public void switchTo(String mode) {
        mobile(mode);
    }

    private void mobile(String mode) {
        // The mode picks the title; any mode not named gets the SMS sign-in title.
        clear("mobile:" + mode);
        title(mode.equals("register") ? "Create your account" : mode.equals("recovery") ? "Reset your password"
                : mode.equals("link") ? "Link a mobile number" : "Sign in with an SMS code");
        new NativeMobileAuth(this, api, body, this, mode).build(false);
        if (mode.equals("link")) button("Back", false, this::home);
    }

    @Override
    public void consent(Intent intent) {
        startActivityForResult(intent, SMS_CONSENT);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // SMS consent is handled before the check below, since its answer is read by the phone
        // entry and may carry no URI.
        if (request == SMS_CONSENT && result == RESULT_OK && phoneEntry != null) phoneEntry.smsResult(data);
        // The picker requests need a chosen document; a cancel or an empty answer stops here.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri chosen = data.getData();
        if (request == SEND_FILE && chat != null) sendFile(chosen);
        // The photo is read and uploaded on the worker, and the result is a toast either way.
        if (request == PROFILE_PHOTO) run(() -> api.uploadAvatar(read(chosen)), ok -> toast("Your profile photo is set."),
                error -> toast(UiMessages.message(error)));
    }

    /** The system's document picker, for one file of this type. */
    private void pick(String type, int request) {
        // OPENABLE limits the choice to documents that can be opened as a stream, which read()
        // needs.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type), request);
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // The whole file is held in memory.
            return in.readAllBytes();
        } catch (IOException | RuntimeException unreadable) {
            throw new IOException("This file could not be read.");
        }
    }

    /** Keeps the session and this phone's trust for the number, then opens the app. */
    @Override
    public void authenticated(JSONObject response, String country) {
        try {
            // Needs the phone entry still on screen, since its normalized number keys the trust
            // entry.
            api.session(response);
            JSONObject user = response.getJSONObject("user");
            PhoneTrustStore trust = new PhoneTrustStore(this);
            JSONObject old = trust.get(phoneEntry.normalized);
            // Fingerprint sign-in carries over only when the old entry was the same user's and had
            // it on; a different user on this number starts with it off.
            trust.put(phoneEntry.normalized, ApiClient.object("token", response.optString("trusted_device_token"),
                    "user", user.getString("public_id"), "country", country, "biometric",
                    old != null && old.optString("user").equals(user.getString("public_id")) && old.optBoolean("biometric")));
        } catch (Exception e) {
            toast(UiMessages.message(e));
            return;
        }
        // The full start runs again with the new session.
        open();
    }

    @Override
    public void complete(String mode, JSONObject result) {
        // Linking reloads with a message; an answer with a token is a sign-in; anything else shows
        // the message and returns to SMS sign-in.
        if (mode.equals("link")) {
            toast(result.optString("message", "Your mobile number is linked."));
            open();
        } else if (result.has("access_token")) {
            open();
        } else {
            toast(result.optString("message"));
            mobile("login");
        }
    }

    // ---- signed in ----

    private void unlock(DevicePin lock) {
        clear("lock");
        title("FNF is locked");
        EditText pin = pinField("App lock PIN");
        TextView status = FNFUi.label(this, "", 13, FNFUi.MUTED);
        button("Unlock", true, () -> {
            String value = pin.getText().toString();
            // The PIN is checked on the worker; a wrong one clears the field and shows why.
            run(() -> { lock.verify(value); return new JSONObject(); }, ok -> home(), error -> {
                pin.setText("");
                status.setText(UiMessages.message(error));
            });
        });
        body.addView(status);
        button("Sign out", false, this::signOut);
    }

    private void home() {
        // onResume calls this again, so home is rebuilt and its lists reloaded each time it comes
        // back to the front.
        clear("home");
        JSONObject user = me.optJSONObject("user");
        title(user.optString("display_name"));
        body.addView(FNFUi.label(this, user.optString("phone"), 14, FNFUi.MUTED));
        // Shown only while the service says this device is not approved.
        if (!me.optBoolean("device_approved")) {
            body.addView(FNFUi.label(this, "This device is not approved for encrypted calls yet.", 13, FNFUi.MUTED));
            button("Approve this device", false, this::approveDevice);
        }
        // Both lists load on the one worker, the chats first.
        section("Chats", "/conversations", "conversations", "No chats yet. Find friends in Contacts.", this::chatRow);
        section("Calls", "/calls", "calls", "No calls yet.",
                call -> CallHistoryUi.row(this, call, () -> openChat(call.optString("conversation_id"))));
        button("Contacts", false, () -> new PhoneContacts(this, api, user.optString("display_name"), this).open());
        button("Profile photo", false, () -> pick("image/jpeg", PROFILE_PHOTO));
        button("Call mode", false, () -> CallContextsUi.show(this, this::home));
        button("New group call", false, this::newGroupCall);
        // The label reflects the lock as it is when home is built.
        button(new DevicePin(this).enabled() ? "Turn off app lock" : "App lock", false, this::appLock);
        if (PhoneBiometrics.available(this)) button("Fingerprint sign-in", false, this::enableFingerprint);
        button("Link a mobile number", false, () -> mobile("link"));
        button("Sign out", false, this::signOut);
    }

    /** A heading, and under it the rows for what the service lists at path, once it answers. */
    private void section(String heading, String path, String key, String empty, java.util.function.Function<JSONObject, View> row) {
        TextView title = FNFUi.label(this, heading, 18, FNFUi.INK);
        title.setPadding(0, FNFUi.dp(this, 18), 0, FNFUi.dp(this, 6));
        body.addView(title);
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        body.addView(rows);
        run(() -> api.call(path, "GET", null), result -> {
            // An answer that arrives after leaving home is dropped; one for an earlier build of
            // home goes into rows no longer shown.
            if (!screen.equals("home")) return;
            JSONArray list = result.optJSONArray(key);
            // A missing list is treated the same as an empty one.
            if (list == null || list.length() == 0) rows.addView(FNFUi.label(this, empty, 13, FNFUi.MUTED));
            else for (int i = 0; i < list.length(); i++) rows.addView(row.apply(list.optJSONObject(i)));
        }, error -> rows.addView(FNFUi.label(this, UiMessages.message(error), 13, FNFUi.MUTED)));
    }

    private View chatRow(JSONObject conversation) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, FNFUi.dp(this, 8), 0, FNFUi.dp(this, 8));
        row.addView(FNFUi.avatar(this, conversation.optString("title"), 42));
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(FNFUi.dp(this, 12), 0, 0, 0);
        text.addView(FNFUi.label(this, conversation.optString("title"), 16, FNFUi.INK));
        JSONObject last = conversation.optJSONObject("last_message");
        if (last != null) {
            TextView preview = FNFUi.label(this, last.optString("body_text"), 12, FNFUi.MUTED);
            preview.setSingleLine(true);
            text.addView(preview);
        }
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Transparent fill, so only the ripple shows when the row is pressed.
        row.setBackground(FNFUi.ripple(FNFUi.bg(0, FNFUi.dp(this, 12)), this));
        row.setOnClickListener(v -> openChat(conversation.optString("public_id")));
        return row;
    }

    // ---- a chat ----

    private void openChat(String id) {
        run(() -> {
            JSONObject result = api.call("/conversations/" + id, "GET", null);
            // A design the service changed meanwhile redraws with this chat.
            AppDesign.apply(this, api.call("/platform", "GET", null).optJSONObject("design"));
            return result;
        }, this::showChat, error -> toast(UiMessages.message(error)));
    }

    private void showChat(JSONObject result) {
        // chat is replaced here, so calls and file sends from this screen use this conversation.
        clear("chat");
        chat = result.optJSONObject("conversation");
        // The wallpaper stays until the next clear() removes it.
        body.setBackground(Appearance.wallpaper(this));
        title(chat.optString("title"));
        button("Voice call", true, () -> call("voice"));
        button("Video call", true, () -> call("video"));
        button("Shared media", false, () -> new SharedMediaGallery(this, api, chat, this).show());
        // Kept so onPause and onResume can pass those events to the sheet; chosen text is sent as
        // a message and the chat reloads.
        button("Share from cloud", false, () -> sheet = CloudLinks.open(this, false, "", text -> run(() ->
                api.call("/conversations/" + chat.getString("public_id") + "/messages", "POST",
                        ApiClient.object("body_text", text)), sent -> openChat(chat.optString("public_id")),
                error -> toast(UiMessages.message(error)))));
        button("Send file", false, () -> pick("*/*", SEND_FILE));
        // Messages and call events, in the order they happened.
        java.util.List<JSONObject> timeline = new java.util.ArrayList<>();
        for (String key : new String[]{"messages", "call_events"}) {
            JSONArray items = result.optJSONArray(key);
            // A missing array adds nothing.
            for (int i = 0; items != null && i < items.length(); i++) timeline.add(items.optJSONObject(i));
        }
        // The sort is stable, so at the same time a message stays ahead of a call event.
        timeline.sort(java.util.Comparator.comparingLong(item -> CallHistoryUi.epoch(item.optString("created_at"))));
        if (timeline.isEmpty()) body.addView(FNFUi.label(this, "No messages yet.", 13, FNFUi.MUTED));
        for (JSONObject message : timeline) {
            // A call event has kind and direction but no text of its own.
            if (message.has("kind") && message.has("direction") && !message.has("body_text")) {
                body.addView(CallHistoryUi.timeline(this, message));
                continue;
            }
            boolean mine = message.optString("direction").equals("outgoing");
            // A message with content.file shows as an attachment by name, not by its text.
            JSONObject file = message.optJSONObject("content") == null ? null : message.optJSONObject("content").optJSONObject("file");
            TextView bubble = FNFUi.label(this, file != null ? "Attachment · " + file.optString("name")
                    : message.optString("body_text"), 15, FNFUi.INK);
            bubble.setPadding(FNFUi.dp(this, 12), FNFUi.dp(this, 8), FNFUi.dp(this, 12), FNFUi.dp(this, 8));
            bubble.setBackground(FNFUi.bg(mine ? Appearance.outgoing(this) : Appearance.incoming(this), FNFUi.dp(this, 14)));
            CloudLinks.decorate(bubble);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = mine ? Gravity.END : Gravity.START;
            params.setMargins(0, FNFUi.dp(this, 6), 0, 0);
            body.addView(bubble, params);
        }
    }

    /**
     * Encrypts the chosen file with a fresh key, uploads it to this chat and sends it as a message
     * that carries the key, as the gallery and open read it.
     */
    private void sendFile(Uri uri) {
        // Read before the work starts, so it stays the same if the chat changes while the upload
        // runs.
        String conversation = chat.optString("public_id");
        run(() -> {
            byte[] data = read(uri);
            String name = uri.getLastPathSegment();
            try (Cursor row = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // The document's display name replaces the URI's last segment when the provider
                // gives one.
                if (row != null && row.moveToFirst()) name = row.getString(0);
            }
            String mime = getContentResolver().getType(uri);
            // Falls back to the extension: "report.PDF" gives "pdf"; a name with no dot uses the
            // whole name.
            if (mime == null) mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT));
            if (mime == null) mime = "application/octet-stream";
            JSONObject file = ApiClient.object("name", name, "mime", mime);
            // Adds the key and IV to file, which goes into the message content, so whoever reads
            // the message can decrypt.
            byte[] sealed = ChatCrypto.encryptFile(data, file);
            // The bytes sent are ciphertext, so they go as octet-stream, while the category still
            // comes from the real type.
            JSONObject media = api.upload(conversation, sealed, name, "application/octet-stream",
                    mime.startsWith("image/") ? "image" : mime.startsWith("video/") ? "video" : "file");
            return api.call("/conversations/" + conversation + "/messages", "POST", ApiClient.object(
                    "media_public_id", media.getString("media_public_id"), "content", ApiClient.object("file", file)));
        }, sent -> openChat(conversation), error -> toast(UiMessages.message(error)));
    }

    @Override
    public void chat(String publicId) {
        // Posting the person's id gives the conversation to open.
        run(() -> api.call("/conversations", "POST", ApiClient.object("user_id", publicId)),
                conversation -> openChat(conversation.optString("public_id")), error -> toast(UiMessages.message(error)));
    }

    @Override
    public void permission(Runnable granted) {
        ask(granted, Manifest.permission.READ_CONTACTS);
    }

    /** Runs granted once the person has allowed every one of the permissions. */
    private void ask(Runnable next, String... permissions) {
        java.util.List<String> missing = new java.util.ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet held are asked for.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) {
            // With all of them already held, next runs at once and nothing is stored.
            next.run();
            return;
        }
        granted = next;
        requestPermissions(missing.toArray(new String[0]), PERMISSIONS);
    }

    /** A call needs the microphone, and a video call the camera too. */
    private void askForCall(String kind, Runnable start) {
        if (kind.equals("video")) ask(start, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        else ask(start, Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request != PERMISSIONS || granted == null) return;
        // Cleared before the results are checked, so a denial leaves nothing waiting.
        Runnable next = granted;
        granted = null;
        for (int result : results) {
            // Any denial drops next and shows the toast.
            if (result != PackageManager.PERMISSION_GRANTED) {
                toast("FNF needs your permission for this.");
                return;
            }
        }
        next.run();
    }

    // ---- calls ----

    /** The service creates the call and rings the other person; the call screen opens. */
    private void call(String kind) {
        // With no peer, the chat title names the other side.
        JSONObject peer = chat.optJSONObject("peer");
        String conversation = chat.optString("public_id");
        Runnable start = () -> run(() -> api.call("/calls", "POST", ApiClient.object("conversation_id", conversation, "kind", kind)),
                created -> startActivity(new Intent(this, CallActivity.class)
                        .putExtra("call_id", created.optString("public_id")).putExtra("kind", kind)
                        .putExtra("peer_name", peer == null ? chat.optString("title") : peer.optString("display_name"))
                        .putExtra("ice", String.valueOf(created.optJSONArray("ice_servers")))
                        .putExtra("moderation", String.valueOf(created.optJSONObject("moderation")))
                        .putExtra("conversation_id", conversation)),
                error -> toast(UiMessages.message(error)));
        // The permissions come first; the call is created only after they are allowed.
        askForCall(kind, start);
    }

    /** Choose people from the chats, then start a voice or video group call with them. */
    private void newGroupCall() {
        clear("group");
        title("New group call");
        LinearLayout people = new LinearLayout(this);
        people.setOrientation(LinearLayout.VERTICAL);
        body.addView(people);
        run(() -> api.call("/conversations", "GET", null), result -> {
            JSONArray list = result.optJSONArray("conversations");
            java.util.Set<String> listed = new java.util.HashSet<>();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject peer = list.optJSONObject(i).optJSONObject("peer");
                // Only direct chats count, and each person once: add() returns false for a repeat.
                if (!list.optJSONObject(i).optString("kind").equals("direct") || peer == null || !listed.add(peer.optString("public_id"))) continue;
                ConferenceMemberRow row = new ConferenceMemberRow(this, peer.optString("display_name"));
                // The tag holds the person's id, which startGroup sends.
                row.setTag(peer.optString("public_id"));
                people.addView(row);
            }
            if (listed.isEmpty()) people.addView(FNFUi.label(this, "Start a chat first, then call together.", 13, FNFUi.MUTED));
        }, error -> toast(UiMessages.message(error)));
        button("Start voice group call", true, () -> startGroup("voice", people));
        button("Start video group call", true, () -> startGroup("video", people));
        button("Back", false, this::home);
    }

    private void startGroup(String kind, LinearLayout people) {
        JSONArray chosen = new JSONArray();
        for (int i = 0; i < people.getChildCount(); i++) {
            View row = people.getChildAt(i);
            // The instanceof check skips the hint label that can sit in the list.
            if (row instanceof ConferenceMemberRow && ((ConferenceMemberRow) row).isChecked()) chosen.put(row.getTag());
        }
        if (chosen.length() == 0) {
            toast("Choose who to call.");
            return;
        }
        // The service's room answer opens the group call screen.
        Runnable start = () -> run(() -> api.call("/group-calls", "POST", ApiClient.object("user_ids", chosen, "kind", kind)),
                room -> MeshCallActivity.launch(this, room), error -> toast(UiMessages.message(error)));
        askForCall(kind, start);
    }

    void callEventDetails(String label) {
        builder().setTitle("Call details").setMessage(label).setPositiveButton("Close", null).show();
    }

    @Override
    public AlertDialog.Builder builder() {
        return new ProtectedDialogBuilder(this);
    }

    @Override
    public JSONObject decode(JSONObject message) {
        JSONObject content = message.optJSONObject("content");
        // The content is returned as it is, or an empty object when there is none.
        return content == null ? new JSONObject() : content;
    }

    /** Shows a photo; other files by name and size. */
    @Override
    public void open(JSONObject message, JSONObject content) {
        JSONObject file = content.optJSONObject("file");
        run(() -> {
            byte[] data = api.download(message.getString("media_public_id"));
            // Only a message with a file description is decrypted; others are shown as downloaded.
            if (file != null) data = ChatCrypto.decryptFile(data, file);
            // Bytes that are not an image give no Bitmap, so the answer step falls back to the
            // size dialog.
            return ApiClient.object("size", data.length, "image", BitmapFactory.decodeByteArray(data, 0, data.length));
        }, result -> {
            // The file's own name wins; without one, the message text, or "Attachment".
            String name = file == null ? message.optString("body_text", "Attachment") : file.optString("name", "Attachment");
            Object image = result.opt("image");
            if (image instanceof Bitmap) picture(name, (Bitmap) image);
            else builder().setTitle(name).setMessage(result.optInt("size") + " bytes").setPositiveButton("Close", null).show();
        }, error -> toast(UiMessages.message(error)));
    }

    private void picture(String title, Bitmap bitmap) {
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        // Keeps the image's shape as it scales to the dialog.
        image.setAdjustViewBounds(true);
        image.setContentDescription(title);
        builder().setTitle(title).setView(image).setPositiveButton("Close", null).show();
    }

    @Override
    public void profile() {
        JSONObject peer = chat.optJSONObject("peer");
        // The peer of the chat last shown; a group without a peer has no photo.
        String key = peer == null ? "" : peer.optString("avatar_key");
        if (key.isEmpty()) {
            toast("No profile photo yet.");
            return;
        }
        run(() -> {
            byte[] data = api.avatar(key);
            return ApiClient.object("image", BitmapFactory.decodeByteArray(data, 0, data.length));
        }, result -> {
            if (result.opt("image") instanceof Bitmap) picture(peer.optString("display_name"), (Bitmap) result.opt("image"));
            else toast("Photo unavailable.");
        }, error -> toast(UiMessages.message(error)));
    }

    // ---- app lock and fingerprint ----

    private void appLock() {
        DevicePin lock = new DevicePin(this);
        if (lock.enabled()) {
            // Turning the lock off needs no PIN.
            lock.clear();
            toast("App lock is off.");
            home();
            return;
        }
        clear("applock");
        title("App lock");
        body.addView(FNFUi.label(this, "FNF will ask for this PIN each time it opens.", 14, FNFUi.MUTED));
        EditText first = pinField("New app lock PIN");
        EditText second = pinField("Enter app lock PIN again");
        TextView status = FNFUi.label(this, "", 13, FNFUi.MUTED);
        button("Turn on app lock", true, () -> {
            String pin = first.getText().toString();
            // Exactly six digits, entered the same in both fields.
            if (!pin.matches("[0-9]{6}") || !pin.equals(second.getText().toString())) {
                status.setText("Enter the same six-digit PIN in both fields.");
                return;
            }
            // The PIN is stored on the worker, under the signed-in user as owner.
            run(() -> { lock.set(userId(), pin); return new JSONObject(); }, ok -> {
                toast("App lock is on.");
                home();
            }, error -> status.setText(UiMessages.message(error)));
        });
        body.addView(status);
        button("Back", false, this::home);
    }

    private EditText pinField(String hint) {
        EditText pin = new EditText(this);
        pin.setHint(hint);
        // A number keypad, with the digits hidden.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        body.addView(pin);
        return pin;
    }

    /** A new key for this phone, registered with the service; the trust entry remembers it. */
    private void enableFingerprint() {
        String phone = me.optJSONObject("user").optString("phone");
        run(() -> {
            // The public key and this device's id are sent to the service, which answers with a
            // token for the trust entry.
            String key = PhoneBiometrics.create(userId(), api.device);
            JSONObject result = api.call("/auth/phone/biometric", "POST", ApiClient.object("public_key", key, "device_id", api.device));
            PhoneTrustStore trust = new PhoneTrustStore(this);
            JSONObject old = trust.get(phone);
            // The entry keeps the country it had, and is empty when there was none.
            trust.put(phone, ApiClient.object("token", result.getString("trusted_device_token"), "user", userId(),
                    "country", old == null ? "" : old.optString("country"), "biometric", true));
            return result;
        }, ok -> toast("Fingerprint sign-in is on for this phone."), error -> toast(UiMessages.message(error)));
    }

    private void approveDevice() {
        clear("approve");
        // Held so clear() can close it when another screen opens.
        deviceCode = new PendingDeviceCode(this, api, userId(), body, this);
        button("Back", false, this::home);
    }

    @Override
    public void verified(JSONObject result, TextView feedback) {
        // Only an approved answer counts; open() then reloads /me, so home stops offering
        // approval.
        if (!result.optBoolean("approved")) return;
        toast("This device is approved.");
        open();
    }

    private void signOut() {
        // Signed out either way, since a failed logout still leaves this device signed out.
        run(() -> { api.logout(); return new JSONObject(); }, ok -> signedOut("login", "", null),
                error -> signedOut("login", "", null));
        // Removed at once, before the logout answer arrives.
        getSharedPreferences("push", MODE_PRIVATE).edit().remove("account").apply();
    }

    @Override
    public void onBackPressed() {
        // Sign-in steps go back to phone sign-in; linking, a chat, device approval, app lock and
        // group choice go home; other screens leave as usual.
        if (screen.startsWith("mobile:") && !screen.equals("mobile:link") || screen.equals("phone:signup")
                || screen.equals("phone:pin_recovery")) signedOut("login", "", null);
        else if (screen.equals("approve") || screen.equals("mobile:link") || screen.equals("chat")
                || screen.equals("applock") || screen.equals("group")) home();
        else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The cloud sheet, if one was opened, is told about pause and resume.
        if (sheet != null) sheet.pause();
    }

    /** Back in front, after a call screen or another app, home and a chat reload as opening them does. */
    @Override
    protected void onResume() {
        super.onResume();
        if (sheet != null) sheet.resume();
        // Coming back to home or a chat reloads it, so a finished call or a new message shows.
        if (screen.equals("home")) home();
        else if (screen.equals("chat")) openChat(chat.optString("public_id"));
    }

    @Override
    protected void onDestroy() {
        if (phoneEntry != null) phoneEntry.stop();
        SimPilot.stop();
        // shutdownNow interrupts the running task and drops queued ones; answers already posted
        // are dropped by the isDestroyed check in run().
        work.shutdownNow();
        super.onDestroy();
    }
}
