package com.quarelio.chat;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * What this phone knows per normalized number: the trusted-device token the service issued, the
 * user, the country, and whether fingerprint sign-in is on.
 */
final class PhoneTrustStore {
    private final SharedPreferences prefs;

    PhoneTrustStore(Context context) {
        prefs = context.getSharedPreferences("fnf_phone_trust", Context.MODE_PRIVATE);
    }

    /**
     * Null when nothing is stored under this number or the stored text is not valid JSON. Callers
     * must pass the number normalized, because it is the key.
     */
    JSONObject get(String phone) {
        try {
            String value = prefs.getString(phone, null);
            return value == null ? null : new JSONObject(value);
        } catch (Exception unreadable) {
            return null;
        }
    }

    void put(String phone, JSONObject entry) {
        // apply writes in the background, but a get right after already sees the new entry.
        prefs.edit().putString(phone, entry.toString()).apply();
    }
}
