/*
 * Carries out the non-call buttons that PushReceiver puts on notifications. APPROVE asks the
 * service for a code on a background thread, then replaces the approval notification (same
 * challenge tag) with either the code to enter or the failure text. REPLY spends the token with
 * the account saved in the "push" preferences, picks the emoji or the typed text, and posts it to
 * the token's conversation. Both network paths run through inBackground, which keeps the broadcast
 * alive until the thread finishes.
 */
package com.quarelio.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.RemoteInput;

import org.json.JSONObject;

/**
 * The actions on FNF's own notifications that are not calls: "Approve & show code" on a device
 * approval request, and the quick replies on a message, each with a single-use NotificationReply
 * token.
 */
public final class NotificationActionReceiver extends BroadcastReceiver {
    /**
     * PushReceiver builds explicit intents with these actions; onReceive ignores any other action.
     */
    static final String APPROVE = "com.quarelio.chat.APPROVE_DEVICE";
    static final String REPLY = "com.quarelio.chat.REPLY";

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        if (APPROVE.equals(intent.getAction())) {
            String challenge = intent.getStringExtra("challenge");
            String device = intent.getStringExtra("device_name");
            inBackground(() -> {
                String text;
                try {
                    ApiClient api = ApiClient.get(app);
                    // A missing session takes the catch path, so the person sees why in the
                    // notification instead of a code.
                    if (!api.ensureSession()) throw new IllegalStateException("Sign in to FNF first.");
                    text = "Enter " + api.call("/account/device-code/approve", "POST", ApiClient.object("challenge", challenge))
                            .getString("code") + " on " + device + ".";
                } catch (Exception e) {
                    text = UiMessages.message(e);
                }
                // Runs on success and on failure alike; the challenge tag replaces the request
                // notification rather than adding a second one.
                PushReceiver.show(app, challenge, PushReceiver.notification(app, "Approve " + device + "?", text));
            });
        } else if (REPLY.equals(intent.getAction())) {
            // The token is used up here, whether it is accepted or not.
            JSONObject action = NotificationReply.consume(app, intent.getStringExtra(NotificationReply.EXTRA),
                    app.getSharedPreferences("push", Context.MODE_PRIVATE).getString("account", ""));
            // When consume returns null, nothing is sent and no notification changes.
            if (action == null) return;
            Bundle typed = RemoteInput.getResultsFromIntent(intent);
            // Emoji buttons carry a non-empty emoji, which wins; the typed Reply carries "" and
            // takes the RemoteInput text. Example: 👍 gives text "👍", and a typed "  hi " gives
            // "hi".
            String text = action.optString("emoji").isEmpty() && typed != null
                    ? String.valueOf(typed.getCharSequence(PushReceiver.TYPED)).trim() : action.optString("emoji");
            // A blank or whitespace-only reply trims to "", so no request is made.
            if (text.isEmpty()) return;
            inBackground(() -> {
                try {
                    ApiClient api = ApiClient.get(app);
                    // Without a session the reply is dropped silently.
                    if (api.ensureSession()) api.call("/conversations/" + action.getString("conversation") + "/messages",
                            "POST", ApiClient.object("body_text", text));
                } catch (Exception e) {
                    // Only the exception's class name is logged, never the reply text or the
                    // message.
                    Log.w("FNFNotification", "reply=" + e.getClass().getSimpleName());
                }
            });
        }
    }

    /** Network work after the broadcast returns, which stays alive until it is done. */
    private void inBackground(Runnable work) {
        // goAsync must be called before onReceive returns, and finish in the finally releases the
        // broadcast even if the work throws.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                work.run();
            } finally {
                result.finish();
            }
        }, "FNFNotificationAction").start();
    }
}
