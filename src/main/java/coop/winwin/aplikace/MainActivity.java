/*
 * Shows the cooperative's website in a single full-screen WebView and adds a JavaScript bridge
 * (Most) that pages of the own web use to read the biometric state, create a keystore signing key,
 * sign challenges behind a biometric prompt, store a device id and token, and start a QR scanner.
 * Asynchronous results go back to the page by evaluating optional global callbacks, window.wwAppQr
 * and window.wwAppPodpis. onStop stores the time the screen left the foreground under ODCHOD.
 * onCreate and onStart pass it to vyprselo() to decide whether to drop session cookies and reload
 * after more than five minutes away. Klient keeps only https navigation to the own host inside the
 * WebView, and aktualniHost, set on every page start, gates each bridge method.
 */
package coop.winwin.aplikace;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import org.json.JSONObject;

/**
 * Jediná obrazovka: web ve WebView s nativním mostem pro QR, otisk a upozornění.
 */
@SuppressWarnings("SetJavaScriptEnabled")
public class MainActivity extends AppCompatActivity {

    /**
     * Name of the shared preferences file returned by pamet(). It holds "odchod", "id", "token"
     * and "upozorneni", and zapomen() clears all of them at once.
     */
    static final String PAMET = "winwin";
    /**
     * Keystore alias of the signing key pair: vytvorKlic() replaces it, podepis() reads it and
     * zapomen() deletes it.
     */
    static final String KLIC = "winwin_prihlaseni";

    // Jak dlouho může být skryté okno před automatickým odhlášením
    private static final long NECINNOST_MS = 5 * 60 * 1000L;

    // Kdy jsme šli na pozadí
    private static final String ODCHOD = "odchod";

    // Adresa, kterou má obrazovka otevřít
    static final String EXTRA_ADRESA = "adresa";

    /**
     * Built in onCreate; callbacks that can arrive late (scanner result, onStart reload) still
     * check it for null.
     */
    private WebView web;
    private SwipeRefreshLayout obnova;
    private ProgressBar postup;
    private LinearLayout chyba;

