/*
 * Tests the background check that storing a device through the bridge turns on or off, run by
 * WorkManager as unique work under Kontrola.PRACE. Each run posts the stored device to the site
 * started by Web.spust and turns its answer into a notification. A filter placed in front of the
 * site records every request body in dotazy and, while nahrada is set, answers with that code and
 * body in place of the site. Tests force extra runs with kolo and poll with dokud, which drains
 * the main looper between tries. zastav cancels all work and takes the filter off again.
 */
package coop.winwin.aplikace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Web;

/** Storing a device and the background check against the stand-in site (stubs/zarizeni.tsv). */
@RunWith(RobolectricTestRunner.class)
public class KontrolaTest {
    /**
     * Device id for which, as the first test shows, the site reports two clients and one decision
     * waiting.
     */
    private static final String CEKA = "0123456789abcdef0123456789abcdef";
    /**
     * Same id as MostTest.ID, for which the site reports nothing waiting.
     */
    private static final String NIC = "fedcba9876543210fedcba9876543210";

    /** The bodies posted to the site; a test counts only its own devices' (see MostTest.ID). */
    private final List<String> dotazy = new CopyOnWriteArrayList<>();
    /** When set, the site answers with this code and body instead. */
    private volatile Object[] nahrada;
    /**
     * Sits before the site's handler, so it sees each request first and can record or replace it.
     */
    private final Filter pozorovatel = new Filter() {
        @Override
        public void doFilter(HttpExchange vymena, Chain dal) throws IOException {
            // Reading the body drains the request stream, so setStreams puts a fresh copy back for
            // the site's handler to read.
            byte[] poslano = vymena.getRequestBody().readAllBytes();
            dotazy.add(new String(poslano, StandardCharsets.UTF_8));
            vymena.setStreams(new ByteArrayInputStream(poslano), null);
            // The volatile field is read once, so the null check and the use below see the same
            // array even if a test swaps it.
            Object[] jinak = nahrada;
            if (jinak == null) {
                dal.doFilter(vymena);
                return;
            }
            // Index 0 is the status and index 1 the body, e.g. {503, "..."} answers 503 with the
            // body's UTF-8 length.
            byte[] telo = ((String) jinak[1]).getBytes(StandardCharsets.UTF_8);
            vymena.sendResponseHeaders((int) jinak[0], telo.length);
            vymena.getResponseBody().write(telo);
            // Closing here without calling dal means the site's own handler never sees the
            // request.
            vymena.close();
        }

        @Override
        public String description() {
            return "test";
        }
    };
    private HttpContext web;
    private Stranka s;
    private NotificationManager upozorneni;

    @Before
    public void spust() throws Exception {
        web = Web.spust();
        web.getFilters().add(pozorovatel);
        // The bridge answers fully only once a page of the own web has loaded.
        s = new Stranka(null).nactena(Stranka.UCET);
        // Without this grant the app could not post the notifications the tests look for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        upozorneni = s.obrazovka.getSystemService(NotificationManager.class);
    }

    @After
    public void zastav() throws Exception {
        // Waiting on getResult makes sure the cancel has taken effect before the next test starts.
        WorkManager.getInstance(s.obrazovka).cancelAllWork().getResult().get();
        web.getFilters().remove(pozorovatel);
    }

    /**
     * Up to 400 tries 50 ms apart, about 20 s; the final call decides the assertion.
     */
    private static void dokud(Callable<Boolean> podminka) throws Exception {
        for (int i = 0; i < 400 && !podminka.call(); i++) {
            Stranka.cekej();
            Thread.sleep(50);
        }
        assertTrue("timed out", podminka.call());
    }

    /**
     * The trailing "&" ties the match to the whole 32-character id, so CEKA's bodies never count
     * toward NIC or the other way round.
     */
    private long dotazu(String id) {
        return dotazy.stream().filter(telo -> telo.contains("id=" + id + "&")).count();
    }

    private List<WorkInfo> prace() throws Exception {
        return WorkManager.getInstance(s.obrazovka).getWorkInfosForUniqueWork(Kontrola.PRACE).get();
    }

    private SharedPreferences pamet() {
        return s.obrazovka.getSharedPreferences(MainActivity.PAMET, Context.MODE_PRIVATE);
    }

