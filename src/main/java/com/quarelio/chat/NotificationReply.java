/*
 * Keeps short-lived notification reply actions in private preferences under random UUID tokens and
 * redeems each token once. create prunes expired or unreadable entries, then saves conversation,
 * emoji, owner and an expiry ten minutes ahead. consume deletes the token whatever the outcome and
 * returns the action only if it is unexpired, belongs to the caller and holds a well-formed
 * conversation id and an allowed emoji.
 */
package com.quarelio.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class NotificationReply {
    static final String EXTRA = "fnf_notification_reply";

    static String create(Context context, String conversation, String emoji, String owner) {
        String token = UUID.randomUUID().toString();
        try {
            SharedPreferences prefs = context.getSharedPreferences("fnf_notification_actions",
                Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Each call sweeps every entry, dropping ones whose expiry has passed or that fail to
            // parse, so abandoned actions do not accumulate.
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                try {
                    JSONObject old = new JSONObject(String.valueOf(entry.getValue()));
                    if (old.optLong("expires") < System.currentTimeMillis()) {
                        editor.remove(entry.getKey());
                    }
                } catch (Exception ignored) {
                    editor.remove(entry.getKey());
                }
            }
            // 600000 ms is ten minutes from creation.
            editor.putString(token, ApiClient.object(
                "conversation", conversation, "emoji", emoji, "owner", owner,
                "expires", System.currentTimeMillis() + 600000L).toString()).apply();
        } catch (Exception ignored) {
            // Storage failures are ignored; the token is still returned.
        }
        return token;
    }

    static JSONObject consume(Context context, String token, String owner) {
        // Rejects anything not shaped like a 36-character lowercase UUID before touching storage.
        if (token == null || !token.matches("[a-f0-9-]{36}")) return null;
        SharedPreferences prefs = context.getSharedPreferences("fnf_notification_actions",
            Context.MODE_PRIVATE);
        String value = prefs.getString(token, null);
        // Removed before validation so a token works at most once, even when its checks fail.
        prefs.edit().remove(token).apply();
        try {
            // A missing or malformed entry gives null, through the catch or through the expiry
            // check, since an absent expires reads as 0.
            JSONObject action = new JSONObject(value);
            if (action.optLong("expires") < System.currentTimeMillis() ||
                !owner.equals(action.optString("owner")) ||
                !action.optString("conversation").matches("[0-9A-HJKMNP-TV-Z]{26}") ||
                !Arrays.asList("", "👍", "😊").contains(action.optString("emoji"))) {
                return null;
            }
            return action;
        } catch (Exception ignored) {
            return null;
        }
    }
}
