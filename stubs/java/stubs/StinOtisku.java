/*
 * Stand-in for the phone's fingerprint sensor, for runs under Robolectric: a shadow of the
 * framework BiometricPrompt, registered in robolectric.properties. Unlike Robolectric's own, it
 * keeps the CryptoObject that androidx.biometric hands over, so an accepted finger unlocks it.
 * A run accepts or refuses the finger, taps the prompt's negative button, or ends the prompt with
 * an error (cancelled, locked out); the answer goes through the listener and the callback that
 * androidx.biometric gave, on their executors.
 */
package stubs;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = BiometricPrompt.class, minSdk = 28)
public class StinOtisku {
    @RealObject
    private BiometricPrompt skutecny;

    private static BiometricPrompt dialog;
    private static BiometricPrompt.CryptoObject krypto;
    private static Executor vykonavatel;
    private static BiometricPrompt.AuthenticationCallback odpoved;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject k, CancellationSignal zruseni,
                                Executor v, BiometricPrompt.AuthenticationCallback o) {
        dialog = skutecny;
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

    /** The user taps the prompt's negative button, which ends it. */
    public static void tlacitko() {
        Object tlacitko = ReflectionHelpers.getField(dialog, "mNegativeButtonInfo");
        DialogInterface.OnClickListener posluchac = ReflectionHelpers.getField(tlacitko, "listener");
        Executor v = ReflectionHelpers.getField(tlacitko, "executor");
        reset();
        v.execute(() -> posluchac.onClick(null, DialogInterface.BUTTON_NEGATIVE));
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
        dialog = null;
        krypto = null;
        vykonavatel = null;
        odpoved = null;
    }
}
