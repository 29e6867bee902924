package com.quarelio.chat;

import org.json.JSONObject;

final class WorkCallWording {
    private WorkCallWording() {}

    // Reads the label from "ui", falling back to "business_ui", then to the given default.
    static String text(JSONObject data, String key, String fallback) {
        if (data == null) return fallback;
        JSONObject ui = data.optJSONObject("ui");
        // business_ui is read only when ui is missing or not an object, never when ui merely lacks
        // the key.
        if (ui == null) ui = data.optJSONObject("business_ui");
        return ui == null ? fallback : ui.optString(key, fallback);
    }
}
