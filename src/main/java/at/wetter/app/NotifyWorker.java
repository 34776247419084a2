/*
 * Runs a periodic background job that checks for a newer app version and turns page-computed
 * alerts into silent notifications. Each run reads the "tgn" SharedPreferences: notify_on gates
 * the whole run, alert_poll and last_full decide whether the page runs, and upd_notified remembers
 * the last version announced. To get alerts, an invisible WebView loads the bundled index.html on
 * the main thread. The worker thread blocks until the page calls back through the "TGN" bridge or
 * 90 seconds pass, then posts one notification per returned JSON entry.
 */
package at.wetter.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.webkit.WebViewAssetLoader;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifyWorker extends Worker {
    private static final String WORK = "tgn-notify";
    static final String HOST = "appassets.androidplatform.net";
    static final int UPDATE_ID = 9100;
    private static final String VERSION_URL = "https://app.wetter-app.example/weather/version.php";
    /**
     * 175 × 60 000 = 10 500 000 ms, so with the 15-minute period a full run happens at most about
     * every twelfth run.
     */
    private static final long FULL_MS = 175 * 60_000L; // 2,92 h

    public NotifyWorker(@NonNull Context c, @NonNull WorkerParameters p) { super(c, p); }

    /** Alle 15 Minuten, nur mit Netzverbindung. */
    public static void schedule(Context c) {
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(NotifyWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // Under the UPDATE policy an already enqueued job with this name keeps running and only
        // takes over the new request's settings.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, req);
    }
    public static void cancel(Context c) { WorkManager.getInstance(c).cancelUniqueWork(WORK); }

    /**
     * Benachrichtigungskanäle samt Standard-Priorität anlegen (alle lautlos, ohne Vibration).
     */
    public static void channels(Context c) {
        // Called again from post before every notification, so the channels exist even when only
        // the worker runs. Recreating an existing channel leaves the importance and sound the user
        // chose unchanged.
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // IMPORTANCE_HIGH: der Hinweis erscheint als Heads-up
        NotificationChannel warn = new NotificationChannel("warn",
                "Wetterwarnungen (Gewitter, Kälte)", NotificationManager.IMPORTANCE_HIGH);
        warn.setSound(null, null);                       // nur lautlos einblenden, kein Ton
        warn.enableVibration(false);
        warn.setDescription("Lautlose Einblendung bei Gewitter, Blitz und Kälte");
        // Empfehlungen: normale Leiste
        NotificationChannel tips = new NotificationChannel("tips",
                "Empfehlungen für Favoriten", NotificationManager.IMPORTANCE_DEFAULT);
        tips.setSound(null, null);
        tips.enableVibration(false);
        tips.setDescription("Lautlose Hinweise, wenn Favoriten ideal sind");
        // Neue App-Version: lautlos in der Leiste
        NotificationChannel upd = new NotificationChannel("update",
                "Neue Version der App", NotificationManager.IMPORTANCE_DEFAULT);
        upd.setSound(null, null);
        upd.enableVibration(false);
        upd.setDescription("Lautloser Hinweis, wenn eine neue Version von TGN-Wetter+ bereitsteht");
        nm.createNotificationChannel(warn);
        nm.createNotificationChannel(tips);
        nm.createNotificationChannel(upd);
    }

    /** Ist Version a neuer als b? (Vergleich der Zahlengruppen) */
    static boolean newer(String a, String b) {
        // A null or blank version becomes [""], which num turns into 0. Missing trailing groups
        // also count as 0, so "1.2" and "1.2.0" compare equal and the method returns false.
        String[] pa = (a == null ? "" : a.trim()).split("\\.");
        String[] pb = (b == null ? "" : b.trim()).split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? num(pa[i]) : 0;
            int y = i < pb.length ? num(pb[i]) : 0;
            // The first differing group decides. For "1.10" vs "1.9", 10 > 9 gives true, although
            // a string comparison would say otherwise.
            if (x != y) return x > y;
        }
        return false;
    }
    private static int num(String s) {
        // The regex drops everything from the first non-digit on, so "3-beta" parses as 3. A group
        // that starts with a letter leaves an empty string, which fails to parse and yields 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9].*$", "")); } catch (Exception e) { return 0; }
    }
    /** Installierte Version – aus dem Paket, nicht das Web-Assets-Bundle befragen */
    static String installed(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /**
     * Prüft im Hintergrund, ob eine neue App-Version bereitsteht,
     * und blendet dann einen lautlosen Hinweis ein. Fehler bleiben stumm.
     */
    static void updateCheck(Context c, SharedPreferences sp) {
        HttpURLConnection con = null;
        try {
            String installed = installed(c);
            // Without a known installed version there is nothing to compare against, so no request
            // is made.
            if (installed.isEmpty()) return;
            // A JVM system property with this key replaces the built-in URL.
            con = (HttpURLConnection) new URL(System.getProperty("tgn.version_url", VERSION_URL)).openConnection();
            con.setConnectTimeout(15000); con.setReadTimeout(15000); con.setUseCaches(false);
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setRequestProperty("User-Agent", "TGN-Wetter/" + installed + " (Android; wetter-app.example)");
            // Redirects or error statuses end the check silently. No marker is written, so the
            // next run tries again.
            if (con.getResponseCode() != 200) return;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] b = new byte[4096]; int n;
                while ((n = in.read(b)) > 0 && buf.size() < 65536) buf.write(b, 0, n);
            }
            // Expects a JSON object with a "version" string and an optional "label" string.
            // Malformed text throws and ends up in the silent catch.
            JSONObject j = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            String latest = j.optString("version", "").trim();
            String label = j.optString("label", "").trim();
            if (latest.isEmpty() || !newer(latest, installed)) return;
            // Each newer version is announced once. A later, even newer version differs from the
            // stored marker and is announced again.
            if (latest.equals(sp.getString("upd_notified", ""))) return;   // schon gemeldet
            // Erst den Merker setzen, dann einblenden
            sp.edit().putString("upd_notified", latest).apply();
            // The marker was stored first, so if posting is skipped here (for example, missing
            // notification permission), this version is not offered again.
            post(c, "update", UPDATE_ID, "Neue Version verfügbar",
                "TGN-Wetter+ " + latest + (label.isEmpty() ? "" : " (" + label + ")")
                + " steht zur Verfügung, installiert ist Version " + installed
                + ". Antippen öffnet die App.");
        } catch (Exception e) {
            // Keine Meldung
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** Ist die gemeldete Version inzwischen installiert, den Hinweis wieder wegräumen */
    static void clearUpdate(Context c) {
        SharedPreferences sp = c.getSharedPreferences("tgn", Context.MODE_PRIVATE);
        String noted = sp.getString("upd_notified", "");
        // The notice stays while the announced version is still newer than the installed one. Once
        // installed is equal or higher, the update notification is removed.
        if (noted.isEmpty() || newer(noted, installed(c))) return;  // nichts gemeldet oder noch nicht installiert
        try { c.getSystemService(NotificationManager.class).cancel(UPDATE_ID); }
        catch (Exception ignored) { }
    }

    /** Benachrichtigung einblenden (öffnet beim Antippen die App) */
    public static void post(Context c, String channel, int id, String title, String text) {
        // From API 33 on, posting needs the runtime permission. Without it the call returns
        // quietly instead of the system dropping the notification.
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        channels(c);
        // The notification id doubles as the request code, so notifications with different ids get
        // separate PendingIntents. FLAG_IMMUTABLE is required for PendingIntents on API 31 and
        // later.
        PendingIntent open = PendingIntent.getActivity(c, id,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, channel)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build();
        c.getSystemService(NotificationManager.class).notify(id, n);
    }

    /** WebView für die App-Assets über den Asset-Loader (auch für MainActivity) */
    static WebView web(Context app) {
        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(app))
            .build();
        WebView wv = new WebView(app);
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        wv.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return loader.shouldInterceptRequest(r.getUrl());
            }
        });
        return wv;
    }

    @NonNull @Override
    public Result doWork() {
        Context c = getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences("tgn", Context.MODE_PRIVATE);
        // With notifications switched off, the run ends as a success, so the periodic job stays
        // scheduled.
        if (!sp.getBoolean("notify_on", false)) return Result.success();

        // Prüfung auf App-Updates
        updateCheck(c, sp);

        long now = System.currentTimeMillis();
        // Warnungs-Abfrage aktiv? Dann auch zwischen den vollständigen Läufen prüfen
        boolean due = sp.getBoolean("alert_poll", false);
        // A missing last_full reads as 0, which makes the very first run a full one.
        boolean full = (now - sp.getLong("last_full", 0)) >= FULL_MS;
        // Nichts fällig → sofort raus
        if (!due && !full) return Result.success();
        // The timestamp is written before the page runs, so a failed or timed-out full run still
        // waits another 175 minutes.
        if (full) sp.edit().putLong("last_full", now).apply();

        // Unsichtbares WebView lädt die App-Assets über den Asset-Loader und meldet das Ergebnis per bgResult
        final Context app = c.getApplicationContext();
        final CountDownLatch done = new CountDownLatch(1);
        // One-element arrays let the lambda and the bridge object, which run on other threads,
        // hand results back. The latch's countDown/await pair makes out[0] visible to the worker
        // thread.
        final String[] out = { null };
        final WebView[] wvRef = { null };
        Handler ui = new Handler(Looper.getMainLooper());
        // A WebView must be created and used on the main thread. The worker thread only waits.
        ui.post(() -> {
            try {
                WebView wv = web(app);
                wvRef[0] = wv;
                // The page receives full=1 or full=0 in the query and this fixed user agent.
                wv.getSettings().setUserAgentString("TGN-Wetter/1.0 (Android; wetter-app.example)");
                wv.addJavascriptInterface(new Object() {
                    // The page can call these methods as window.TGN; they run on a WebView
                    // background thread, not the main thread.
                    @JavascriptInterface public boolean isBackground() { return true; }
                    @JavascriptInterface public String getVersion() {
                        try { return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName; }
                        catch (Exception e) { return ""; }
                    }
                    @JavascriptInterface public String getCred() { return Cred.read(app); }
                    @JavascriptInterface public boolean getNotify() { return true; }
                    @JavascriptInterface public boolean getStats() { return false; }
                    @JavascriptInterface public void setStats(boolean v) { }
                    // The single way the page ends the wait. A thrown exception during setup also
                    // counts the latch down, with out[0] still null.
                    @JavascriptInterface public void bgResult(String j) { out[0] = j; done.countDown(); }
                }, "TGN");
                wv.loadUrl("https://" + HOST + "/assets/index.html?bg=1&full=" + (full ? "1" : "0"));
            } catch (Exception e) { done.countDown(); }
        });
        // A timeout and an interrupt are both treated like a missing result.
        try { done.await(90, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        // Destruction is posted to the main thread, because the worker thread must not touch the
        // WebView.
        ui.post(() -> { WebView wv = wvRef[0]; if (wv != null) wv.destroy(); });
        if (out[0] == null) return Result.success();   // Fehler oder Zeitüberschreitung – still bleiben

        try {
            // The result must be a JSON array of objects. A parse error stops the loop, and
            // notifications already posted for earlier entries stay.
            JSONArray alerts = new JSONArray(out[0]);
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject a = alerts.getJSONObject(i);
                // Missing fields default per entry: channel "tips", id 100 + index (the third
                // entry gets 102), and an empty text.
                post(app, a.optString("channel", "tips"), a.optInt("id", 100 + i),
                     a.optString("title", "TGN-Wetter+"), a.optString("text", ""));
            }
        } catch (Exception e) { /* fehlerhafte Antwort → keine Meldung */ }
        // The job reports success on every path, so WorkManager never retries a run and the
        // schedule continues.
        return Result.success();
    }
}
