/*
 * Keeps the refresh token encrypted in the "fnf_session" preferences using an AES-GCM key held in
 * AndroidKeyStore. save writes the Base64 IV and ciphertext under "iv" and "token"; load decodes
 * both and decrypts, returning "" when no token is stored; clear removes both entries. Methods are
 * synchronized so a save and a load cannot interleave between the two entries.
 */
package com.quarelio.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The refresh token, encrypted with an AES-GCM key that never leaves AndroidKeyStore. Stored data
 * that cannot be read throws GeneralSecurityException or IllegalArgumentException.
 */
final class TokenStore {
    private static final String ALIAS = "fnf-refresh-token";
    private final SharedPreferences prefs;

    TokenStore(Context context) {
        prefs = context.getSharedPreferences("fnf_session", Context.MODE_PRIVATE);
    }

    /**
     * The first call creates a 256-bit GCM key; later calls fetch the stored one.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
            // The newly generated key is returned directly, without a second keystore lookup.
            return generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    synchronized void save(String token) throws Exception {
        // The keystore picks the IV, so it is read back from the cipher and stored beside the
        // ciphertext.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] sealed = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        prefs.edit().putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("token", Base64.encodeToString(sealed, Base64.NO_WRAP)).apply();
    }

    /**
     * A tampered ciphertext or a wrong IV fails the 128-bit GCM tag check in doFinal and throws.
     */
    synchronized String load() throws Exception {
        String sealed = prefs.getString("token", "");
        // An empty token means no saved session.
        if (sealed.isEmpty()) return "";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(sealed, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    synchronized void clear() {
        // Only the stored data goes; the keystore key stays for the next save.
        prefs.edit().remove("iv").remove("token").apply();
    }
}
