/*
 * Keeps one JSON settings object as text under "settings" in the "fnf_admin_design" preferences,
 * and reads colors, numbers and flags from it with fallbacks.
 */
package com.quarelio.chat;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONObject;

final class AppDesign {
    /**
     * Stored text that cannot be parsed yields an empty object, so every lookup returns its
     * fallback. Each accessor rereads the preferences.
     */
    static JSONObject get(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences("fnf_admin_design", Context.MODE_PRIVATE)
                    .getString("settings", "{}"));
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Compares serialized text, so the same values in a different key order count as a change.
     * Returns true only when something was written.
     */
    static boolean apply(Context context, JSONObject data) {
        if (data == null) return false;
        String value = data.toString();
        String old = context.getSharedPreferences("fnf_admin_design", Context.MODE_PRIVATE)
                .getString("settings", "{}");
        if (old.equals(value)) return false;
        context.getSharedPreferences("fnf_admin_design", Context.MODE_PRIVATE)
                .edit().putString("settings", value).apply();
        return true;
    }

    /**
     * A stored value that Color.parseColor rejects is replaced by the fallback, which must itself
     * parse.
     */
    static int color(Context context, String key, String fallback) {
        try { return Color.parseColor(get(context).optString(key, fallback)); }
        catch (Exception e) { return Color.parseColor(fallback); }
    }

    static int number(Context context, String key, int fallback) {
        return get(context).optInt(key, fallback);
    }

    static boolean on(Context context, String key, boolean fallback) {
        return get(context).optBoolean(key, fallback);
    }
}
