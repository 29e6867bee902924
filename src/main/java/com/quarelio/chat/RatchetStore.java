/*
 * Holds one signing identity per user and device, keeps a set of identities the service approves,
 * and signs or checks call signals. get returns a shared store, and the first preparePhoneIdentity
 * makes the AndroidKeyStore key under an alias hashed from user and device. initialize posts the
 * public key and sets a per-alias flag; readyForCalls needs both the key and that flag. verifyCall
 * accepts only identities that a refresh of conversation or conference approvals has added, so a
 * refresh must come before any signal can pass. Signals are signed over one text joining a fixed
 * prefix, the canonical context, type, nonce and canonical payload.
 */
package com.quarelio.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This device's identity for one user: an EC P-256 signing key in AndroidKeyStore, registered
 * with the service, and the identities the service lists as approved for a conversation or
 * conference. Call signals are signed with the key and verified against those approvals.
 */
final class RatchetStore {
    /**
     * Keyed by user and device, so two ApiClients for one user on different devices get separate
     * stores.
     */
    private static final Map<String, RatchetStore> stores = new HashMap<>();
    private final ApiClient api;
    private final String user;
    /**
     * Volatile because get can swap it from any thread while initialize reads it.
     */
    private volatile Consumer<String> notice;
    /**
     * Holds one boolean per key alias: true once the service has accepted that key.
     */
    private final SharedPreferences prefs;
    /**
     * Synchronized so adds from a refresh and contains from verifyCall cannot race; it only grows.
     */
    private final Set<String> approved = Collections.synchronizedSet(new HashSet<>());

    private RatchetStore(Context context, ApiClient api, String user, Consumer<String> notice) {
        this.api = api;
        this.user = user;
        this.notice = notice;
        prefs = context.getApplicationContext().getSharedPreferences("fnf_ratchet", Context.MODE_PRIVATE);
    }

    /** One store per user and device; the latest caller's notice is the one told. */
    static synchronized RatchetStore get(Context context, ApiClient api, String user, Consumer<String> notice) {
        // Context, api and notice are taken from the first caller; later callers only replace
        // notice.
        RatchetStore store = stores.computeIfAbsent(user + "|" + api.device, key -> new RatchetStore(context, api, user, notice));
        store.notice = notice;
        return store;
    }

    /**
     * Lowercase hex of SHA-256 over the UTF-8 text, always 64 characters.
     */
    static String hash(String text) throws GeneralSecurityException {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /** Keys sorted at every level and no spaces, so both ends sign the same text. */
    static String canonical(JSONObject value) {
        // Example: {"b":1,"a":[{"d":true,"c":"x"}]} becomes {"a":[{"c":"x","d":true}],"b":1};
        // array order is kept.
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = value.keys(); it.hasNext(); ) keys.add(it.next());
        Collections.sort(keys);
        StringBuilder out = new StringBuilder("{");
        for (String key : keys) {
            // Length above 1 means a pair already follows the "{", so a comma is needed.
            if (out.length() > 1) out.append(',');
            out.append(JSONObject.quote(key)).append(':').append(canonicalValue(value.opt(key)));
        }
        return out.append('}').toString();
    }

    private static String canonicalValue(Object value) {
        if (value instanceof JSONObject) return canonical((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) out.append(i > 0 ? "," : "").append(canonicalValue(array.opt(i)));
            return out.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        // Numbers and booleans use their own toString; both Java null and JSONObject.NULL become
        // null.
        return value == null || value == JSONObject.NULL ? "null" : value.toString();
    }

    /** The identity as signed text: its three fields, canonical. */
    static String identity(JSONObject identity) throws Exception {
        // Only these three fields are kept, so an identity with extra fields from the service
        // still matches the set.
        return canonical(ApiClient.object("user_id", identity.getString("user_id"),
                "device_id", identity.getString("device_id"), "public_key", identity.getString("public_key")));
    }

    /**
     * Hashing gives one fixed-length alias per user and device pair.
     */
    private String alias() throws GeneralSecurityException {
        return "fnf-identity-" + hash(user + "|" + api.device);
    }

    private KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with null before any lookup.
        store.load(null);
        return store;
    }

