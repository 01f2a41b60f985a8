/*
 * Polls the server in the background for items waiting on the signed-in user and shows a
 * notification for them. naplanuj registers one unique periodic job under PRACE, and WorkManager
 * then runs doWork, which reads id, token and the upozorneni switch from the "winwin" preferences.
 * doWork posts id and token to the server and parses the JSON "data" object. That object either
 * switches the feature off through the preferences and zrus, or passes its "upozorneni" fields to
 * ukaz. Every path returns success, so a failed check is never retried early and just waits for
 * the next period.
 */
package coop.winwin.aplikace;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Na pozadí se ptá serveru, jestli pro člena či podpisovatele
 * čeká něco k vyřízení, a případně zobrazí upozornění.
 */
public class Kontrola extends Worker {
	/**
	 * Unique work name: naplanuj and zrus must use the same name to refer to the same job.
	 */
	static final String PRACE = "winwin_kontrola";
	/**
	 * Channel id, shared by the channel created in ukaz and by the notification builder.
	 */
	static final String KANAL = "winwin_prace";

	public Kontrola(Context kontext, WorkerParameters parametry) {
		super(kontext, parametry);
	}

	/**
	 * Naplánuje kontrolu každou čtvrthodinu, jen při připojení k síti.
	 */
	static void naplanuj(Context kontext) {
		// Fifteen minutes is the shortest period WorkManager allows for periodic work.
		PeriodicWorkRequest uloha = new PeriodicWorkRequest.Builder(Kontrola.class, 15, TimeUnit.MINUTES)
			.setConstraints(new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build())
			.build();
		// UPDATE keeps an already enqueued job with this name and changes its request, so repeated
		// calls never stack duplicate jobs.
		WorkManager.getInstance(kontext)
			.enqueueUniquePeriodicWork(PRACE, ExistingPeriodicWorkPolicy.UPDATE, uloha);
	}

	static void zrus(Context kontext) {
		WorkManager.getInstance(kontext).cancelUniqueWork(PRACE);
	}

	@Override
	public Result doWork() {
		Context kontext = getApplicationContext();
		SharedPreferences prefs = kontext.getSharedPreferences("winwin", Context.MODE_PRIVATE);
		String id = prefs.getString("id", "");
		String token = prefs.getString("token", "");
		// Bez přihlášení nebo zapnutých upozornění není co kontrolovat
		if (id.isEmpty() || token.isEmpty() || !prefs.getBoolean("upozorneni", false))
			return Result.success();
		HttpURLConnection c = null;
		try {
			// The base address comes from MainActivity.zaklad(), so this check uses the same
			// server as the app.
			c = (HttpURLConnection) new URL(MainActivity.zaklad() + "/wp-admin/admin-ajax.php").openConnection();
			c.setRequestMethod("POST");
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			c.setDoOutput(true);
			// Any redirect ends up as a non-200 code below, which makes this run end with nothing
			// shown.
			c.setInstanceFollowRedirects(false);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			c.setRequestProperty("User-Agent", "WinWinApp/" + BuildConfig.VERSION_NAME + " (Android; " + BuildConfig.FLAVOR + "; kontrola)");
			// Both values are URL-encoded so that characters such as & or = cannot split the form
			// fields.
			String tělo = "action=ww_app_stav&id=" + URLEncoder.encode(id, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8");
			try (OutputStream os = c.getOutputStream()) {
				os.write(tělo.getBytes(StandardCharsets.UTF_8));
			}
			if (c.getResponseCode() != 200)
				return Result.success();   // nevadí, klidně příště
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream vs = c.getInputStream()) {
				byte[] vyrovnávací = new byte[4096];
				int n;
				// odpověď se čte nejvýš do 64 KiB
				while ((n = vs.read(vyrovnávací)) > 0 && buf.size() < 65536)
					buf.write(vyrovnávací, 0, n);
			}
			// A body that is not valid JSON throws here and ends up in the catch block.
			JSONObject data = new JSONObject(buf.toString("UTF-8")).optJSONObject("data");
			if (data == null)
				return Result.success();
			// Server žádá zrušení → vypnout upozornění, smazat token a zrušit úlohu
			if (data.optBoolean("zrusit", false)) {
				// Clearing the token makes every later run return at the early check, even if zrus
				// were not to take effect.
				prefs.edit().putBoolean("upozorneni", false).putString("token", "").apply();
				zrus(kontext);
				return Result.success();
			}
			JSONObject u = data.optJSONObject("upozorneni");
			if (u != null) {
				// The defaults are "Win-Win" as the title, an empty text, no address and a count
				// of 0, which hides the badge number.
				ukaz(kontext, u.optString("t", "Win-Win"),
					u.optString("b", ""), u.optString("u", ""), u.optInt("n", 0));
			}
		} catch (Exception ignored) {
			// Chyba sítě nebo neplatná odpověď: zkusí se v dalším kole.
		} finally {
			// The connection is released on every path, including the early returns inside try.
			if (c != null) c.disconnect();
		}
		return Result.success();
	}

	/** Vytvoří kanál a zobrazí upozornění. */
	private static void ukaz(Context kontext, String nadpis, String text, String adresa, int n) {
		// Od Androidu 13 se povolení zjišťuje za běhu, bez něj tiše nic:
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
			ContextCompat.checkSelfPermission(kontext, Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED)
			return;
		// If the user has blocked notifications for the app, ukaz returns here without creating a
		// channel.
		NotificationManagerCompat spravce = NotificationManagerCompat.from(kontext);
		if (!spravce.areNotificationsEnabled()) return;
		// Channels exist only from API 26. Creating an existing channel again does not reset
		// settings the user has changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel k = new NotificationChannel(KANAL,
				"Co čeká na vyřízení", NotificationManager.IMPORTANCE_HIGH);
			k.setDescription("Klienti ke schválení, platby v čekárně výplat, rozhodnutí k podpisu");
			k.setShowBadge(true);
			NotificationManager mm = kontext.getSystemService(NotificationManager.class);
			if (mm != null) mm.createNotificationChannel(k);
		}
		// Klepnutí otevře aplikaci, případně rovnou na zadané adrese.
		Intent zamer = new Intent(kontext, MainActivity.class);
		// These flags reuse an open MainActivity at the top of its task instead of stacking a new
		// one, and the flags allow it to start from a non-activity context.
		zamer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
			| Intent.FLAG_ACTIVITY_NEW_TASK);
		if (!adresa.isEmpty()) zamer.putExtra("adresa", adresa);
		// Request code 1 and FLAG_UPDATE_CURRENT make each new notification replace the extras of
		// the previous pending intent.
		PendingIntent klep = PendingIntent.getActivity(kontext, 1, zamer,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder z = new NotificationCompat.Builder(kontext, KANAL)
			.setSmallIcon(R.drawable.ic_notification_icon)
			.setColor(Color.parseColor("#BC926A"))
			.setContentTitle(nadpis)
			.setContentText(text.replace('\n', ' '))
			.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setAutoCancel(true)
			.setContentIntent(klep);
		// Počet čekajících položek pro odznak
		if (n > 0) z.setNumber(n);
		try {
			// The fixed id 1 means each check replaces the previous notification instead of adding
			// another.
			spravce.notify(1, z.build());
		} catch (SecurityException ignored) {}
	}
}