    /** WorkManager runs the check once more, as at the next period. */
    private void kolo() throws Exception {
        // A one-time request of the same worker runs now, outside the periodic unique work, so no
        // test waits a full period.
        OneTimeWorkRequest kolo = OneTimeWorkRequest.from(Kontrola.class);
        WorkManager.getInstance(s.obrazovka).enqueue(kolo).getResult().get();
        dokud(() -> WorkManager.getInstance(s.obrazovka).getWorkInfoById(kolo.getId()).get().getState().isFinished());
    }

    @Test
    public void notificationsOnScheduleTheCheckWhichShowsWhatWaits() throws Exception {
        s.most("ulozZarizeni", CEKA, "token-ceka", true);
        // Switching notifications on enqueues exactly one unique work, and a periodic one never
        // reaches a finished state.
        assertEquals(1, prace().size());
        assertFalse(prace().get(0).getState().isFinished());
        dokud(() -> !shadowOf(upozorneni).getAllNotifications().isEmpty());
        Notification u = shadowOf(upozorneni).getAllNotifications().get(0);
        assertEquals(Kontrola.KANAL, u.getChannelId());
        assertEquals("Čeká na vyřízení", u.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Klienti ke schválení: 2 Rozhodnutí k podpisu: 1", u.extras.getString(Notification.EXTRA_TEXT));
        // The badge number is the sum of the two counts in the text, 2 + 1.
        assertEquals(3, u.number);
        Intent klep = shadowOf(u.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), klep.getComponent().getClassName());
        // Delivering the tap's intent to the running screen opens the clients page under the
        // account page.
        s.rizeni.newIntent(klep);
        assertEquals("https://druzstvo.example/muj-ucet/klienti/", s.stin.getLastLoadedUrl());

        s.most("ulozZarizeni", CEKA, "token-ceka", false);
        // Switching off cancels the same unique work instead of removing it.
        assertEquals(WorkInfo.State.CANCELLED, prace().get(0).getState());
    }

    @Test
    public void zrusitAnswerSwitchesNotificationsOffClearsTheTokenAndCancels() throws Exception {
        s.most("ulozZarizeni", CEKA, "jiny-token", true);
        // For this token the site's answer is zrusit, so the app empties the stored token, turns
        // notifications off and cancels its work.
        dokud(() -> pamet().getString("token", "").isEmpty());
        assertFalse(pamet().getBoolean("upozorneni", true));
        dokud(() -> prace().get(0).getState() == WorkInfo.State.CANCELLED);
        assertTrue(shadowOf(upozorneni).getAllNotifications().isEmpty());
    }

    @Test
    public void withoutTokenOrWithNotificationsOffNothingIsAsked() throws Exception {
        // Two runs: the first with notifications off, the second with them on but an empty token;
        // neither may post.
        s.most("ulozZarizeni", CEKA, "token-ceka", false);
        kolo();
        s.most("ulozZarizeni", CEKA, "", true);
        kolo();
        assertEquals(0, dotazu(CEKA));
        assertTrue(shadowOf(upozorneni).getAllNotifications().isEmpty());
    }

    @Test
    public void nothingWaitingAFailedOrABrokenAnswerShowsNothing() throws Exception {
        // Writes the device straight into preferences, skipping the bridge, so that only the kolo
        // runs below ask the site.
        pamet().edit().putString("id", NIC).putString("token", "token-nic").putBoolean("upozorneni", true).commit();
        kolo();
        pamet().edit().putString("id", CEKA).putString("token", "token-ceka").commit();
        // A 503 is ignored even though its body has well-formed data.
        nahrada = new Object[]{503, "{\"data\":{\"upozorneni\":{\"t\":\"x\"}}}"};
        kolo();
        // A 200 whose body is not JSON is ignored too.
        nahrada = new Object[]{200, "<html>"};
        kolo();
        assertTrue(dotazu(NIC) > 0);
        // One request for each of the two runs after CEKA was stored.
        assertEquals(2, dotazu(CEKA));
        assertTrue(shadowOf(upozorneni).getAllNotifications().isEmpty());
        // Unlike a zrusit answer, a failed or broken one keeps the token.
        assertEquals("token-ceka", pamet().getString("token", ""));
    }
}
