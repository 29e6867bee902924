package com.quarelio.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The launcher: sign-in when there is no session, the app lock when one is set, then home. Screens
 * are built in code into one body; network work runs on a background executor and its results
 * come back on the UI thread.
 */
public final class MainActivity extends Activity implements NativePhoneEntry.Host,
        NativeMobileAuth.Host, PendingDeviceCode.Host {
    private static final int SMS_CONSENT = 41;
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private ApiClient api;
    private LinearLayout body;
    private NativePhoneEntry phoneEntry;
    private PendingDeviceCode deviceCode;
    private JSONObject me;
    private String screen = "";

    @Override
    protected void onCreate(Bundle state) {
        Appearance.prepare(this);
        super.onCreate(state);
        api = ApiClient.get(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Appearance.surface(this));
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = FNFUi.dp(this, 24);
        body.setPadding(pad, pad, pad, pad);
        scroll.addView(body);
        setContentView(scroll);
        AndroidCompat.insets(this, scroll, true);
        open();
    }

    @Override
    public void run(Callable<JSONObject> task, Consumer<JSONObject> done, Consumer<Exception> failed) {
        work.execute(() -> {
            try {
                JSONObject result = task.call();
                runOnUiThread(() -> { if (!isDestroyed()) done.accept(result); });
            } catch (Exception e) {
                runOnUiThread(() -> { if (!isDestroyed()) failed.accept(e); });
            }
        });
    }

    private void clear(String next) {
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, FNFUi.dp(this, 52));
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
            if (!api.ensureSession()) return new JSONObject();
            JSONObject account = api.call("/me", "GET", null);
            RatchetStore identity = RatchetStore.get(this, api, account.getJSONObject("user").getString("public_id"),
                    notice -> runOnUiThread(() -> toast(notice)));
            if (!identity.readyForCalls()) {
                identity.initialize();
                account = api.call("/me", "GET", null);
            }
            return account;
        }, account -> {
            if (!account.has("user")) { signedOut("login", "", null); return; }
            me = account;
            getSharedPreferences("push", 0).edit().putString("account", userId()).apply();
            DevicePin lock = new DevicePin(this);
            if (lock.enabled() && lock.owner().equals(userId())) unlock(lock);
            else home();
        }, error -> {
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
        if (request == SMS_CONSENT && result == RESULT_OK && phoneEntry != null) phoneEntry.smsResult(data);
    }

    /** Keeps the session and this phone's trust for the number, then opens the app. */
    @Override
    public void authenticated(JSONObject response, String country) {
        try {
            api.session(response);
            JSONObject user = response.getJSONObject("user");
            PhoneTrustStore trust = new PhoneTrustStore(this);
            JSONObject old = trust.get(phoneEntry.normalized);
            trust.put(phoneEntry.normalized, ApiClient.object("token", response.optString("trusted_device_token"),
                    "user", user.getString("public_id"), "country", country, "biometric",
                    old != null && old.optString("user").equals(user.getString("public_id")) && old.optBoolean("biometric")));
        } catch (Exception e) {
            toast(UiMessages.message(e));
            return;
        }
        open();
    }

    @Override
    public void complete(String mode, JSONObject result) {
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
        EditText pin = new EditText(this);
        pin.setHint("App lock PIN");
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        body.addView(pin);
        TextView status = FNFUi.label(this, "", 13, FNFUi.MUTED);
        button("Unlock", true, () -> {
            String value = pin.getText().toString();
            run(() -> { lock.verify(value); return new JSONObject(); }, ok -> home(), error -> {
                pin.setText("");
                status.setText(UiMessages.message(error));
            });
        });
        body.addView(status);
        button("Sign out", false, this::signOut);
    }

    private void home() {
        clear("home");
        JSONObject user = me.optJSONObject("user");
        title(user.optString("display_name"));
        body.addView(FNFUi.label(this, user.optString("phone"), 14, FNFUi.MUTED));
        if (!me.optBoolean("device_approved")) {
            body.addView(FNFUi.label(this, "This device is not approved for encrypted calls yet.", 13, FNFUi.MUTED));
            button("Approve this device", false, this::approveDevice);
        }
        button("Link a mobile number", false, () -> mobile("link"));
        button("Sign out", false, this::signOut);
    }

    private void approveDevice() {
        clear("approve");
        deviceCode = new PendingDeviceCode(this, api, userId(), body, this);
        button("Back", false, this::home);
    }

    @Override
    public void verified(JSONObject result, TextView feedback) {
        toast("This device is approved.");
        open();
    }

    private void signOut() {
        run(() -> { api.logout(); return new JSONObject(); }, ok -> signedOut("login", "", null),
                error -> signedOut("login", "", null));
        getSharedPreferences("push", 0).edit().remove("account").apply();
    }

    @Override
    public void onBackPressed() {
        if (screen.startsWith("mobile:") && !screen.equals("mobile:link") || screen.equals("phone:signup")
                || screen.equals("phone:pin_recovery")) signedOut("login", "", null);
        else if (screen.equals("approve") || screen.equals("mobile:link")) home();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (phoneEntry != null) phoneEntry.stop();
        SimPilot.stop();
        work.shutdownNow();
        super.onDestroy();
    }
}
