/*
 * Builds and runs a six-digit device-approval code form in a given layout: a numeric field, a
 * button and a feedback label. The first button press requests a challenge from the server, and
 * later presses ask for a fallback delivery; both are throttled by a server-supplied resend delay.
 * Typing the sixth digit submits the code. Every request goes through Host.run, whose success and
 * failure callbacks update the views. The busy and alive flags drop clicks while a request is
 * pending and drop results after close. A confirmed code is passed to Host.verified.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;

final class PendingDeviceCode {
    /**
     * run performs task and reports to exactly one of success or failure. verified receives the
     * completion response along with the feedback label.
     */
    interface Host {
        void run(Callable<JSONObject> task, Consumer<JSONObject> success, Consumer<Exception> failure);
        void verified(JSONObject result, TextView feedback);
    }

    final Activity activity;
    final ApiClient api;
    final String user;
    final Host host;
    final EditText input;
    final Button send;
    final TextView feedback;
    /**
     * challenge stays empty until start succeeds; it then switches the button to fallback and
     * allows verify. last holds the most recently submitted code so the same digits are not sent
     * again.
     */
    String challenge = "", last = "";
    /**
     * Wall-clock time in milliseconds before which start and fallback refuse to send.
     */
    long resendAt;
    /**
     * busy blocks overlapping requests. alive becomes false in close, which turns pending
     * callbacks into no-ops.
     */
    boolean busy, alive = true;

    PendingDeviceCode(Activity activity, ApiClient api, String user, LinearLayout content, Host host) {
        this.activity = activity; this.api = api; this.user = user; this.host = host;
        content.addView(FNFUi.label(activity, "Use a six-digit code", 18, FNFUi.INK));
        var intro = FNFUi.label(activity, "Send a request to your approved device. Choose Approve & show code there, then enter its code here. If it does not arrive, choose Code not received to try verified email, then SMS.", 14, FNFUi.MUTED);
        intro.setPadding(0, 8, 0, 12); content.addView(intro);
        // The field stays disabled until a challenge exists, and the length filter caps it at six
        // digits.
        input = new EditText(activity); input.setHint("••••••"); input.setContentDescription("Six-digit approval code"); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        if (Build.VERSION.SDK_INT >= 26) input.setAutofillHints("smsOTPCode");
        input.setTextColor(FNFUi.INK); input.setTextSize(25); input.setLetterSpacing(.30f); input.setGravity(Gravity.CENTER); input.setPadding(12, 20, 12, 20); input.setBackground(FNFUi.bg(FNFUi.PALE, FNFUi.dp(activity, 14))); input.setEnabled(false); content.addView(input);
        send = new Button(activity); send.setText("Send code"); send.setAllCaps(false); send.setTextColor(android.graphics.Color.WHITE); send.setBackground(FNFUi.ripple(FNFUi.bg(FNFUi.BLUE, FNFUi.dp(activity, 14)), activity));
        var lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FNFUi.dp(activity, 52)); lp.setMargins(0, FNFUi.dp(activity, 10), 0, FNFUi.dp(activity, 10)); content.addView(send, lp);
        feedback = FNFUi.label(activity, "", 13, FNFUi.MUTED); content.addView(feedback);
        send.setOnClickListener(view -> start());
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            // Submits only a full six-digit value that differs from last. fail re-enables the
            // field without clearing it, so a rejected code is not resent until it is edited.
            public void onTextChanged(CharSequence value, int start, int before, int count) { if (value.length() == 6 && !value.toString().equals(last)) verify(value.toString()); }
            public void afterTextChanged(Editable value) {}
        });
    }

    void fail(Exception error) {
        if (!alive) return;
        // Input is re-enabled only if a challenge has already been issued.
        busy = false; send.setEnabled(true); input.setEnabled(!challenge.isEmpty());
        feedback.setText(UiMessages.message(error));
    }

    void start() {
        if (!alive || busy) return;
        // Once a challenge exists, the button asks for another delivery channel instead of a new
        // challenge.
        if (!challenge.isEmpty()) { fallback(); return; }
        if (System.currentTimeMillis() < resendAt) { feedback.setText("Please wait before sending another code."); return; }
        // Clearing last allows a code identical to an earlier one to be submitted for the new
        // challenge.
        busy = true; send.setEnabled(false); input.setEnabled(false); last = ""; feedback.setText("Sending your approval request…");
        // The encryption identity is prepared inside the task handed to run, not before it.
        host.run(() -> api.call("/account/device-code/start", "POST", ApiClient.object("encryption_identity", RatchetStore.get(activity, api, user, ignored -> {}).preparePhoneIdentity())), result -> {
            if (!alive) return;
            // resend_after is in seconds and defaults to 45; for example, 30 sets resendAt to now
            // plus 30000 ms.
            busy = false; challenge = result.optString("challenge"); resendAt = System.currentTimeMillis() + result.optInt("resend_after", 45) * 1000L;
            input.setText(""); input.setEnabled(true); send.setText("Code not received?"); send.setEnabled(true);
            feedback.setText("Open FNF on " + result.optString("approval_device_name", "your approved device") + " and approve this request. Then enter the code here.");
            input.requestFocus();
        }, this::fail);
    }

    /**
     * start calls this only after its alive and busy checks.
     */
    void fallback() {
        if (System.currentTimeMillis() < resendAt) { feedback.setText("Please wait before trying the next delivery option."); return; }
        busy = true; send.setEnabled(false); input.setEnabled(false);
        host.run(() -> api.call("/account/device-code/fallback", "POST", ApiClient.object("challenge", challenge)), result -> {
            if (!alive) return;
            // Each fallback restarts the throttle for the next delivery option, and the server
            // supplies the message shown.
            busy = false; send.setEnabled(true); input.setEnabled(true); resendAt = System.currentTimeMillis() + result.optInt("resend_after", 45) * 1000L;
            feedback.setText(result.optString("message"));
        }, this::fail);
    }

    /**
     * Ignored while a request is pending or before a challenge exists.
     */
    void verify(String code) {
        if (!alive || busy || challenge.isEmpty()) return;
        last = code; busy = true; input.setEnabled(false); send.setEnabled(false); feedback.setText("Checking your code…");
        host.run(() -> api.call("/account/device-code/complete", "POST", ApiClient.object("challenge", challenge, "code", code)), result -> {
            if (!alive) return;
            // Clearing the text fires the watcher with an empty value, which does not submit. The
            // re-enabled button now leads to fallback.
            busy = false; input.setText(""); input.setEnabled(false); send.setEnabled(true);
            feedback.setText("Code confirmed. Waiting for approval on your other device…");
            host.verified(result, feedback);
        }, this::fail);
    }

    /**
     * Clearing the text after alive is false cannot trigger verify.
     */
    void close() { alive = false; input.setText(""); }
}