    /**
     * Pending callback from onShowFileChooser. At most one is kept, and each one is answered
     * exactly once: by the launcher result, by a newer chooser or by a launch failure.
     */
    private ValueCallback<Uri[]> vyberSouboru;
    private final ActivityResultLauncher<Intent> vyber =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), vysledek -> {
                // A result with no pending chooser is dropped.
                if (vyberSouboru == null) return;
                // parseResult turns the result code and intent into the picked URIs, or into null
                // when the user cancelled.
                vyberSouboru.onReceiveValue(WebChromeClient.FileChooserParams
                        .parseResult(vysledek.getResultCode(), vysledek.getData()));
                // Cleared so that a later onShowFileChooser does not answer this callback a second
                // time.
                vyberSouboru = null;
            });

    /**
     * Launched only from ulozZarizeni on Android 13 and newer.
     */
    private final ActivityResultLauncher<String> povoleniUpozorneni =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
                // Výsledek se nezpracovává
            });

    /**
     * Stays null until onCreate registers it; skenujQr refuses to scan while it is null.
     */
    private ActivityResultLauncher<ScanOptions> ctecka;

    // Host aktuální stránky; most ho čte z vlákna JavaScriptu.
    private volatile String aktualniHost = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle stavPred) {
        super.onCreate(stavPred);

        // Registrace čtečky musí proběhnout dřív, než je obrazovka spuštěná
        ctecka = registerForActivityResult(new ScanContract(), vysledek -> {
            // A cancelled scan or an empty result becomes "", so the page always gets exactly one
            // wwAppQr call per scan.
            String text = (vysledek != null && vysledek.getContents() != null) ? vysledek.getContents() : "";
            if (web != null) {
                // JSONObject.quote yields a quoted and escaped JavaScript string literal, so
                // scanned text cannot break out of the call. The && guard skips the call on pages
                // that define no wwAppQr.
                web.evaluateJavascript("window.wwAppQr&&window.wwAppQr(" + JSONObject.quote(text) + ")", null);
            }
        });

        FrameLayout koren = new FrameLayout(this);
        koren.setBackgroundColor(Color.parseColor("#1A1C20"));
        // Pads the content so it does not sit under the status and navigation bars.
        koren.setFitsSystemWindows(true);

        web = new WebView(this);
        obnova = new SwipeRefreshLayout(this);
        obnova.addView(web, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        obnova.setColorSchemeColors(Color.parseColor("#BC926A"));
        // Pull-to-refresh starts only when the WebView is scrolled to the top. Without this,
        // swiping down inside a scrolled page would trigger a reload instead of scrolling.
        obnova.setOnChildScrollUpCallback((p, c) -> web.getScrollY() > 0);
        // The spinner this starts is stopped again in onPageFinished or onReceivedError.
        obnova.setOnRefreshListener(() -> web.reload());
        koren.addView(obnova, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A thin 3 dp bar pinned to the top. Max 100 matches the percentage that onProgressChanged
        // passes in.
        postup = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        postup.setMax(100);
        koren.addView(postup, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));

        // Added after obnova, so the error layer is drawn above the web content. It starts out
        // GONE.
        chyba = sestavChybu();
        koren.addView(chyba, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(koren);

        WebSettings nastaveni = web.getSettings();
        nastaveni.setJavaScriptEnabled(true);          // web je aplikace, JS je nutný
        nastaveni.setDomStorageEnabled(true);          // stav aplikace ve webu
        nastaveni.setDatabaseEnabled(true);
        nastaveni.setSupportMultipleWindows(false);
        nastaveni.setAllowFileAccess(false);           // WebView nesmí sahat na soubory v zařízení
        nastaveni.setAllowContentAccess(false);
        nastaveni.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        nastaveni.setMediaPlaybackRequiresUserGesture(true);
        nastaveni.setBuiltInZoomControls(true);
        nastaveni.setDisplayZoomControls(false);
        // Appends an app marker to the default user agent. stahni() later forwards the agent it
        // receives as a request header.
        nastaveni.setUserAgentString(nastaveni.getUserAgentString() + " WinWinApp/2.5 (Android; clen)");

        // Cookies jen z vlastního webu, cizí ne
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are refused only for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // The bridge is visible to every page the WebView loads, which is why each Most method
        // first checks smi(). Calls arrive on a JavaScript thread, not the UI thread.
        web.addJavascriptInterface(new Most(), "WinWinApp");

        web.setWebViewClient(new Klient());
        web.setWebChromeClient(new Chrom());

        // Stahování přes DownloadManager, s cookies přihlášení
        web.setDownloadListener((adresa, agent, dispozice, mime, delka) -> stahni(adresa, agent, dispozice, mime));

        // Back first walks the WebView history.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    // Historie došla — zpět obslouží systém
                    setEnabled(false);
                    // With this callback disabled, dispatching again reaches the system default
                    // handling, which closes the screen or only moves it to the background; the
                    // callback is enabled again for when the user comes back.
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // Uložený stav obnovíme, jen pokud neuplynula doba nečinnosti
        if (stavPred != null && !vyprselo() && web.restoreState(stavPred) != null) {
            // ODCHOD is not removed here, because onStart runs next and removes it.
            return;
        }
        String adresa = adresaZIntentu(getIntent());
        // Removing the stamp keeps the following onStart from seeing an expiry and reloading a
        // second time after this fresh load.
        pamet().edit().remove(ODCHOD).apply();
        // Nové spuštění: nejdřív smazat session cookies, teprve pak načíst
        CookieManager.getInstance().removeSessionCookies(ok -> {
            CookieManager.getInstance().flush();
            nacti(adresa);
        });
    }

    /** Uplynula od odchodu na pozadí doba nečinnosti, nebo se hodiny posunuly zpět? */
    private boolean vyprselo() {
        // Default 0 means no stored departure, which never counts as expired.
        long odchod = pamet().getLong(ODCHOD, 0L);
        long ted = System.currentTimeMillis();
        // Example: with odchod 1,000,000 ms, a ted of 1,200,000 gives 200,000 ≤ 300,000 and does
        // not expire, while 1,400,000 gives 400,000 and expires. A ted of 900,000 is earlier than
        // the departure and also counts as expired.
        return odchod > 0L && (ted < odchod || ted - odchod > NECINNOST_MS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stored in preferences rather than in a field, so the timestamp also survives the process
        // being killed in the background.
        pamet().edit().putLong(ODCHOD, System.currentTimeMillis()).apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (vyprselo()) {
            // Po nečinnosti smazat session cookies i příznak automatického přihlášení a načíst znovu
            CookieManager.getInstance().removeSessionCookies(ok -> {
                CookieManager.getInstance().flush();
                if (web != null) {
                    // The page's auto-login flag is removed first, and reload runs only in the
                    // script's completion callback, so the reloaded page no longer finds it. The
                    // try/catch keeps a sessionStorage failure from throwing inside the page.
                    web.evaluateJavascript("try{sessionStorage.removeItem('ww_app_auto')}catch(e){}",
                            hotovo -> web.reload());
                }
            });
        }
        // Always cleared on return, so separate short absences never add up to an expiry.
        pamet().edit().remove(ODCHOD).apply();
    }

    /** Nová adresa pro již běžící obrazovku. */
    @Override
    protected void onNewIntent(Intent zamer) {
        super.onNewIntent(zamer);
        setIntent(zamer);
        // Intents without the extra only replace getIntent(); the current page stays.
        if (zamer.getStringExtra(EXTRA_ADRESA) != null) {
            // The address is still validated, so a foreign or malformed address opens the account
            // page instead.
            nacti(adresaZIntentu(zamer));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle venku) {
        super.onSaveInstanceState(venku);
        // Stores the WebView's back/forward history in the bundle that onCreate passes to
        // restoreState.
        web.saveState(venku);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes in-memory cookies to persistent storage before the screen leaves the foreground.
        CookieManager.getInstance().flush();
    }

    private int dp(int hodnota) {
        // Converts density-independent pixels to pixels, truncating. Example: 3 dp at density 2.75
        // gives 8.25, which becomes 8 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, hodnota, getResources().getDisplayMetrics());
    }

    static String zaklad() {
        // The only base address. Fallback loads and rebuilt external addresses all start from it.
        return "https://druzstvo.example";
    }

    /** Je host náš web? */
    static boolean jeNasWeb(String host) {
        // Exact, case-insensitive match of the whole host, so subdomains do not count and null is
        // rejected.
        return host != null && host.equalsIgnoreCase("druzstvo.example");
    }

    /**
     * Kam se otevřít. Z vnější adresy beru jen cestu, parametry a fragment, a to jen
     * pro náš web přes https bez přihlašovacích údajů v adrese; jinak účet.
     */
    private String adresaZIntentu(Intent zamer) {
        // A null intent or a missing extra leads straight to the account page.
        String vnejsi = zamer != null ? zamer.getStringExtra(EXTRA_ADRESA) : null;
        if (vnejsi != null) {
            android.net.Uri u = android.net.Uri.parse(vnejsi);
            // Example: an https address on the own host with path /a, query b=1 and fragment c is
            // rebuilt as the base plus /a?b=1#c. An http address, another host or an address
            // containing user:password@ gets the account page.
            if ("https".equals(u.getScheme()) && jeNasWeb(u.getHost()) && u.getUserInfo() == null) {
                // Rebuilt on the base rather than loaded as given, so only the path, query and
                // fragment come from outside. The encoded parts are copied without re-encoding,
                // and missing parts stay absent.
                return android.net.Uri.parse(zaklad()).buildUpon()
                        .encodedPath(u.getEncodedPath())
                        .encodedQuery(u.getEncodedQuery())
                        .encodedFragment(u.getEncodedFragment())
                        .build().toString();
            }
        }
        return zaklad() + "/muj-ucet/";
    }

    private void nacti(String adresa) {
        // Every load hides the error layer; onReceivedError shows it again if the main page fails.
        chyba.setVisibility(android.view.View.GONE);
        web.loadUrl(adresa);
    }

    private LinearLayout sestavChybu() {
        LinearLayout vrstva = new LinearLayout(this);
        vrstva.setOrientation(LinearLayout.VERTICAL);
        vrstva.setGravity(Gravity.CENTER);
        vrstva.setBackgroundColor(Color.parseColor("#1A1C20"));
        vrstva.setPadding(dp(32), dp(32), dp(32), dp(32));
        vrstva.setVisibility(android.view.View.GONE);

        TextView nadpis = new TextView(this);
        nadpis.setText("Nejde se připojit");
        nadpis.setTextColor(Color.WHITE);
        nadpis.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        nadpis.setGravity(Gravity.CENTER);
        vrstva.addView(nadpis);

        TextView rada = new TextView(this);
        rada.setText("Zkontrolujte připojení k internetu a zkuste to znovu.");
        rada.setTextColor(Color.parseColor("#B9B2A8"));
        rada.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        rada.setGravity(Gravity.CENTER);
        rada.setPadding(0, dp(10), 0, dp(22));
        vrstva.addView(rada);

        Button znovu = new Button(this);
        znovu.setText("Zkusit znovu");
        znovu.setOnClickListener(v -> {
            vrstva.setVisibility(android.view.View.GONE);
            // When the very first load failed there is no page to reload, so the account page is
            // loaded instead.
            if (web.getUrl() == null || "about:blank".equals(web.getUrl())) {
                nacti(zaklad() + "/muj-ucet/");
            } else {
                web.reload();
            }
        });
        vrstva.addView(znovu, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return vrstva;
    }

    private class Klient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView zdroj, WebResourceRequest zadost) {
            // Decides, for each navigation, whether the WebView loads it or another app opens it.
            android.net.Uri adresa = zadost.getUrl();
            String schema = adresa.getScheme() == null ? "" : adresa.getScheme();

            // Jen vlastní web přes https zůstává tady, ostatní se otevře jinou aplikací
            if ("https".equals(schema) && jeNasWeb(adresa.getHost())) return false;

            try {
                // Other schemes and hosts go to whatever app handles ACTION_VIEW. Returning true
                // stops the WebView from loading them.
                startActivity(new Intent(Intent.ACTION_VIEW, adresa));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MainActivity.this, "Odkaz nejde otevřít.", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView zdroj, String adresa, Bitmap obrazek) {
            android.net.Uri u = android.net.Uri.parse(adresa);
            // The bridge reads this from the JavaScript thread, hence the volatile field. A
            // missing host becomes "", which smi() rejects.
            aktualniHost = u.getHost() == null ? "" : u.getHost();
            postup.setVisibility(android.view.View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView zdroj, String adresa) {
            postup.setVisibility(android.view.View.GONE);
            obnova.setRefreshing(false);
            // Persists cookies set by the page that just loaded, such as a new login.
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView zdroj, WebResourceRequest zadost, WebResourceError chyba) {
            // Chybovou vrstvu ukazujeme jen při chybě hlavní stránky
            if (zadost.isForMainFrame()) {
                // Failures of images, scripts and other subresources are ignored; only a main-page
                // failure replaces the view.
                postup.setVisibility(android.view.View.GONE);
                obnova.setRefreshing(false);
                // Qualified with MainActivity.this because the parameter named chyba hides the
                // field.
                MainActivity.this.chyba.setVisibility(android.view.View.VISIBLE);
            }
        }
    }

    private class Chrom extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView zdroj, int stav) {
            // stav runs from 0 to 100; at 100 the bar is hidden even if onPageFinished has not
            // fired yet.
            postup.setProgress(stav);
            if (stav >= 100) postup.setVisibility(android.view.View.GONE);
        }

        @Override
        public boolean onShowFileChooser(WebView zdroj, ValueCallback<Uri[]> novyVyber,
                                         FileChooserParams parametry) {
            // A chooser that is still pending is answered with null, meaning cancelled, before the
            // new one is stored.
            if (vyberSouboru != null) vyberSouboru.onReceiveValue(null);
            vyberSouboru = novyVyber;
            try {
                vyber.launch(parametry.createIntent());
                // Returning true tells the WebView that this code now owns the callback and will
                // answer it.
                return true;
            } catch (ActivityNotFoundException e) {
                // When no app can pick files, the callback is answered and cleared right away;
                // true keeps the WebView from answering it a second time.
                vyberSouboru = null;
                novyVyber.onReceiveValue(null);
                return true;
            }
        }
    }

    private void js(String skript) {
        // Posted to the WebView's thread because callers include bridge methods running on the
        // JavaScript thread.
        web.post(() -> web.evaluateJavascript(skript, null));
    }

    private android.content.SharedPreferences pamet() {
        return getSharedPreferences(PAMET, MODE_PRIVATE);
    }

    private String stavOtisku() {
        // Checks BIOMETRIC_STRONG, the same class the signing key requires. Every status other
        // than success or none-enrolled maps to "neumi".
        int stav = BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        if (stav == BiometricManager.BIOMETRIC_SUCCESS) return "ok";
        if (stav == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) return "zadny";
        return "neumi";
    }

    private String vytvorKlic() {
        try {
            java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Deleting first means every call creates a fresh key pair. A public key handed out
            // earlier no longer matches what podepis() signs.
            if (ks.containsAlias(KLIC)) ks.deleteEntry(KLIC); // starý klíč pryč

            // A P-256 EC key for SHA-256 signatures that can only be used after user
            // authentication.
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
                    KLIC, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new java.security.spec.ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true);
            // Enrolling a new fingerprint invalidates the key. podepis() then sees
            // KeyPermanentlyInvalidatedException and answers "zmena_otisku".
            spec.setInvalidatedByBiometricEnrollment(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30+, a timeout of 0 means each use needs its own strong biometric
                // authentication, bound to the CryptoObject passed to the prompt.
                spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
            }

            java.security.KeyPairGenerator gen = java.security.KeyPairGenerator
                    .getInstance("EC", "AndroidKeyStore");
            gen.initialize(spec.build());
            java.security.KeyPair par = gen.generateKeyPair();
            // Ven jde jen veřejný klíč, soukromý zůstává v úložišti klíčů.
            return Base64.encodeToString(par.getPublic().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any keystore failure yields an empty string instead of a key.
            return "";
        }
    }

    private void zapomen() {
        // Errors while deleting the key are ignored, so the preferences are cleared and
        // Kontrola.zrus is called in any case.
        try {
            java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(KLIC)) ks.deleteEntry(KLIC);
        } catch (Exception ignored) {}
        // Clears every key in the file: id, token, notification flag and the ODCHOD timestamp.
        pamet().edit().clear().apply();
        Kontrola.zrus(MainActivity.this);
    }

    private void vysledekPodpisu(boolean dobre, String podpis, String duvod) {
        // The page receives (success, Base64 signature, reason code). Reason codes are "" on
        // success, otherwise "bez_klice", "zmena_otisku", "zruseno", "zamceno" or "chyba".
        js("window.wwAppPodpis&&window.wwAppPodpis(" + (dobre ? "true" : "false") + ","
                + JSONObject.quote(podpis) + "," + JSONObject.quote(duvod) + ");");
    }

    /**
     * Runs on the UI thread because the bridge posts it there. The Signature is initialised before
     * the prompt, so an invalidated or missing key is reported without showing any dialog.
     */
    private void podepis(String vyzva) {
        java.security.Signature podpis;
        try {
            java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // getKey returns null when the alias does not exist, for example after zapomen().
            java.security.PrivateKey klic = (java.security.PrivateKey) ks.getKey(KLIC, null);
            if (klic == null) {
                // Klíč chybí — zařízení se zapomene
                zapomen();
                vysledekPodpisu(false, "", "bez_klice");
                return;
            }
            podpis = java.security.Signature.getInstance("SHA256withECDSA");
            // initSign is where the keystore throws KeyPermanentlyInvalidatedException after
            // fingerprints change.
            podpis.initSign(klic);
        } catch (android.security.keystore.KeyPermanentlyInvalidatedException e) {
            // Otisky se změnily, klíč už neplatí
            zapomen();
            vysledekPodpisu(false, "", "zmena_otisku");
            return;
        } catch (Exception e) {
            vysledekPodpisu(false, "", "chyba");
            return;
        }

        BiometricPrompt dialog = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult vysledek) {
                        try {
                            BiometricPrompt.CryptoObject krypto = vysledek.getCryptoObject();
                            // Only the Signature carried back in the result is unlocked by the
                            // authentication, so the one created above is not used directly.
                            java.security.Signature pouzite = krypto != null ? krypto.getSignature() : null;
                            if (pouzite == null) {
                                vysledekPodpisu(false, "", "chyba");
                                return;
                            }
                            // The challenge is signed as UTF-8 bytes; the result of sign() is sent
                            // Base64-encoded without line breaks.
                            pouzite.update(vyzva.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                            vysledekPodpisu(true,
                                    Base64.encodeToString(pouzite.sign(), Base64.NO_WRAP), "");
                        } catch (Exception e) {
                            vysledekPodpisu(false, "", "chyba");
                        }
                    }

                    @Override
                    public void onAuthenticationError(int kod, CharSequence zprava) {
                        // The "Použít heslo" button counts as a cancellation, together with the
                        // user or system cancelling the prompt.
                        boolean zruseno = kod == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                || kod == BiometricPrompt.ERROR_USER_CANCELED
                                || kod == BiometricPrompt.ERROR_CANCELED;
                        // Temporary and permanent lockout both map to "zamceno"; any other error
                        // maps to "chyba".
                        vysledekPodpisu(false, "", zruseno ? "zruseno"
                                : (kod == BiometricPrompt.ERROR_LOCKOUT
                                || kod == BiometricPrompt.ERROR_LOCKOUT_PERMANENT
                                ? "zamceno" : "chyba"));
                    }
                });

        // A negative button is required when only biometric authenticators are allowed. Without
        // confirmation, passive biometrics finish as soon as they match.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Přihlášení do Družstva")
                .setSubtitle("Ověřte se otiskem prstu")
                .setNegativeButtonText("Použít heslo")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setConfirmationRequired(false)
                .build();

        try {
            // Wrapping the Signature in a CryptoObject lets the successful authentication unlock
            // exactly this key operation.
            dialog.authenticate(info, new BiometricPrompt.CryptoObject(podpis));
        } catch (Exception e) {
            // authenticate can throw instead of calling back, so the page still gets an answer.
            vysledekPodpisu(false, "", "chyba");
        }
    }

    /**
     * Most k webu. Metody odpovídají jen tehdy, když je načtený náš web.
     */
    private class Most {

        private boolean smi() {
            // Checks the host of the main page currently loaded. Any other site gets empty or
            // neutral answers, and write calls are ignored.
            return jeNasWeb(aktualniHost);
        }

        @android.webkit.JavascriptInterface
        public String verze() { return "2.5"; }

        @android.webkit.JavascriptInterface
        public String otisk() { return smi() ? stavOtisku() : "neumi"; }

        /**
         * Returns "" when no device is stored yet.
         */
        @android.webkit.JavascriptInterface
        public String idZarizeni() { return smi() ? pamet().getString("id", "") : ""; }

        @android.webkit.JavascriptInterface
        public String vytvorKlic() { return smi() ? MainActivity.this.vytvorKlic() : ""; }

        @android.webkit.JavascriptInterface
        public void ulozZarizeni(String zarizeni, String token, boolean upozorneniZapnuta) {
            // The id must be exactly 32 lowercase hex characters. Anything else is ignored
            // silently, with nothing stored and no callback.
            if (!smi() || zarizeni == null || !zarizeni.matches("[a-f0-9]{32}")) return;
            pamet().edit().putString("id", zarizeni)
                    .putString("token", token == null ? "" : token)
                    .putBoolean("upozorneni", upozorneniZapnuta).apply();
            if (upozorneniZapnuta) {
                // Switched to the UI thread because the permission launcher is started from here.
                runOnUiThread(() -> {
                    // Od Androidu 13 je k upozorněním potřeba povolení
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this,
                                    android.Manifest.permission.POST_NOTIFICATIONS)
                                    != PackageManager.PERMISSION_GRANTED) {
                        povoleniUpozorneni.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                    }
                    // Called whether or not the permission dialog was shown, and without waiting
                    // for its result.
                    Kontrola.naplanuj(MainActivity.this);
                });
            } else {
                // Turning notifications off also calls Kontrola.zrus, which zapomen() calls as
                // well.
                Kontrola.zrus(MainActivity.this);
            }
        }

        @android.webkit.JavascriptInterface
        public void zapomenZarizeni() {
            if (smi()) zapomen();
        }

        @android.webkit.JavascriptInterface
        public void podepis(String vyzva) {
            // A foreign page, a null challenge or one longer than 400 UTF-16 chars fails at once
            // through the page callback, without showing a prompt.
            if (!smi() || vyzva == null || vyzva.length() > 400) {
                vysledekPodpisu(false, "", "chyba");
                return;
            }
            // BiometricPrompt must be created and shown from the UI thread.
            runOnUiThread(() -> MainActivity.this.podepis(vyzva));
        }

        @android.webkit.JavascriptInterface
        public boolean upozorneniPovolena() {
            return androidx.core.app.NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled();
        }

        /** Jsou upozornění zapnutá a je k nim uložený token? */
        @android.webkit.JavascriptInterface
        public boolean upozorneniZapnuta() {
            // Both the stored flag and a non-empty token are required; either one alone gives
            // false.
            return smi() && pamet().getBoolean("upozorneni", false)
                    && !pamet().getString("token", "").isEmpty();
        }

        @android.webkit.JavascriptInterface
        public boolean skenujQr() {
            // true only means the scan was requested. The scanned text arrives later through
            // wwAppQr.
            if (!smi() || ctecka == null) return false;
            runOnUiThread(() -> {
                try {
                    ScanOptions volby = new ScanOptions();
                    volby.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
                    volby.setPrompt("Namiřte fotoaparát na QR kód obchodníka");
                    volby.setBeepEnabled(false);
                    volby.setOrientationLocked(true);
                    // If launching throws, the page still gets wwAppQr with an empty string, just
                    // as for a cancelled scan.
                    ctecka.launch(volby);
                } catch (Exception e) {
                    // Skener nejde spustit — web dostane prázdný výsledek
                    if (web != null) web.evaluateJavascript("window.wwAppQr&&window.wwAppQr('')", null);
                }
            });
            return true;
        }
    }

    /** Stažení souboru přes DownloadManager s cookies přihlášení. */
    private void stahni(String adresa, String agent, String dispozice, String mime) {
        try {
            android.net.Uri u = android.net.Uri.parse(adresa);
            // Soubory odjinud než z vlastního webu otevře jiná aplikace
            if (!"https".equals(u.getScheme()) || !jeNasWeb(u.getHost())) {
                startActivity(new Intent(Intent.ACTION_VIEW, u));
                return;
            }
            // Derives the file name from the URL, the Content-Disposition value and the MIME type.
            String nazev = android.webkit.URLUtil.guessFileName(adresa, dispozice, mime);
            android.app.DownloadManager.Request zadost = new android.app.DownloadManager.Request(u);
            // DownloadManager fetches the file outside the WebView, so the login cookies and the
            // user agent are copied into request headers to keep the session.
            String cookies = CookieManager.getInstance().getCookie(adresa);
            if (cookies != null) zadost.addRequestHeader("Cookie", cookies);
            zadost.addRequestHeader("User-Agent", agent);
            if (mime != null && !mime.isEmpty()) zadost.setMimeType(mime);
            zadost.setTitle(nazev);
            zadost.setNotificationVisibility(android.app.DownloadManager.Request
                    .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // On API 29+ the file goes to the public Downloads folder. Older versions use the
            // app's own external files directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                zadost.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nazev);
            } else {
                zadost.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, nazev);
            }
            android.app.DownloadManager spravce = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // With no DownloadManager service, nothing is queued and no message is shown.
            if (spravce != null) {
                spravce.enqueue(zadost);
                Toast.makeText(this, "Stahuji: " + nazev, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Soubor se nepodařilo stáhnout.", Toast.LENGTH_SHORT).show();
        }
    }
}
