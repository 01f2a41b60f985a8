/*
 * Stand-in for the phone's fingerprint sensor, for runs under Robolectric: a shadow of the
 * framework BiometricPrompt, registered in robolectric.properties. Unlike Robolectric's own, it
 * keeps the CryptoObject that androidx.biometric hands over, so an accepted finger unlocks it.
 * A run accepts, refuses, cancels or locks out the finger; the answer goes through the callback
 * that androidx.biometric gave, on its executor.
 */
package stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = BiometricPrompt.class, minSdk = 28)
public class StinOtisku {
    private static BiometricPrompt.CryptoObject krypto;
    private static Executor vykonavatel;
    private static BiometricPrompt.AuthenticationCallback odpoved;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject k, CancellationSignal zruseni,
                                Executor v, BiometricPrompt.AuthenticationCallback o) {
        krypto = k;
        vykonavatel = v;
        odpoved = o;
    }

    @Implementation
    protected void authenticate(CancellationSignal zruseni, Executor v,
                                BiometricPrompt.AuthenticationCallback o) {
        authenticate(null, zruseni, v, o);
    }

    /** Is a prompt waiting for a finger? */
    public static boolean ceka() {
        return odpoved != null;
    }

    /** The finger matches: the prompt ends with the CryptoObject it was given. */
    public static void prijmi() {
        BiometricPrompt.AuthenticationResult vysledek = new BiometricPrompt.AuthenticationResult(
                krypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        odpovez(o -> o.onAuthenticationSucceeded(vysledek), true);
    }

    /** The finger does not match: the prompt says so and stays open. */
    public static void odmitni() {
        odpovez(BiometricPrompt.AuthenticationCallback::onAuthenticationFailed, false);
    }

    /** The prompt ends with an error: BIOMETRIC_ERROR_CANCELED, _USER_CANCELED, _LOCKOUT and so on. */
    public static void chyba(int kod) {
        odpovez(o -> o.onAuthenticationError(kod, "chyba " + kod), true);
    }

    private static void odpovez(Consumer<BiometricPrompt.AuthenticationCallback> co, boolean konec) {
        BiometricPrompt.AuthenticationCallback o = odpoved;
        Executor v = vykonavatel;
        if (o == null) throw new IllegalStateException("no prompt is waiting");
        if (konec) reset();
        v.execute(() -> co.accept(o));
    }

    @Resetter
    public static void reset() {
        krypto = null;
        vykonavatel = null;
        odpoved = null;
    }
}
