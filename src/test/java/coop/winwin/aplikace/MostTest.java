/*
 * Tests the JavaScript bridge named WinWinApp by calling its methods through Stranka.most as the
 * page would. They check the values it returns, the stored preferences, the keystore and the
 * scripts the app runs back in the page. The biometric prompt and the QR scanner answer later, as
 * calls to window.wwAppPodpis or window.wwAppQr that Stranka.js reads. StinOtisku is used to see
 * whether a prompt waits and to answer it. Every test starts on Stranka.UCET, since the bridge
 * answers as for its own web only there; one test moves to another origin to check the neutral
 * answers.
 */
package coop.winwin.aplikace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import stubs.StinOtisku;

/** The bridge, as a page of the own web calls it. */
@RunWith(RobolectricTestRunner.class)
public class MostTest {
    /** A device that the stand-in site knows, with nothing waiting: its background check changes nothing. */
    static final String ID = "fedcba9876543210fedcba9876543210";

    /**
     * The exact script expected for a signing result, e.g. podpis(false, "", "chyba") gives
     * window.wwAppPodpis&&window.wwAppPodpis(false,"","chyba");.
     */
    static String podpis(boolean dobre, String podpis, String duvod) {
        return "window.wwAppPodpis&&window.wwAppPodpis(" + dobre + ",\"" + podpis + "\",\"" + duvod + "\");";
    }

    /**
     * The shadow lets a test set what the biometric manager reports.
     */
    private static ShadowBiometricManager snimac(Stranka s) {
        return Shadow.extract(s.obrazovka.getSystemService(BiometricManager.class));
    }

