/*
 * Builds and drives an SMS phone-verification form inside the supplied LinearLayout, with
 * behaviour chosen by the purpose string (compared against login, register, recovery and link).
 * build must run first: it appends every widget and then calls showCode to switch between the send
 * step and the code step. start posts the number and stores the returned challenge, and verify
 * posts that challenge with the typed code, device details and the extra fields. Both requests go
 * through Host.run, and the shared busy flag stops a second request from starting while one is
 * pending.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeMobileAuth {
    /**
     * Callbacks into the owning screen. run executes a request task and passes its result or
     * exception to one of the two consumers, switchTo and backup move to another form, and
     * complete receives the verified response.
     */
    interface Host {
        void run(Callable<JSONObject> task, Consumer<JSONObject> success, Consumer<Exception> failure);
        void switchTo(String mode);
        void backup();
        void complete(String mode, JSONObject result);
    }

    final Activity activity;
    final ApiClient api;
    final LinearLayout body;
    final Host host;
    final String purpose;
    /**
     * Holds the purpose-specific inputs keyed by the request field name each value is sent under
     * at verify time.
     */
    final Map<String, EditText> fields = new LinkedHashMap<>();
    EditText phone;
    EditText code;
    Button send;
    Button verify;
    Button resend;
    Button change;
    TextView status;
    /**
     * Stays empty until a start request succeeds, and is emptied again by the "Use another number"
     * button.
     */
    String challenge = "";
    long nextSend;
    /**
     * Set by start and verify before calling host.run and cleared in both callbacks, so repeated
     * taps are ignored until the request finishes.
     */
    boolean busy = false;
    final Handler ui = new Handler(Looper.getMainLooper());
    // Counts down the resend cooldown once per second while the view is attached.
    final Runnable tick = new Runnable() {
        @Override public void run() {
            // Once the form leaves the window the tick is not re-posted, which ends the countdown
            // loop.
            if (!body.isAttachedToWindow()) return;
            // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, so the label
            // reads "2s". Any value at or past the deadline yields 0.
            long left = Math.max(0, (nextSend - System.currentTimeMillis() + 999) / 1000);
            // Resend stays disabled while another request is pending, even after the cooldown
            // ends.
            resend.setEnabled(left == 0 && !busy);
            resend.setText(left > 0 ? "Send another code in " + left + "s" : "Send another code");
            if (left > 0) ui.postDelayed(this, 1000);
        }
    };

    NativeMobileAuth(Activity activity, ApiClient api, LinearLayout body, Host host, String purpose) {
        this.activity = activity;
        this.api = api;
        this.body = body;
        this.host = host;
        this.purpose = purpose;
    }

    EditText field(String hint, boolean secret) {
        EditText e = new EditText(activity);
        e.setHint(hint);
        e.setTextColor(FNFUi.INK);
        e.setHintTextColor(FNFUi.MUTED);
        e.setSingleLine(true);
        e.setPadding(FNFUi.dp(activity, 14), FNFUi.dp(activity, 12), FNFUi.dp(activity, 14), FNFUi.dp(activity, 12));
        e.setBackground(FNFUi.bg(FNFUi.PALE, FNFUi.dp(activity, 12)));
        if (secret) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            e.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, 0, 0, FNFUi.dp(activity, 10));
        body.addView(e, p);
        return e;
    }

    Button button(String label, Runnable action) {
        Button b = new Button(activity);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(FNFUi.BLUE);
        b.setBackground(FNFUi.ripple(FNFUi.bg(0xffe6f2ff, FNFUi.dp(activity, 12)), activity));
        b.setOnClickListener(v -> action.run());
        body.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return b;
    }

    /**
     * Widgets appear in the order they are added to body. showCode runs only after send, code,
     * verify, resend and change all exist, because it touches all of them.
     */
    void build(boolean backup) {
        phone = field("Mobile number with country code (+91)", false);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        if (Build.VERSION.SDK_INT >= 26) phone.setAutofillHints(View.AUTOFILL_HINT_PHONE);
        if (purpose.equals("register")) {
            fields.put("display_name", field("Display name", false));
            fields.put("username", field("Username", false));
            fields.put("email", field("Email address (optional)", false));
        }
        if (purpose.equals("recovery") || purpose.equals("link")) {
            // Link asks for the current password, which start sends. Recovery takes a new
            // password, which is sent only with verify.
            fields.put("password", field(purpose.equals("link") ? "Current account password" : "New password (12+ characters)", true));
        }
        send = button("Send verification code", this::start);
        code = field("Six-digit SMS code", false);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter caps the input at six characters. The number input type limits the
        // keyboard to digits.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        if (Build.VERSION.SDK_INT >= 26) code.setAutofillHints("smsOTPCode");
        code.setVisibility(View.GONE);
        verify = button(purpose.equals("link") ? "Verify mobile number" : purpose.equals("recovery") ? "Verify & update password" : purpose.equals("register") ? "Verify & create account" : "Verify & sign in", this::verify);
        resend = button("Send another code", this::start);
        // Resets to the send step so a different number can be entered. The old challenge is
        // dropped, so the next verify needs a fresh start.
        change = button("Use another number", () -> {
            challenge = "";
            phone.setEnabled(true);
            code.setText("");
            showCode(false);
        });
        showCode(false);
        status = FNFUi.label(activity, "SMS codes expire after 5 minutes. Your encryption keys are not recovered by SMS.", 12, FNFUi.MUTED);
        body.addView(status);
        if (!purpose.equals("link")) {
            if (backup) button("Use password / email instead", host::backup);
            if (purpose.equals("login")) {
                button("Create an account", () -> host.switchTo("register"));
                button("Forgot password", () -> host.switchTo("recovery"));
            } else button("Return to sign in", () -> host.switchTo("login"));
        }
    }

    void showCode(boolean on) {
        code.setVisibility(on ? View.VISIBLE : View.GONE);
        verify.setVisibility(on ? View.VISIBLE : View.GONE);
        resend.setVisibility(on ? View.VISIBLE : View.GONE);
        change.setVisibility(on ? View.VISIBLE : View.GONE);
        send.setVisibility(on ? View.GONE : View.VISIBLE);
        // Send is re-enabled on every switch so that returning from the code step leaves it
        // usable.
        send.setEnabled(true);
    }

    void start() {
        if (busy) return;
        busy = true;
        String number = phone.getText().toString();
        String password = fields.containsKey("password") ? fields.get("password").getText().toString() : "";
        send.setEnabled(false);
        resend.setEnabled(false);
        status.setText("Requesting your verification code…");
        // Link uses the account endpoint and includes the password. All other purposes send an
        // empty password.
        host.run(() -> api.call(purpose.equals("link") ? "/account/phone/start" : "/auth/mobile/start", "POST", ApiClient.object("purpose", purpose, "phone", number, "password", purpose.equals("link") ? password : "")), r -> {
            busy = false;
            challenge = r.optString("challenge");
            // The server may set the cooldown. Without resend_after it defaults to 45 s, so
            // nextSend = now + 45000 ms.
            nextSend = System.currentTimeMillis() + r.optInt("resend_after", 45) * 1000L;
            // The number is locked once a code is issued, so the verified code belongs to the
            // number that requested it.
            phone.setEnabled(false);
            showCode(true);
            code.setText("");
            status.setText(r.optString("message"));
            // Starts the per-second countdown on the resend button.
            ui.post(tick);
        }, e -> {
            busy = false;
            send.setEnabled(true);
            resend.setEnabled(true);
            status.setText(UiMessages.message(e));
        });
    }

    void verify() {
        if (busy) return;
        busy = true;
        verify.setEnabled(false);
        Map<String, String> values = new HashMap<>();
        // Field text, the challenge and the code are copied before the task runs, so the request
        // carries the values present when verify was tapped.
        for (Map.Entry<String, EditText> f : fields.entrySet()) values.put(f.getKey(), f.getValue().getText().toString());
        String proof = challenge;
        String otp = code.getText().toString();
        status.setText("Verifying your code…");
        host.run(() -> {
            JSONObject in = ApiClient.object("challenge", proof, "code", otp, "client_type", "android", "device_id", api.device, "device_name", Build.MANUFACTURER + " " + Build.MODEL, "app_version", BuildConfig.VERSION_NAME);
            for (Map.Entry<String, String> f : values.entrySet()) in.put(f.getKey(), f.getValue());
            JSONObject r = api.call(purpose.equals("link") ? "/account/phone/complete" : "/auth/mobile/complete", "POST", in);
            // The session is stored only when the response contains an access token.
            if (r.has("access_token")) api.session(r);
            return r;
        }, r -> {
            busy = false;
            code.setText("");
            // Clears the secret inputs, which are the only ones built with the password variation
            // bit, before handing the response to the host.
            for (EditText e : fields.values()) if ((e.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) e.setText("");
            host.complete(purpose, r);
        }, e -> {
            busy = false;
            // On failure only the verify button is re-enabled, and the typed code is kept so it
            // can be retried.
            verify.setEnabled(true);
            status.setText(UiMessages.message(e));
        });
    }
}
