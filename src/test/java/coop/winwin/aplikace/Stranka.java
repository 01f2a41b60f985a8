package coop.winwin.aplikace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The WebView's and the page's part in a test, around MainActivity as the start creates it. */
final class Stranka {
    static final String UCET = "https://druzstvo.example/muj-ucet/";

    final ActivityController<? extends Activity> rizeni;
    final Activity obrazovka;
    final ViewGroup koren;
    final WebView web;
    final ShadowWebView stin;

    Stranka(String adresa) throws Exception {
        rizeni = Start.spust(adresa);
        obrazovka = rizeni.get();
        koren = (ViewGroup) ((ViewGroup) obrazovka.findViewById(android.R.id.content)).getChildAt(0);
        web = Start.najdi(koren, WebView.class);
        stin = shadowOf(web);
    }

    /** The WebView has loaded this page of the own web (or of another). */
    Stranka nactena(String adresa) {
        stin.getWebViewClient().onPageStarted(web, adresa, null);
        stin.getWebViewClient().onPageFinished(web, adresa);
        return this;
    }

    /** The page calls the bridge method of that name, on the JavaScript thread's behalf. */
    Object most(String metoda, Object... argumenty) throws Exception {
        Object most = stin.getJavascriptInterface("WinWinApp");
        for (Method m : most.getClass().getMethods()) {
            if (m.getName().equals(metoda)) {
                m.setAccessible(true);
                Object vysledek = m.invoke(most, argumenty);
                cekej();
                return vysledek;
            }
        }
        throw new NoSuchMethodException(metoda);
    }

    /** The script that the app last ran in the page. */
    String js() {
        cekej();
        return stin.getLastEvaluatedJavascript();
    }

    View chyba() {
        return koren.getChildAt(2);
    }

    View postup() {
        return koren.getChildAt(1);
    }

    static void cekej() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceRequest zadost(String adresa, boolean hlavni) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(adresa); }
            @Override public boolean isForMainFrame() { return hlavni; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
