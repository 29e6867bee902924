package com.quarelio.chat;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Encrypts a chat file with a fresh key and IV its message carries, and decrypts it with them. */
final class ChatCrypto {
    private ChatCrypto() {}

    /** AES-256-GCM with a new random key and IV, which go into file as decryptFile reads them. */
    static byte[] encryptFile(byte[] data, JSONObject file) throws Exception {
        // A 32-byte key for AES-256; 12 bytes is the standard GCM IV size.
        byte[] key = new byte[32], iv = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(key);
        random.nextBytes(iv);
        // Key and IV go into file, which the message content carries, before anything is
        // encrypted.
        file.put("key", Base64.encodeToString(key, Base64.NO_WRAP)).put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is appended, so the output is 16 bytes longer than data.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher.doFinal(data);
    }

    /** AES-256-GCM; a wrong key or altered bytes fail the tag check and throw. */
    static byte[] decryptFile(byte[] data, JSONObject file) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Reads the same Base64 NO_WRAP text encryptFile wrote; a missing key or iv throws from
        // getString.
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(Base64.decode(file.getString("key"), Base64.NO_WRAP), "AES"),
                new GCMParameterSpec(128, Base64.decode(file.getString("iv"), Base64.NO_WRAP)));
        return cipher.doFinal(data);
    }
}
