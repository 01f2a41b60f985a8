/*
 * Tests MainActivity's screen through Stranka, which starts it as the launcher does and gives the
 * WebView's shadow and the layout's children. The progress bar is child 1 and the error layer
 * child 2. Each test calls the WebViewClient, WebChromeClient or DownloadListener callbacks
 * directly, then checks what the screen loaded, started or showed. Time away is played by pausing
 * and stopping the screen and writing the leave time "odchod" into preferences; the cases of 4 and
 * 6 and of 1 and 6 minutes put the logout limit between 5 and 6 minutes. Start addresses, links
 * and downloads split between https on druzstvo.example without user info and every other address.
 */
package coop.winwin.aplikace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screen: start, new addresses, links, loading, back, logout, uploads and downloads. */
@RunWith(RobolectricTestRunner.class)
public class ObrazovkaTest {

    /**
     * One cookie without an expiry lasts only the session; the other persists, so tests can tell
     * which kind a step drops.
     */
    private static void susenky() {
        CookieManager.getInstance().setCookie("https://druzstvo.example", "relace=1");
        CookieManager.getInstance().setCookie("https://druzstvo.example", "trvala=2; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
    }

    @Test
    public void startDropsSessionCookiesAndLoadsTheAccountPage() throws Exception {
        susenky();
        Stranka s = new Stranka(null);
        assertEquals(Stranka.UCET, s.stin.getLastLoadedUrl());
        // Starting drops the session cookie and keeps the persistent one.
        assertEquals("trvala=2", CookieManager.getInstance().getCookie("https://druzstvo.example"));
        // A normal start leaves the error layer hidden.
        assertEquals(View.GONE, s.chyba().getVisibility());
    }

    @Test
    public void startAddressIsRebuiltOnTheBaseOnlyForTheOwnWebOverHttps() throws Exception {
        // An uppercased host is accepted and rebuilt in lower case, keeping path, query and
        // fragment.
        assertEquals("https://druzstvo.example/a?b=1#c",
                new Stranka("https://DRUZSTVO.example/a?b=1#c").stin.getLastLoadedUrl());
        // Plain http, another host and a user-info part each fall back to the account page.
        for (String cizi : new String[]{"http://druzstvo.example/a", "https://jiny.example/a",
                "https://x:y@druzstvo.example/a"}) {
            assertEquals(cizi, Stranka.UCET, new Stranka(cizi).stin.getLastLoadedUrl());
        }
    }

    @Test
    public void newIntentLoadsItsCheckedAddressAndWithoutOneLeavesThePage() throws Exception {
        Stranka s = new Stranka(null);
        Intent zamer = new Intent(s.obrazovka, MainActivity.class);
        // The "adresa" extra is checked like a start address and loaded.
        s.rizeni.newIntent(new Intent(zamer).putExtra("adresa", "https://druzstvo.example/b#x"));
        assertEquals("https://druzstvo.example/b#x", s.stin.getLastLoadedUrl());
        s.rizeni.newIntent(zamer);
        // An intent without the extra loads nothing, so the last page stays.
        assertEquals("https://druzstvo.example/b#x", s.stin.getLastLoadedUrl());
        s.rizeni.newIntent(new Intent(zamer).putExtra("adresa", "https://jiny.example/b"));
        // A foreign address in the extra loads the account page.
        assertEquals(Stranka.UCET, s.stin.getLastLoadedUrl());
    }

    @Test
    public void ownLinksStayOthersGoToAnotherApp() throws Exception {
        Stranka s = new Stranka(null);
        // false lets the WebView load the own link itself, so no activity starts.
        assertFalse(s.stin.getWebViewClient().shouldOverrideUrlLoading(s.web,
                Stranka.zadost("https://druzstvo.example/x", true)));
        assertNull(shadowOf(s.obrazovka).getNextStartedActivity());
        for (String cizi : new String[]{"http://druzstvo.example/x", "https://jiny.example/x"}) {
            // Any other address is handed to another app as ACTION_VIEW, and true stops the
            // WebView loading it.
            assertTrue(s.stin.getWebViewClient().shouldOverrideUrlLoading(s.web, Stranka.zadost(cizi, true)));
            Intent jinam = shadowOf(s.obrazovka).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, jinam.getAction());
            assertEquals(Uri.parse(cizi), jinam.getData());
        }
        // From here startActivity fails when no app handles the intent, so the unknown scheme ends
        // in the toast below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(s.stin.getWebViewClient().shouldOverrideUrlLoading(s.web,
                Stranka.zadost("neznamy:x", true)));
        assertEquals("Odkaz nejde otevřít.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressBarPullToRefreshAndTheErrorLayer() throws Exception {
        Stranka s = new Stranka(null);
        s.stin.getWebViewClient().onPageStarted(s.web, Stranka.UCET, null);
        assertEquals(View.VISIBLE, s.postup().getVisibility());
        s.stin.getWebChromeClient().onProgressChanged(s.web, 60);
        // At 60 % the bar stays; only 100 % hides it.
        assertEquals(View.VISIBLE, s.postup().getVisibility());
        s.stin.getWebChromeClient().onProgressChanged(s.web, 100);
        assertEquals(View.GONE, s.postup().getVisibility());

        SwipeRefreshLayout obnova = Start.najdi(s.koren, SwipeRefreshLayout.class);
        obnova.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(obnova, "mListener")).onRefresh();
        assertEquals(1, s.stin.getReloadInvocations());
        s.stin.getWebViewClient().onPageFinished(s.web, Stranka.UCET);
        // A finished page ends the refresh indicator.
        assertFalse(obnova.isRefreshing());

        s.stin.getWebViewClient().onReceivedError(s.web, Stranka.zadost(Stranka.UCET + "a.png", false), null);
        // An error in a subresource such as an image leaves the page alone; only a main-frame
        // error shows the layer.
        assertEquals(View.GONE, s.chyba().getVisibility());
        s.stin.getWebViewClient().onReceivedError(s.web, Stranka.zadost(Stranka.UCET, true), null);
        assertEquals(View.VISIBLE, s.chyba().getVisibility());

        Button znovu = Start.najdi(s.chyba(), Button.class);
        assertEquals("Zkusit znovu", znovu.getText().toString());
        znovu.performClick();
        assertEquals(View.GONE, s.chyba().getVisibility());
        // The retry button hides the layer and reloads the page, so the reload count reaches 2.
        assertEquals(2, s.stin.getReloadInvocations());
        s.web.loadUrl("about:blank");
        // When the WebView shows about:blank, retrying loads the account page instead of reloading
        // a blank one.
        znovu.performClick();
        assertEquals(Stranka.UCET, s.stin.getLastLoadedUrl());
        assertEquals(2, s.stin.getReloadInvocations());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() throws Exception {
        Stranka s = new Stranka(null);
        s.stin.setCanGoBack(true);
        s.obrazovka.onBackPressed();
        // With history, back goes back one page and the screen stays.
        assertEquals(1, s.stin.getGoBackInvocations());
        assertFalse(s.obrazovka.isFinishing());
        s.stin.setCanGoBack(false);
        s.obrazovka.onBackPressed();
        assertEquals(1, s.stin.getGoBackInvocations());
        // With no history left, back finishes the screen.
        assertTrue(s.obrazovka.isFinishing());
        // On a phone the screen may only go to the background; browsing on, back walks again.
        s.stin.setCanGoBack(true);
        // Even after finishing, back still walks the history first, so the go-back count reaches
        // 2.
        s.obrazovka.onBackPressed();
        assertEquals(2, s.stin.getGoBackInvocations());
    }

    /** Stores the time the screen went to the background as that many minutes ago. */
    private static void odesla(Stranka s, int minut) {
        // Pausing and stopping lets the screen store its own leave time, which the next line
        // overwrites.
        s.rizeni.pause().stop();
        // The long multiply keeps the minutes in range, e.g. 6 gives 360000 ms ago; -1 puts the
        // time a minute into the future.
        s.obrazovka.getSharedPreferences(MainActivity.PAMET, Context.MODE_PRIVATE).edit()
                .putLong("odchod", System.currentTimeMillis() - minut * 60_000L).apply();
    }

    @Test
    public void inactivityLogsOutOnReturn() throws Exception {
        Stranka s = new Stranka(null);
        odesla(s, 4);
        s.rizeni.start();
        s.stin.getWebViewClient().onPageStarted(s.web, Stranka.UCET, null);
        // After 4 minutes away nothing is logged out: no script runs and nothing reloads.
        assertNull(s.js());
        assertEquals(0, s.stin.getReloadInvocations());

        // Six minutes away and a leave time in the future both count as expired.
        for (int minut : new int[]{6, -1}) {
            susenky();
            odesla(s, minut);
            s.rizeni.start();
            // Logging out drops the session cookie again and keeps the persistent one.
            assertEquals("trvala=2", CookieManager.getInstance().getCookie("https://druzstvo.example"));
            // The page's sessionStorage key ww_app_auto is removed before the reload.
            assertEquals("try{sessionStorage.removeItem('ww_app_auto')}catch(e){}", s.js());
            int pred = s.stin.getReloadInvocations();
            // The reload waits for the script's callback, so it starts only after the key is gone.
            s.stin.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
            assertEquals(pred + 1, s.stin.getReloadInvocations());
        }
    }

    @Test
    public void recreatedScreenRestoresItsHistoryOnlyWhenNotExpired() throws Exception {
        for (int minut : new int[]{1, 6}) {
            Stranka s = new Stranka(null);
            s.stin.pushEntryToHistory("https://druzstvo.example/b");
            Bundle stav = new Bundle();
            // Saving the state before leaving gives the new screen the history to restore.
            s.rizeni.saveInstanceState(stav);
            odesla(s, minut);
            s.rizeni.destroy();
            // A new screen from the same intent and saved state, as when Android recreates it.
            Activity znovu = Robolectric.buildActivity(MainActivity.class, s.obrazovka.getIntent()).setup(stav).get();
            WebView web = Start.najdi(znovu.getWindow().getDecorView(), WebView.class);
            // After 1 minute the saved history returns; after 6 the screen starts again on the
            // account page.
            assertEquals(minut > 5 ? Stranka.UCET : "https://druzstvo.example/b", shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void fileChooserHandsThePickedFilesOrNothingToThePage() throws Exception {
        Stranka s = new Stranka(null);
        List<Uri[]> prvni = new ArrayList<>();
        List<Uri[]> druhy = new ArrayList<>();
        // Only createIntent matters to the chooser; the rest are fixed answers.
        WebChromeClient.FileChooserParams parametry = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            }
        };
        // Accepting the request returns true and starts the picker intent.
        assertTrue(s.stin.getWebChromeClient().onShowFileChooser(s.web, prvni::add, parametry));
        Intent vyber = shadowOf(s.obrazovka).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, vyber.getAction());
        assertTrue(s.stin.getWebChromeClient().onShowFileChooser(s.web, druhy::add, parametry));
        // Opening a second chooser while one waits answers the first with null, once.
        assertEquals(1, prvni.size());
        assertNull(prvni.get(0));
        Uri soubor = Uri.parse("content://soubory/1");
        // A picked file reaches the newest callback as a one-element array.
        shadowOf(s.obrazovka).receiveResult(shadowOf(s.obrazovka).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(soubor));
        assertEquals(1, druhy.size());
        assertEquals(soubor, druhy.get(0)[0]);

        ValueCallback<Uri[]> treti = druhy::add;
        s.stin.getWebChromeClient().onShowFileChooser(s.web, treti, parametry);
        shadowOf(s.obrazovka).receiveResult(shadowOf(s.obrazovka).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(2, druhy.size());
        // A cancelled pick answers null, so the page is not left waiting.
        assertNull(druhy.get(1));
    }

    @Test
    public void downloadsFromTheOwnWebGoToDownloadManagerWithTheLogin() throws Exception {
        Stranka s = new Stranka(null);
        // The login cookie must travel with the download, as the download manager holds no WebView
        // session.
        CookieManager.getInstance().setCookie("https://druzstvo.example", "prihlaseni=abc");
        s.stin.getDownloadListener().onDownloadStart("https://druzstvo.example/vypis.pdf", "Agent/1",
                "attachment; filename=\"vypis.pdf\"", "application/pdf", 10);
        DownloadManager spravce = (DownloadManager) s.obrazovka.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(spravce).getRequestCount());
        // The shadow's static counter holds the id of the last enqueued request.
        DownloadManager.Request zadost = shadowOf(spravce).getRequest(
                (long) ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter"));
        List<Pair<String, String>> hlavicky = shadowOf(zadost).getRequestHeaders();
        assertTrue(hlavicky.contains(Pair.create("Cookie", "prihlaseni=abc")));
        assertTrue(hlavicky.contains(Pair.create("User-Agent", "Agent/1")));
        // The title comes from the Content-Disposition file name, and a toast names it.
        assertEquals("vypis.pdf", shadowOf(zadost).getTitle().toString());
        assertEquals("Stahuji: vypis.pdf", ShadowToast.getTextOfLatestToast());

        s.stin.getDownloadListener().onDownloadStart("https://jiny.example/a.pdf", "Agent/1", null, "application/pdf", 1);
        // A foreign download is opened in another app, not queued, so the request count stays 1.
        assertEquals(Uri.parse("https://jiny.example/a.pdf"), shadowOf(s.obrazovka).getNextStartedActivity().getData());
        assertEquals(1, shadowOf(spravce).getRequestCount());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With no app to open it, the foreign download ends in a failure toast.
        s.stin.getDownloadListener().onDownloadStart("https://jiny.example/a.pdf", "Agent/1", null, "application/pdf", 1);
        assertEquals("Soubor se nepodařilo stáhnout.", ShadowToast.getTextOfLatestToast());
    }
}
