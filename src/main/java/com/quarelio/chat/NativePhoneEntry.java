/*
 * Builds and drives a phone sign-in, sign-up or PIN-recovery form inside the given layout, with
 * the form chosen by purpose. build lays out the widgets. login posts the number and PIN, and
 * falls into start when the server asks for a device code. start requests a code and reveals the
 * code panel; six typed or SMS-filled digits trigger verify, which hands the response to the host
 * or switches to resetPin. Network work goes through host.run with success and failure callbacks,
 * and the busy and alive flags gate the actions; challenge, normalized and resendAt carry state
 * between steps.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NativePhoneEntry {
    /**
     * Callbacks the owner supplies: run executes work and reports to done or failed, authenticated
     * receives a finished sign-in, change switches to another purpose with the current number and
     * country, backup opens other options, and consent receives the SMS consent intent.
     */
    interface Host {
        void run(Callable<JSONObject> work, Consumer<JSONObject> done, Consumer<Exception> failed);
        void authenticated(JSONObject response, String country);
        void change(String purpose, String phone, String country);
        void backup();
        void consent(Intent intent);
    }

    final Activity activity;
    final ApiClient api;
    final PhoneTrustStore trust;
    final LinearLayout body;
    final Host host;
    final String purpose;
    /**
     * alive turns false in stop and the callbacks check it; busy is true while a request started
     * here is pending, so a second action is refused.
     */
    boolean alive = true;
    boolean busy = false;
    boolean receiverOn = false;
    String approvalUser = "";
    boolean approvalAvailable = false;
    /**
     * Empty until start succeeds; afterwards it means a code was sent, so start switches to
     * fallback for login and the otp watcher may call verify.
     */
    String challenge = "";
    /**
     * pendingSms holds a code parsed from an SMS that can arrive before the challenge is known;
     * lastCode blocks resubmitting the same six digits.
     */
    String pendingSms = "";
    String lastCode = "";
    String normalized = "";
    /**
     * Epoch milliseconds before which another code or delivery option is refused.
     */
    long resendAt;
    EditText phone;
    EditText pin;
    EditText otp;
    PhoneCountries countries;
    TextView status;
    Button primary;
    Button resend;
    LinearLayout codePanel;
    CancellationSignal biometric;

    NativePhoneEntry(Activity activity, ApiClient api, LinearLayout body, Host host, String purpose) {
        this.activity = activity;
        this.api = api;
        this.body = body;
        this.host = host;
        this.purpose = purpose;
        trust = new PhoneTrustStore(activity);
    }

    /**
     * Creates a themed single-line field; secure fields take digits only and are masked, others
     * use the phone keypad, and a maxLength of zero or less leaves length unlimited.
     */
    EditText input(String hint, boolean secure, int maxLength) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setTextColor(FNFUi.INK);
        field.setHintTextColor(FNFUi.MUTED);
        field.setPadding(FNFUi.dp(activity, 16), FNFUi.dp(activity, 15), FNFUi.dp(activity, 16), FNFUi.dp(activity, 15));
        field.setBackground(FNFUi.bg(FNFUi.PALE, FNFUi.dp(activity, 14)));
        field.setInputType(secure ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_PHONE);
        if (secure) field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        if (maxLength > 0) field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return field;
    }

    Button button(String text, boolean primary, Runnable action) {
        Button value = new Button(activity);
        value.setText(text);
        // The tag keeps the original label so ready can restore it after temporary text such as
        // "Signing in…".
        value.setTag(text);
        value.setAllCaps(false);
        value.setTextSize(16);
        value.setTextColor(primary ? Color.WHITE : FNFUi.BLUE);
        value.setBackground(FNFUi.ripple(FNFUi.bg(primary ? FNFUi.BLUE : 0xffeaf4fc,
            FNFUi.dp(activity, 16)), activity));
        FNFUi.feedback(value);
        // Clicks are ignored once stop has cleared alive.
        value.setOnClickListener(v -> { if (alive) action.run(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            FNFUi.dp(activity, 54));
        params.setMargins(0, FNFUi.dp(activity, 10), 0, 0);
        body.addView(value, params);
        return value;
    }

    /**
     * Must run before any action method, since login, start and verify use the fields and buttons
     * created here. The login purpose gets a PIN field, a Sign in button, an optional fingerprint
     * button and sign-up and forgot-PIN links; every other purpose gets a send-code arrow and a
     * back link. The code panel stays hidden until start succeeds.
     */
    void build(String initialPhone, String initialCountry, boolean includeBackup) throws Exception {
        TextView hint = FNFUi.label(activity, purpose.equals("login") ? "Your number. Your circle." :
            (purpose.equals("signup") ? "Join your friends on FNF" :
                "Reset your sign-in PIN"), 15, FNFUi.MUTED);
        hint.setPadding(0, 0, 0, FNFUi.dp(activity, 22));
        body.addView(hint);
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        // Falls back to IN when no country is passed.
        countries = new PhoneCountries(activity, initialCountry == null ? "IN" : initialCountry);
        line.addView(countries.spinner, new LinearLayout.LayoutParams(
            FNFUi.dp(activity, 124), FNFUi.dp(activity, 58)));
        phone = input("Mobile number", false, 18);
        if (Build.VERSION.SDK_INT >= 26) phone.setAutofillHints("phoneNumber");
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        fieldParams.setMargins(FNFUi.dp(activity, 9), 0, 0, 0);
        line.addView(phone, fieldParams);
        body.addView(line);
        phone.setText(initialPhone == null ? "" : initialPhone);
        status = FNFUi.label(activity, "", 13, FNFUi.MUTED);
        if (purpose.equals("login")) {
            pin = input("Six-digit sign-in PIN", true, 6);
            pin.setImeOptions(EditorInfo.IME_ACTION_DONE);
            LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pinParams.setMargins(0, FNFUi.dp(activity, 14), 0, 0);
            body.addView(pin, pinParams);
            primary = button("Sign in", true, this::login);
            pin.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) { login(); return true; }
                return false;
            });
            if (PhoneBiometrics.available(activity)) button("Use fingerprint", false, this::fingerprint);
            LinearLayout alternatives = new LinearLayout(activity);
            Button signup = new Button(activity); Button forgot = new Button(activity);
            for (Button alternative : new Button[]{signup, forgot}) {
                alternative.setAllCaps(false);
                alternative.setTextColor(FNFUi.BLUE);
                alternative.setBackgroundColor(Color.TRANSPARENT);
                alternatives.addView(alternative, new LinearLayout.LayoutParams(0,
                    FNFUi.dp(activity, 52), 1));
            }
            signup.setText("Sign up");
            forgot.setText("Forgot PIN?");
            signup.setOnClickListener(v -> host.change("signup", phone.getText().toString(),
                countries.country()));
            forgot.setOnClickListener(v -> host.change("pin_recovery", phone.getText().toString(),
                countries.country()));
            body.addView(alternatives);
        } else {
            primary = button("→", true, this::start);
            primary.setContentDescription("Send verification code");
            button("Back to sign in", false, () -> host.change("login",
                phone.getText().toString(), countries.country()));
        }
        codePanel = new LinearLayout(activity);
        codePanel.setOrientation(LinearLayout.VERTICAL);
        codePanel.setVisibility(View.GONE);
        TextView codeHint = FNFUi.label(activity, "Enter your six-digit verification code", 14,
            FNFUi.INK);
        codeHint.setPadding(0, FNFUi.dp(activity, 20), 0, FNFUi.dp(activity, 8));
        codePanel.addView(codeHint);
        otp = input("••••••", false, 6);
        otp.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (Build.VERSION.SDK_INT >= 26) otp.setAutofillHints("smsOTPCode");
        otp.setTextSize(26);
        otp.setGravity(Gravity.CENTER);
        otp.setLetterSpacing(.3f);
        codePanel.addView(otp);
        resend = new Button(activity);
        resend.setAllCaps(false);
        resend.setTextColor(FNFUi.BLUE);
        resend.setText("Send another code");
        resend.setOnClickListener(v -> start());
        codePanel.addView(resend);
        body.addView(codePanel);
        // Auto-submits on the sixth digit, but only once a challenge exists, while nothing is
        // busy, and when the value differs from the last submitted code, so setting the same
        // failed code again does not resend it.
        otp.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 6 && !s.toString().equals(lastCode) && !busy && !challenge.isEmpty()) verify(s.toString());
            }
            public void afterTextChanged(Editable s) {}
        });
        // status is added after the code panel so messages appear beneath it.
        body.addView(status);
        TextView note = FNFUi.label(activity, "Country is suggested from your IP. You can change it.", 11, FNFUi.MUTED);
        note.setPadding(0, FNFUi.dp(activity, 12), 0, 0);
        body.addView(note);
        TextView privacy = FNFUi.label(activity, "Phone sign-in & contacts privacy", 12, FNFUi.BLUE);
        privacy.setPadding(0, FNFUi.dp(activity, 8), 0, 0);
        privacy.setOnClickListener(v -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://chat.example/pages/phone-privacy"))));
        body.addView(privacy);
        if (includeBackup) button("Other sign-in options", false, host::backup);
        // Asks the server for a suggested country and applies it only if the user has not picked
        // one and the number field is still empty; failures are ignored.
        host.run(() -> api.call("/auth/country", "GET", null), response -> {
            if (alive && !countries.selectedByUser && phone.getText().length() == 0) {
                countries.select(response.optString("country", "IN"));
            }
        }, error -> { });
    }

    /**
     * Fields shared by the requests: country, the normalized number from the last number() call,
     * device id, device name and app version. number() must run first or the phone value is stale
     * or empty.
     */
    JSONObject client() throws Exception {
        return ApiClient.object("country", countries.country(), "phone", normalized,
            "client_type", "android", "device_id", api.device,
            "device_name", Build.MANUFACTURER + " " + Build.MODEL,
            "app_version", BuildConfig.VERSION_NAME);
    }

    /**
     * Normalizes the typed number for the selected country into normalized; an empty result counts
     * as invalid and shows a hint.
     */
    boolean number() {
        normalized = countries.normalize(phone.getText().toString());
        if (normalized.isEmpty()) {
            status.setText("Enter your mobile number and choose its country code.");
            return false;
        }
        return true;
    }

    /**
     * Clears busy, re-enables the primary button and restores its tagged label.
     */
    void ready() {
        busy = false;
        primary.setEnabled(true);
        Object label = primary.getTag();
        if (label instanceof String) primary.setText((String) label);
    }

    /**
     * Shared failure callback: after stop it does nothing; otherwise it unlocks the form, logs
     * only the exception class and HTTP status, and shows a user-facing message.
     */
    void fail(Exception error) {
        if (!alive) return;
        ready();
        Log.w("FNFNetwork", "Sign-in action failed: " + error.getClass().getSimpleName() +
            (error instanceof ApiClient.ApiException ? " HTTP " +
                ((ApiClient.ApiException) error).status : ""));
        status.setText(UiMessages.message(error));
    }

    /**
     * Checks the number and a six-digit PIN locally first; for example "12345" is rejected before
     * any request.
     */
    void login() {
        if (!alive || busy) return;
        if (!number()) return;
        String code = pin.getText().toString();
        if (!code.matches("[0-9]{6}")) {
            status.setText("Enter your separate six-digit sign-in PIN.");
            return;
        }
        busy = true;
        primary.setEnabled(false);
        primary.setText("Signing in…");
        ((InputMethodManager) activity.getSystemService(
            Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pin.getWindowToken(), 0);
        status.setText("Signing you in…");
        host.run(() -> {
            JSONObject value = client();
            // A stored trusted-device token for this number, if present, is sent along with the
            // PIN.
            JSONObject trusted = trust.get(normalized);
            value.put("pin", code);
            if (trusted != null) value.put("trusted_device_token", trusted.optString("token"));
            return api.call("/auth/phone/login", "POST", value);
        }, response -> {
            if (!alive) return;
            ready();
            // When the server requires a device code, a replacement device id is saved first and
            // the approval details are kept for start; ready already cleared busy, so start is not
            // blocked.
            if (response.optBoolean("requires_device_otp")) {
                if (!response.optString("replacement_device_id").isEmpty()) {
                    api.saveDevice(response.optString("replacement_device_id"));
                }
                approvalUser = response.optString("approval_user");
                approvalAvailable = response.optBoolean("approval_available");
                start();
            } else {
                pin.setText("");
                host.authenticated(response, countries.country());
            }
        }, this::fail);
    }

    /**
     * Registers the SMS receiver once, guarded by receiverOn, then starts a User Consent request
     * with no sender filter; each start call repeats the request.
     */
    void listen() {
        try {
            if (!receiverOn) {
                IntentFilter filter = new IntentFilter(
                    SmsRetriever.SMS_RETRIEVED_ACTION);
                ContextCompat.registerReceiver(activity, receiver,
                    filter, SmsRetriever.SEND_PERMISSION, null,
                    ContextCompat.RECEIVER_EXPORTED);
                receiverOn = true;
            }
            SmsRetriever.getClient(activity).startSmsUserConsent(null);
        } catch (Exception ignored) {
            // User Consent is an accelerator only; manual SMS entry remains available.
        }
    }

    /**
     * Pulls a six-digit code standing alone in the SMS text: "Code 482913." yields 482913, while a
     * seven-digit run yields nothing. Setting otp fires the watcher, which verifies only if a
     * challenge exists; otherwise start copies pendingSms into otp later.
     */
    void smsResult(Intent data) {
        if (!alive || data == null) return;
        String value = data.getStringExtra(
            SmsRetriever.EXTRA_SMS_MESSAGE);
        if (value == null) return;
        Matcher match = Pattern.compile("(?<![0-9])[0-9]{6}(?![0-9])").matcher(value);
        if (match.find()) {
            pendingSms = match.group();
            if (!challenge.isEmpty()) {
                otp.setText(pendingSms);
            }
        }
    }

    /**
     * For login, a call after a challenge exists asks for another delivery option through fallback
     * instead of a new code. Otherwise the resend window is enforced, and any earlier SMS code and
     * last submitted code are cleared before listening again.
     */
    void start() {
        if (!alive || busy) return;
        if (!number()) return;
        if (!challenge.isEmpty() && purpose.equals("login")) {
            fallback();
            return;
        }
        if (resendAt > System.currentTimeMillis()) {
            status.setText("Please wait before requesting another code.");
            return;
        }
        busy = true;
        primary.setEnabled(false);
        pendingSms = "";
        lastCode = "";
        listen();
        status.setText("Sending your verification code…");
        host.run(() -> {
            JSONObject value = client();
            value.put("purpose", purpose.equals("login") ? "device_login" : purpose);
            if (purpose.equals("login")) {
                value.put("pin", pin.getText().toString());
                // encryption_identity is added only when the login response offered approval for a
                // named user.
                if (approvalAvailable && !approvalUser.isEmpty()) {
                    value.put("encryption_identity", RatchetStore.get(activity, api,
                        approvalUser, notice -> { }).preparePhoneIdentity());
                }
            }
            return api.call("/auth/phone/start", "POST", value);
        }, response -> {
            if (!alive) return;
            busy = false;
            challenge = response.optString("challenge");
            // resend_after defaults to 45 seconds, so resendAt becomes now plus 45000 ms when the
            // server omits it.
            resendAt = System.currentTimeMillis() + response.optInt("resend_after", 45) * 1000L;
            // Locks number, country and PIN so the challenge stays tied to the values that
            // requested it.
            phone.setEnabled(false);
            countries.spinner.setEnabled(false);
            primary.setVisibility(View.GONE);
            if (pin != null) {
                pin.setEnabled(false);
            }
            codePanel.setVisibility(View.VISIBLE);
            status.setText(response.optString("message"));
            // Fills in an SMS code that arrived while the request was pending, which fires verify
            // through the watcher.
            otp.setText(pendingSms);
            otp.requestFocus();
            tick();
        }, this::fail);
    }

    /**
     * Requests another delivery channel for the current challenge under the same resendAt window;
     * tick runs on success and on failure so the resend button is refreshed either way.
     */
    void fallback() {
        if (System.currentTimeMillis() < resendAt) {
            status.setText("Please wait before trying the next delivery option.");
            return;
        }
        busy = true;
        resend.setEnabled(false);
        host.run(() -> api.call("/auth/phone/fallback", "POST", ApiClient.object(
            "device_id", api.device, "challenge", challenge)), response -> {
            if (!alive) return;
            busy = false;
            resendAt = System.currentTimeMillis() + response.optInt("resend_after", 45) * 1000L;
            status.setText(response.optString("message"));
            tick();
        }, error -> {
            fail(error);
            tick();
        });
    }

    /**
     * Reschedules itself each second on the main looper and stops at zero, after stop, or once the
     * layout is detached. Rounds up: 44001 ms left shows 45s, 1 ms shows 1s, and zero or less
     * enables the button unless busy.
     */
    void tick() {
        if (!alive || !body.isAttachedToWindow()) return;
        long seconds = Math.max(0, (resendAt - System.currentTimeMillis() + 999) / 1000);
        resend.setEnabled(seconds == 0 && !busy);
        resend.setText(seconds > 0 ? "Try another option in " + seconds + "s" :
            (purpose.equals("login") ? "Code not received?" : "Send another code"));
        if (seconds > 0) new Handler(Looper.getMainLooper()).postDelayed(this::tick, 1000);
    }

    /**
     * Sends challenge and code. A response with pin_reset_token goes to resetPin, and any other
     * goes to host.authenticated. The fields are cleared only on success.
     */
    void verify(String code) {
        if (!alive || busy) return;
        busy = true;
        lastCode = code;
        status.setText("Verifying your number…");
        host.run(() -> {
            JSONObject value = client();
            value.put("challenge", challenge);
            value.put("code", code);
            return api.call("/auth/phone/complete", "POST", value);
        }, response -> {
            if (!alive) return;
            busy = false;
            otp.setText("");
            if (pin != null) {
                pin.setText("");
            }
            if (response.has("pin_reset_token")) resetPin(response);
            else host.authenticated(response, countries.country());
        }, this::fail);
    }

    /**
     * Replaces the whole form with two PIN fields and a save button; status and primary are
     * reassigned so fail and ready act on the new widgets. The grant must hold pin_reset_id and
     * pin_reset_token, or the request throws inside host.run and reaches fail.
     */
    void resetPin(JSONObject grant) {
        body.removeAllViews();
        body.addView(FNFUi.label(activity, "Choose your new six-digit sign-in PIN. Resetting it signs out other sessions. Encryption-device approval remains separate.", 14, FNFUi.MUTED));
        EditText first = input("New six-digit PIN", true, 6);
        EditText second = input("Enter PIN again", true, 6);
        body.addView(first); body.addView(second);
        status = FNFUi.label(activity, "", 13, FNFUi.MUTED); body.addView(status);
        primary = button("Save PIN & sign in", true, () -> {
            if (busy) return;
            String value = first.getText().toString();
            // Both entries must be six digits and equal; for example 123456 and 123465 are
            // refused.
            if (!value.matches("[0-9]{6}") || !value.equals(second.getText().toString())) {
                status.setText("Enter the same six-digit PIN in both fields."); return;
            }
            busy = true;
            host.run(() -> {
                JSONObject request = client();
                request.put("pin_reset_id", grant.getString("pin_reset_id"));
                request.put("pin_reset_token", grant.getString("pin_reset_token"));
                request.put("pin", value); request.put("pin_confirmation", value);
                return api.call("/auth/phone/reset", "POST", request);
            }, response -> { first.setText(""); second.setText("");
                if (alive) host.authenticated(response, countries.country()); }, this::fail);
        });
    }

    /**
     * Two-step fingerprint sign-in. The first request needs a stored trust record for this number
     * with biometric set, and returns a challenge tagged with the stored user and token.
     * PhoneBiometrics.sign then signs it, and the signature goes to the complete endpoint. The
     * returned CancellationSignal is kept so stop can cancel the prompt.
     */
    void fingerprint() {
        if (!alive || busy || !number()) return;
        busy = true;
        status.setText("Preparing fingerprint sign-in…");
        host.run(() -> {
            JSONObject trusted = trust.get(normalized);
            if (trusted == null || !trusted.optBoolean("biometric")) {
                throw new Exception("Sign in with your PIN, then enable fingerprint sign-in in Settings.");
            }
            JSONObject request = client();
            request.put("trusted_device_token", trusted.getString("token"));
            JSONObject challengeResponse = api.call("/auth/phone/biometric-challenge",
                "POST", request);
            // The underscore keys carry local values into the success callback and are not sent to
            // the server.
            challengeResponse.put("_user", trusted.getString("user"));
            challengeResponse.put("_token", trusted.getString("token"));
            return challengeResponse;
        }, response -> {
            if (!alive) return;
            biometric = PhoneBiometrics.sign(activity, response.optString("_user"),
                api.device, response.optString("challenge"), signature -> host.run(() -> {
                    JSONObject request = client();
                    request.put("trusted_device_token", response.getString("_token"));
                    request.put("proof_id", response.getString("proof_id"));
                    request.put("challenge", response.getString("challenge"));
                    request.put("signature", signature);
                    return api.call("/auth/phone/biometric-complete", "POST", request);
                }, result -> {
                    if (alive) host.authenticated(result, countries.country());
                }, this::fail), this::fail);
        }, this::fail);
    }

    /**
     * Must be called when the form goes away: it clears alive so pending callbacks and ticks stop,
     * cancels a fingerprint prompt and unregisters the SMS receiver, ignoring unregister failures.
     */
    void stop() {
        alive = false;
        if (biometric != null) biometric.cancel();
        if (receiverOn) {
            try { activity.unregisterReceiver(receiver); } catch (Exception ignored) { }
        }
        receiverOn = false;
    }

    /**
     * Accepts only successful SMS_RETRIEVED broadcasts and forwards the consent intent to
     * host.consent.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (!alive || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
            Status state = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
            if (state == null || !state.isSuccess()) return;
            Intent consent = intent.getParcelableExtra(SmsRetriever.EXTRA_CONSENT_INTENT);
            if (consent != null) host.consent(consent);
        }
    };
}
