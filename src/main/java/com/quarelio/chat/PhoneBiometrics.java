/*
 * Manages a device-bound EC signing key for each user and phone pair, and asks the user for a
 * fingerprint to sign with it. create makes the key pair and returns its public half as PEM. sign
 * later loads the private key under the same alias, binds a Signature to a biometric prompt and
 * signs the proof only after the user passes the prompt. Devices below API 30 use
 * FingerprintManager with a plain dialog, and newer ones use BiometricPrompt. Results and errors
 * are delivered through the caller's two consumers instead of return values.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.function.Consumer;

final class PhoneBiometrics {
    /**
     * The alias depends only on the user id and phone, so create and sign find the same key store
     * entry without storing the alias anywhere. It is a fixed prefix plus RatchetStore.hash of a
     * fixed origin, the user id and the phone joined with '|'.
     */
    static String alias(String userId, String phone) throws Exception {
        return "fnf-phone-bio-" + RatchetStore.hash("https://messenger.example|" + userId + "|" + phone);
    }

    /**
     * Checks for sensor hardware and at least one enrolled fingerprint below API 30. From API 30
     * it requires BiometricManager to report that strong biometrics can be used, which matches the
     * authenticator that create binds the key to.
     */
    static boolean available(Activity activity) {
        if (Build.VERSION.SDK_INT < 30) {
            FingerprintManager manager = activity.getSystemService(FingerprintManager.class);
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        }
        return activity.getSystemService(BiometricManager.class)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Must run before sign for the same user and phone. It returns the public key as a PEM string,
     * while the private key stays in the Android key store.
     */
    static String create(String userId, String phone) throws Exception {
        String alias = alias(userId, phone);
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Creating again replaces the old pair, so any public key handed out earlier stops
        // matching.
        if (ks.containsAlias(alias)) {
            ks.deleteEntry(alias);
        }
        KeyPairGenerator keys = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);
        // A timeout of 0 with strong biometrics (API 30+), or a validity of -1 on older versions,
        // means each signing operation needs its own authentication through a CryptoObject. A time
        // window after an unlock does not count.
        if (Build.VERSION.SDK_INT >= 30) {
            spec.setUserAuthenticationParameters(0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG);
        } else {
            spec.setUserAuthenticationValidityDurationSeconds(-1);
        }
        keys.initialize(spec.build());
        // For a P-256 key the encoded public key is 91 bytes, which gives 124 Base64 characters.
        // The loop below then writes a 64-character line and a 60-character line between the BEGIN
        // and END markers.
        String spki = Base64.encodeToString(keys.generateKeyPair().getPublic().getEncoded(),
                Base64.NO_WRAP);
        // Wrap the encoded public key as PEM with 64-character lines.
        StringBuilder pem = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        for (int offset = 0; offset < spki.length(); offset += 64) {
            pem.append(spki, offset, Math.min(spki.length(), offset + 64)).append('\n');
        }
        return pem.append("-----END PUBLIC KEY-----\n").toString();
    }

    /**
     * Returns the CancellationSignal so the caller can abort the prompt. Exactly one of done or
     * failed receives the outcome: done gets the Base64 signature, and failed gets an Exception
     * whose message can be shown to the user.
     */
    static CancellationSignal sign(Activity activity, String userId, String phone, String proof,
            Consumer<String> done, Consumer<Exception> failed) {
        if (Build.VERSION.SDK_INT < 30) return signLegacy(activity, userId, phone, proof, done, failed);
        CancellationSignal cancel = new CancellationSignal();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            // initSign has to succeed before the prompt so the Signature can be wrapped in the
            // CryptoObject. If the key is missing or was invalidated by a new enrollment, this
            // throws and the outer catch reports it.
            signer.initSign((PrivateKey) ks.getKey(alias(userId, phone), null));
            // The negative button only fires the shared CancellationSignal. The prompt then ends
            // through onAuthenticationError, so pressing "Use PIN" reaches failed.
            new BiometricPrompt.Builder(activity)
                    .setTitle("FNF fingerprint sign-in")
                    .setSubtitle("Confirm it’s you on this device")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButton("Use PIN", activity.getMainExecutor(), (dialog, cancelled) ->
                            cancel.cancel())
                    .build()
                    .authenticate(new BiometricPrompt.CryptoObject(signer), cancel,
                            activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    try {
                        // The key store unlocks the Signature only after a successful
                        // authentication, so update and sign must use the instance returned in the
                        // result and happen inside this callback.
                        Signature completed = result.getCryptoObject().getSignature();
                        completed.update(proof.getBytes(StandardCharsets.UTF_8));
                        done.accept(Base64.encodeToString(completed.sign(), Base64.NO_WRAP));
                    } catch (Exception error) {
                        failed.accept(error);
                    }
                }

                @Override
                public void onAuthenticationError(int code, CharSequence message) {
                    // Covers user cancellation, lockout and hardware errors alike. The platform
                    // code and message are dropped in favour of one user-facing text.
                    failed.accept(new Exception("Fingerprint sign-in was cancelled. Use your PIN or try again."));
                }
            });
        } catch (Exception error) {
            // Reached when key lookup or prompt setup fails. Nothing is shown to the user, and the
            // returned signal is still valid but unused.
            failed.accept(new Exception("Use your PIN, then enable fingerprint sign-in again in Settings."));
        }
        return cancel;
    }

    /**
     * Pre-API 30 path. FingerprintManager has no UI of its own, so an AlertDialog tells the user
     * to touch the sensor. Closing that dialog or pressing its button cancels the signal shared
     * with the sensor request.
     */
    static CancellationSignal signLegacy(Activity activity, String userId, String phone,
            String proof, Consumer<String> done, Consumer<Exception> failed) {
        CancellationSignal cancel = new CancellationSignal();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign((PrivateKey) ks.getKey(alias(userId, phone), null));
            // The dialog is shown before authenticate starts listening. Both callbacks below
            // dismiss it so it does not outlive the attempt.
            AlertDialog prompt = new AlertDialog.Builder(activity)
                    .setTitle("FNF fingerprint sign-in")
                    .setMessage("Touch your fingerprint sensor to sign in.")
                    .setNegativeButton("Use PIN", (dialog, choice) -> cancel.cancel())
                    .setOnCancelListener(dialog -> cancel.cancel()).show();
            // Flags are 0, and the callbacks run on the main looper so done and failed can touch
            // views. onAuthenticationFailed is not overridden, so a non-matching finger leaves the
            // sensor listening for another try.
            activity.getSystemService(FingerprintManager.class).authenticate(
                    new FingerprintManager.CryptoObject(signer), cancel, 0,
                    new FingerprintManager.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    try {
                        prompt.dismiss();
                        Signature completed = result.getCryptoObject().getSignature();
                        completed.update(proof.getBytes(StandardCharsets.UTF_8));
                        done.accept(Base64.encodeToString(completed.sign(), Base64.NO_WRAP));
                    } catch (Exception error) {
                        failed.accept(error);
                    }
                }
                @Override public void onAuthenticationError(int code, CharSequence message) {
                    // A cancel triggered from the dialog also arrives here, so the dismiss may run
                    // on a dialog that is already closing.
                    prompt.dismiss();
                    failed.accept(new Exception("Fingerprint sign-in was cancelled. Use your PIN or try again."));
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (Exception error) {
            failed.accept(new Exception("Use your PIN, then enable fingerprint sign-in in Settings."));
        }
        return cancel;
    }
}
