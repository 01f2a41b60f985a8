/*
 * The start: runs the app under Robolectric, Android's host here, as Android's launcher does,
 * with the stand-in site (stubs/) up. The README's start command runs it; the default test run
 * leaves it out (see the pom), and it asserts nothing. It prints the address that the screen
 * loaded and whether its error layer shows.
 */
package coop.winwin.aplikace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import stubs.UlozisteKlicu;
import stubs.Web;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * What Android does before the launcher's intent reaches the app, and Robolectric doesn't:
     * a fresh process (no WorkManager or androidx.startup state left from an earlier run in this
     * JVM), the device's keystore, its network (online, checked as Android checks it) and the
     * manifest's InitializationProvider. Then the launcher's intent, with "adresa" when one is
     * given, starts the screen.
     */
    static ActivityController<? extends Activity> spust(String adresa) throws Exception {
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        UlozisteKlicu.instaluj();
        Context kontext = RuntimeEnvironment.getApplication();
        ConnectivityManager site = kontext.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vlastnosti = ShadowNetworkCapabilities.newInstance();
        shadowOf(vlastnosti).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(vlastnosti).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(vlastnosti).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(site).setNetworkCapabilities(site.getActiveNetwork(), vlastnosti);
        Robolectric.setupContentProvider(InitializationProvider.class,
                kontext.getPackageName() + ".androidx-startup");
        Intent zamer = kontext.getPackageManager().getLaunchIntentForPackage(kontext.getPackageName());
        if (adresa != null) zamer.putExtra("adresa", adresa);
        return Robolectric.buildActivity(
                Class.forName(zamer.getComponent().getClassName()).asSubclass(Activity.class), zamer).setup();
    }

    /** The first view of the given class under v. */
    static <T extends View> T najdi(View v, Class<T> trida) {
        if (trida.isInstance(v)) return trida.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T nalez = najdi(((ViewGroup) v).getChildAt(i), trida);
                if (nalez != null) return nalez;
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        Web.spust();
        String adresa = System.getProperty("adresa", "");
        Stranka obrazovka = new Stranka(adresa.isEmpty() ? null : adresa);
        System.out.println("Načteno: " + obrazovka.stin.getLastLoadedUrl());
        System.out.println("Chybová vrstva: "
                + (obrazovka.chyba().getVisibility() == View.VISIBLE ? "ukázaná" : "skrytá"));
    }
}
