package com.quarelio.chat;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Decrypts a chat file with the key and IV its message carries. */
final class ChatCrypto {
    private ChatCrypto() {}

    /** AES-256-GCM; a wrong key or altered bytes fail the tag check and throw. */
    static byte[] decryptFile(byte[] data, JSONObject file) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(Base64.decode(file.getString("key"), Base64.NO_WRAP), "AES"),
                new GCMParameterSpec(128, Base64.decode(file.getString("iv"), Base64.NO_WRAP)));
        return cipher.doFinal(data);
    }
}