    /** This device's identity, making its key on first use. */
    synchronized JSONObject preparePhoneIdentity() throws Exception {
        KeyStore store = keys();
        // A key is made only when the alias is absent; an existing key is reused.
        if (!store.containsAlias(alias())) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias(),
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
            // A new key is unknown to the service, so the registered flag is cleared until
            // initialize succeeds again.
            prefs.edit().remove(alias()).apply();
        }
        // X.509 DER bytes in Base64 without line breaks, the form verifyCall decodes with
        // X509EncodedKeySpec.
        String key = Base64.encodeToString(store.getCertificate(alias()).getPublicKey().getEncoded(), Base64.NO_WRAP);
        return ApiClient.object("user_id", user, "device_id", api.device, "public_key", key);
    }

    JSONObject prepareIdentityForCall() throws Exception {
        return preparePhoneIdentity();
    }

    /** The key exists and the service has it. */
    synchronized boolean readyForCalls() throws Exception {
        // True only when the key exists and initialize has stored true for this alias.
        return keys().containsAlias(alias()) && prefs.getBoolean(alias(), false);
    }

    /**
     * Registers this device's identity. A failure that should pass (no connection, the service
     * busy) is told through notice and tried again next time; any other failure throws.
     */
    void initialize() throws Exception {
        JSONObject identity = preparePhoneIdentity();
        try {
            api.call("/encryption/identity", "POST", ApiClient.object("identity", identity));
            // The flag is set only after the service accepts the identity.
            prefs.edit().putBoolean(alias(), true).apply();
        } catch (Exception e) {
            // Non-service failures report status 0; localIo marks IO errors that never got a
            // service answer.
            int status = e instanceof ApiClient.ApiException ? ((ApiClient.ApiException) e).status : 0;
            boolean localIo = e instanceof IOException && !(e instanceof ApiClient.ApiException);
            // When defer returns false the original exception is rethrown and no notice is sent.
            if (!EncryptionMaintenancePolicy.defer(status, localIo, e instanceof GeneralSecurityException)) throw e;
            notice.accept("Encryption setup will finish when FNF can reach the service.");
        }
    }

    void refreshConversationApprovals(String conversation) throws Exception {
        approve(api.call("/conversations/" + conversation + "/identities", "GET", null));
    }

    void refreshConferenceApprovals(String conference) throws Exception {
        approve(api.call("/group-calls/" + conference + "/identities", "GET", null));
    }

    private void approve(JSONObject response) throws Exception {
        JSONArray list = response.getJSONArray("identities");
        // Entries are added, never removed; if a later entry fails to parse, the earlier ones in
        // the list stay added.
        for (int i = 0; i < list.length(); i++) approved.add(identity(list.getJSONObject(i)));
    }

    /** Signs text with this device's key: {identity, signature}. */
    JSONObject signCall(String text) throws Exception {
        JSONObject identity = prepareIdentityForCall();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        // prepareIdentityForCall on the line above ensures the key exists before it is fetched.
        signer.initSign((PrivateKey) keys().getKey(alias(), null));
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return ApiClient.object("identity", identity,
                "signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    /** Throws unless an approved identity signed exactly this text. */
    void verifyCall(JSONObject identity, String signature, String text) throws Exception {
        // The identity is rebuilt canonically so it compares equal to the strings approve stored.
        if (identity == null || !approved.contains(identity(identity))) {
            throw new GeneralSecurityException("The other device is not approved for this call.");
        }
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(identity.getString("public_key"), Base64.NO_WRAP)));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        // A false result throws, so returning normally means the signature matched.
        if (!verifier.verify(Base64.decode(signature, Base64.NO_WRAP))) {
            throw new GeneralSecurityException("The call signal's signature is not valid.");
        }
    }

    /**
     * Fields are joined with "|" behind a fixed prefix.
     */
    private static String signalText(JSONObject context, String type, String nonce, JSONObject payload) {
        return "FNF-CALL-SIGNAL-V1|" + canonical(context) + "|" + type + "|" + nonce + "|" + canonical(payload);
    }

    /** The wire form of a 1:1 call signal: a fresh nonce, this identity, its signature, the payload. */
    JSONObject signSignal(JSONObject context, String type, JSONObject payload) throws Exception {
        // A fresh random nonce per signal makes two signals with the same payload sign different
        // text.
        String nonce = UUID.randomUUID().toString();
        JSONObject wire = signCall(signalText(context, type, nonce, payload));
        // put changes and returns the same object, giving {identity, signature, nonce, payload}.
        return wire.put("nonce", nonce).put("payload", payload);
    }

    /** The payload of a wire signal, once its signature and identity check out. */
    JSONObject verifySignal(JSONObject context, String type, JSONObject wire) throws Exception {
        // Context and type come from the caller, not the wire, so a signal signed for another call
        // or type fails to verify.
        JSONObject payload = wire.getJSONObject("payload");
        verifyCall(wire.optJSONObject("identity"), wire.getString("signature"),
                signalText(context, type, wire.getString("nonce"), payload));
        return payload;
    }
}
