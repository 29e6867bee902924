package stub.device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the phone's fingerprint sensor. Robolectric's ShadowBiometricPrompt plays the
 * prompt, but its success hands back no CryptoObject, while a real sensor returns the one the app
 * passed, unlocked; this shadow keeps it and returns it on touch(). Installed by the tests and
 * the launcher with @Config(shadows = FingerprintSensor.class).
 */
@Implements(BiometricPrompt.class)
public class FingerprintSensor extends ShadowBiometricPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Override
    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        FingerprintSensor.crypto = crypto;
        FingerprintSensor.executor = executor;
        FingerprintSensor.callback = callback;
        super.authenticate(crypto, cancel, executor, callback);
    }

    /** A finger the phone knows touches the sensor; false when no prompt is waiting. */
    public static boolean touch() {
        if (getCurrentPrompt() == null || callback == null) return false;
        BiometricPrompt.AuthenticationCallback waiting = callback;
        BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        // The prompt closes without a cancel, as it does after a match.
        ReflectionHelpers.setStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession", null);
        callback = null;
        // Always reports a match with a biometric; a real sensor also calls onAuthenticationFailed
        // for a finger it does not know.
        executor.execute(() -> waiting.onAuthenticationSucceeded(result));
        return true;
    }
}
