/*
 * Stores and checks an app-lock PIN in a private SharedPreferences file. set saves the owner, a
 * fresh random 16-byte salt and a verifier from PinSecurity.verifier, which uses an HMAC-SHA256
 * key held in the Android Keystore. verify recomputes the verifier from the stored salt, compares
 * with PinSecurity.matches, and tracks a failure count and a lockout deadline taken from
 * PinSecurity.waitMillis. set, verify and clear are synchronized on the instance.
 */
package com.quarelio.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class DevicePin {
    private final SharedPreferences prefs;

    DevicePin(Context context) {
        prefs = context.getSharedPreferences("fnf_app_lock", Context.MODE_PRIVATE);
    }

    /**
     * The lock counts as enabled whenever a verifier is stored, whatever the owner value.
     */
    boolean enabled() { return prefs.contains("verifier"); }
    String owner() { return prefs.getString("owner", ""); }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is created on first use and reused by later calls, so every verifier is tied to
        // the same keystore entry.
        if (!store.containsAlias("fnf-pin-verifier")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("fnf-pin-verifier",
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("fnf-pin-verifier", null);
    }

    synchronized void set(String owner, String pin) throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] verifier = PinSecurity.verifier(pin, salt, key());
        // One commit writes the new PIN and also resets the failure count and lockout, and a false
        // commit result surfaces as IOException.
        if (!prefs.edit().putString("owner", owner)
                .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("verifier", Base64.encodeToString(verifier, Base64.NO_WRAP))
                .putInt("failures", 0).putLong("until", 0).commit()) {
            throw new IOException("Could not save app lock. Please try again.");
        }
    }

    synchronized void verify(String pin) throws Exception {
        if (!enabled()) throw new SecurityException("App lock is unavailable. Please sign in again.");
        long wait = prefs.getLong("until", 0) - System.currentTimeMillis();
        // The remaining wait is rounded up to whole seconds: 1,500 ms left shows 2 seconds, and
        // 1,000 ms shows 1.
        if (wait > 0) throw new SecurityException("Please wait " + ((999 + wait) / 1000) + " seconds before trying again.");
        byte[] expected = Base64.decode(prefs.getString("verifier", ""), Base64.NO_WRAP);
        byte[] salt = Base64.decode(prefs.getString("salt", ""), Base64.NO_WRAP);
        byte[] actual = PinSecurity.verifier(pin, salt, key());
        if (!PinSecurity.matches(expected, actual)) {
            // Each wrong PIN raises the stored failure count and sets the deadline to now plus
            // that count's delay. A zero delay still counts the failure but adds no wait.
            int failures = prefs.getInt("failures", 0) + 1;
            long delay = PinSecurity.waitMillis(failures);
            prefs.edit().putInt("failures", failures)
                .putLong("until", System.currentTimeMillis() + delay).commit();
            throw new SecurityException(delay > 0
                ? "Too many attempts. Please wait before trying again."
                : "That PIN is incorrect. Please try again.");
        }
        // A correct PIN resets both the failure count and the deadline.
        prefs.edit().putInt("failures", 0).putLong("until", 0).commit();
    }

    /**
     * Clearing removes the verifier too, so enabled becomes false.
     */
    synchronized void clear() { prefs.edit().clear().commit(); }
}
