package com.quarelio.chat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/** The app lock PIN's verifier and lockout rules. */
final class PinSecurity {
    private PinSecurity() {}

    /** HMAC-SHA256 over the salt, then the PIN, with a key that stays in the keystore. */
    static byte[] verifier(String pin, byte[] salt, SecretKey key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        // Salt first, then the PIN. Changing the order or the key makes every stored verifier stop
        // matching.
        mac.update(salt);
        return mac.doFinal(pin.getBytes(StandardCharsets.UTF_8));
    }

    /** Constant-time, so the time taken does not tell how much of a guess was right. */
    static boolean matches(byte[] expected, byte[] actual) {
        return MessageDigest.isEqual(expected, actual);
    }

    /** No wait for the first 4 failures; then 30 s, doubling per failure, at most 30 minutes. */
    static long waitMillis(int failures) {
        if (failures < 5) return 0;
        // 5 failures give 30 s, 6 give 60 s and 10 give 960 s. From 11 the shift stays at 6 (1920
        // s), so the 30-minute cap applies and large counts cannot overflow.
        return Math.min(30 * 60_000L, 30_000L << Math.min(6, failures - 5));
    }
}