    @Test
    public void versionFingerprintStateAndNotificationsAllowed() throws Exception {
        Stranka s = new Stranka(null).nactena(Stranka.UCET);
        assertEquals("2.5", s.most("verze"));
        snimac(s).setCanAuthenticate(false);
        // No biometric hardware or permission gives neutral "neumi", a usable one "ok", and
        // hardware without an enrolled finger "zadny".
        assertEquals("neumi", s.most("otisk"));
        snimac(s).setCanAuthenticate(true);
        assertEquals("ok", s.most("otisk"));
        snimac(s).setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertEquals("zadny", s.most("otisk"));
        assertEquals(true, s.most("upozorneniPovolena"));
        shadowOf(s.obrazovka.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // The answer follows the system's notification switch, not the stored preference.
        assertEquals(false, s.most("upozorneniPovolena"));
    }

    @Test
    public void aForeignPageGetsNeutralAnswersAndChangesNothing() throws Exception {
        Stranka s = new Stranka(null).nactena(Stranka.UCET);
        // Stores a device first, so the last assertion shows a foreign page could not overwrite
        // it.
        s.most("ulozZarizeni", ID, "t", false);
        snimac(s).setCanAuthenticate(true);
        // From here on the loaded page belongs to another origin.
        s.nactena("https://jiny.example/");
        assertEquals("neumi", s.most("otisk"));
        assertEquals("", s.most("idZarizeni"));
        assertEquals("", s.most("vytvorKlic"));
        assertEquals(false, s.most("upozorneniZapnuta"));
        assertEquals(false, s.most("skenujQr"));
        // These calls leave no trace: the stored id stays ID, no prompt opens and signing answers
        // "chyba".
        s.most("ulozZarizeni", "0123456789abcdef0123456789abcdef", "u", true);
        s.most("zapomenZarizeni");
        s.most("podepis", "vyzva");
        assertEquals(podpis(false, "", "chyba"), s.js());
        assertFalse(StinOtisku.ceka());
        assertEquals(ID, s.obrazovka.getSharedPreferences(MainActivity.PAMET, Context.MODE_PRIVATE).getString("id", ""));
    }

    @Test
    public void storedDeviceIsReadBackAndAMalformedIdIsIgnored() throws Exception {
        Stranka s = new Stranka(null).nactena(Stranka.UCET);
        // An uppercased id and one with a 33rd character are both refused, so nothing is stored.
        s.most("ulozZarizeni", ID.toUpperCase(), "t", false);
        s.most("ulozZarizeni", ID + "0", "t", false);
        assertEquals("", s.most("idZarizeni"));
        // With an empty token, notifications count as off, although the app still asks for the
        // notification permission.
        s.most("ulozZarizeni", ID, "", true);
        assertEquals(ID, s.most("idZarizeni"));
        assertEquals(false, s.most("upozorneniZapnuta"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(s.obrazovka).getLastRequestedPermission()
                .requestedPermissions[0]);
        // Only a stored token with the switch on makes upozorneniZapnuta true.
        s.most("ulozZarizeni", ID, "token-nic", true);
        assertEquals(true, s.most("upozorneniZapnuta"));
        s.most("ulozZarizeni", ID, "token-nic", false);
        assertEquals(false, s.most("upozorneniZapnuta"));
    }

    @Test
    public void freshP256KeyAndAnAcceptedFingerSignsTheChallenge() throws Exception {
        Stranka s = new Stranka(null).nactena(Stranka.UCET);
        String prvni = (String) s.most("vytvorKlic");
        String verejny = (String) s.most("vytvorKlic");
        // Each call makes a new key pair, so the second public key differs from the first and is
        // the one that signs.
        assertNotEquals(prvni, verejny);
        // The answer is a Base64 X.509 public key; comparing its curve with a fresh secp256r1 key
        // shows it is P-256.
        ECPublicKey klic = (ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(verejny)));
        KeyPairGenerator p256 = KeyPairGenerator.getInstance("EC");
        p256.initialize(new ECGenParameterSpec("secp256r1"));
        assertEquals(((ECPublicKey) p256.generateKeyPair().getPublic()).getParams().getCurve(),
                klic.getParams().getCurve());

        // A non-ASCII challenge shows the signature covers the challenge's UTF-8 bytes.
        s.most("podepis", "výzva 1");
        assertTrue(StinOtisku.ceka());
        StinOtisku.odmitni();
        // A rejected finger leaves the prompt open, so no script has run in the page yet.
        assertNull(s.js());
        StinOtisku.prijmi();
        // Captures the three arguments; wrapping them in brackets parses them as a JSON array,
        // whose index 1 is the Base64 signature.
        Matcher odpoved = Pattern.compile("wwAppPodpis\\((true,\".*\",\"\")\\);$").matcher(s.js());
        assertTrue(s.js(), odpoved.find());
        String podpis = new JSONArray("[" + odpoved.group(1) + "]").getString(1);
        Signature overeni = Signature.getInstance("SHA256withECDSA");
        overeni.initVerify(klic);
        overeni.update("výzva 1".getBytes(StandardCharsets.UTF_8));
        assertTrue(overeni.verify(Base64.getDecoder().decode(podpis)));
    }

    @Test
    public void cancelledLockedOutOrFailedPromptsAndTooLongChallenges() throws Exception {
        Stranka s = new Stranka(null).nactena(Stranka.UCET);
        s.most("vytvorKlic");
        // Each row pairs a prompt error code with its index in duvody: user cancel gives
        // "zruseno", lockout "zamceno" and unavailable hardware "chyba".
        int[][] chyby = {{BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, 0}, {BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, 1},
                {BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, 2}};
        String[] duvody = {"zruseno", "zamceno", "chyba"};
        for (int[] chyba : chyby) {
            s.most("podepis", "vyzva");
            StinOtisku.chyba(chyba[0]);
            assertEquals("kód " + chyba[0], podpis(false, "", duvody[chyba[1]]), s.js());
        }
        s.most("podepis", "vyzva");
        // The prompt's own cancel button also answers "zruseno".
        StinOtisku.tlacitko();
        assertEquals(podpis(false, "", "zruseno"), s.js());

        // A 401-character challenge is refused before any prompt opens, while 400 characters still
        // reach one, so 400 is the limit.
        s.most("podepis", "x".repeat(401));
        assertFalse(StinOtisku.ceka());
        assertEquals(podpis(false, "", "chyba"), s.js());
        s.most("podepis", "x".repeat(400));
        assertTrue(StinOtisku.ceka());
    }

    @Test
    public void forgettingTheDeviceRemovesKeyAndDeviceSoSigningFindsNoKey() throws Exception {
        Stranka s = new Stranka(null).nactena(Stranka.UCET);
        s.most("vytvorKlic");
        s.most("ulozZarizeni", ID, "t", false);
        // Forgetting removes the stored id and the key alias together.
        s.most("zapomenZarizeni");
        assertEquals("", s.most("idZarizeni"));
        KeyStore klice = KeyStore.getInstance("AndroidKeyStore");
        klice.load(null);
        assertFalse(klice.containsAlias(MainActivity.KLIC));
        s.most("podepis", "vyzva");
        assertFalse(StinOtisku.ceka());
        // Without a key, signing answers "bez_klice" at once and never opens a prompt.
        assertEquals(podpis(false, "", "bez_klice"), s.js());
    }

    @Test
    public void qrScannerTextReachesThePageQuotedAndCancelGivesEmpty() throws Exception {
        Stranka s = new Stranka(null).nactena(Stranka.UCET);
        assertEquals(true, s.most("skenujQr"));
        // skenujQr answers true and starts the scanner for QR codes only.
        Intent sken = shadowOf(s.obrazovka).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), sken.getComponent().getClassName());
        assertEquals("QR_CODE", sken.getStringExtra(Intents.Scan.FORMATS));
        // A result with a double quote, an apostrophe and a parenthesis checks how the text is
        // quoted for the page.
        shadowOf(s.obrazovka).receiveResult(sken, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "a\"b')"));
        // Only the double quote is escaped, so the text reaches wwAppQr as a JavaScript string
        // literal.
        assertEquals("window.wwAppQr&&window.wwAppQr(\"a\\\"b')\")", s.js());
        s.most("skenujQr");
        shadowOf(s.obrazovka).receiveResult(shadowOf(s.obrazovka).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled scan hands the page an empty string, never null.
        assertEquals("window.wwAppQr&&window.wwAppQr(\"\")", s.js());
    }
}
