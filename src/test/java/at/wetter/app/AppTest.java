/*
 * Robolectric tests for MainActivity and NotifyWorker. They cover the page load and its TGN
 * interface, scheduling and cancelling the unique work "tgn-notify", stored flags, notification
 * channels, the once-per-version update notice, and background runs. In a background run the
 * worker's WebView loads the page with a bg query, and the JSON passed to bgResult becomes
 * notifications. Tests share the app's "tgn" preferences and notification manager, and the update
 * test starts WeatherServer as a separate process, reached through the tgn.version_url property.
 */
package at.wetter.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Must equal the URL MainActivity.onCreate builds from NotifyWorker.HOST; the worker's runs
     * append their bg query to it.
     */
    static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences sp = app.getSharedPreferences("tgn", 0);
    NotificationManager mgr = app.getSystemService(NotificationManager.class);
    ShadowNotificationManager nm = shadowOf(mgr);

    /** Merkt sich das zuletzt ladende WebView (das des Workers) */
    @Implements(WebView.class)
    public static class Seen extends ShadowWebView {
        /**
         * Static because shadows exist per WebView; run() resets it to null before every run, so a
         * stale view is never read.
         */
        static Seen last;
        @Implementation @Override protected void loadUrl(String url) { super.loadUrl(url); last = this; }
    }

    @Before public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        System.setProperty("tgn.version_url", "http://localhost:1/weather/version.php");   // nichts erreichbar
    }

    MainActivity start() throws Exception { return (MainActivity) Start.launch(); }
    /**
     * doWork runs synchronously on the calling thread; the executor is only handed to the builder.
     */
    Object work() { return TestWorkerBuilder.from(app, NotifyWorker.class, Executors.newSingleThreadExecutor()).build().doWork(); }
    /**
     * The future of the last run(), so a test can wait for the worker with f.get() after answering
     * bgResult.
     */
    Future<?> f;
    List<WorkInfo> works() throws Exception { return WorkManager.getInstance(app).getWorkInfosForUniqueWork("tgn-notify").get(); }

    @Test public void opensItsPageFromTheAssets() throws Exception {
        MainActivity a = start();
        WebView wv = Start.page(a);
        assertEquals(PAGE, shadowOf(wv).getLastLoadedUrl());
        assertSame(a, shadowOf(wv).getJavascriptInterface("TGN"));
        assertEquals(R.style.AppTheme, a.getApplicationInfo().theme);
        // The proxy answers any method with PAGE's Uri, so the request points at the page itself.
        WebResourceRequest req = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (p, m, args) -> Uri.parse(PAGE));
        // The WebViewClient serves the bundled index.html, recognised by its script tag.
        assertTrue(new String(shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, req).getData().readAllBytes())
                .contains("<script src=\"app.js\">"));
        assertEquals(Cred.read(app), a.getCred());
    }

    @Test public void notifyOnSchedulesOnceAndOffCancels() throws Exception {
        MainActivity a = start();
        // Fresh preferences leave notify_on false, so the first start schedules nothing.
        assertTrue(works().isEmpty());
        sp.edit().putBoolean("notify_on", true).apply();
        start();   // jeder Start plant neu, ohne zu stapeln
        start();
        List<WorkInfo> w = works();
        assertEquals(1, w.size());
        assertEquals(WorkInfo.State.ENQUEUED, w.get(0).getState());
        assertEquals(NetworkType.CONNECTED, w.get(0).getConstraints().getRequiredNetworkType());
        assertEquals(15 * 60_000L, w.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        a.setNotify(false);
        assertFalse(a.getNotify());
        // The cancelled entry is still listed under the unique name.
        assertEquals(WorkInfo.State.CANCELLED, works().get(0).getState());
        a.setNotify(true);
        assertTrue(a.getNotify());
        // The test runs on the main thread, so runOnUiThread performs the request at once and it
        // is already recorded here.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // anyMatch, because the cancelled entry may be listed next to the new one.
        assertTrue(works().stream().anyMatch(i -> i.getState() == WorkInfo.State.ENQUEUED));
    }

    @Test public void alertPollIsStored() throws Exception {
        MainActivity a = start();
        assertFalse(a.getAlertPoll());
        a.setAlertPoll(true);
        assertTrue(sp.getBoolean("alert_poll", false));
    }

    @Test public void silentChannelsAndIcon() {
        // One post is enough for all three channels to exist: warn at high importance, tips and
        // update at default, none with sound or vibration.
        NotifyWorker.post(app, "warn", 1, "Titel", "Text");
        String[] ids = { "warn", "tips", "update" };
        for (int i = 0; i < 3; i++) {
            NotificationChannel ch = mgr.getNotificationChannel(ids[i]);
            assertEquals(i == 0 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT, ch.getImportance());
            assertNull(ch.getSound());
            assertFalse(ch.shouldVibrate());
        }
        assertEquals("ic_notify", app.getResources().getResourceEntryName(nm.getNotification(1).getSmallIcon().getResId()));
    }

    @Test public void newVersionNoticeOncePerVersion() throws Exception {
        // Port 0 lets the server pick a free port; it serves version 1.1 labelled Herbst. The
        // paths are relative, so the test must run from the project folder.
        Process p = new ProcessBuilder("java", "stubs/WeatherServer.java", "0", "stubs/places.json", "1.1", "Herbst").start();
        try {
            // The server prints its base URL only after starting, so this blocking read also waits
            // until it is ready.
            String base = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            // last_full at now marks a full run as just done, so work() is left with the version
            // check.
            sp.edit().putBoolean("notify_on", true).putLong("last_full", System.currentTimeMillis()).apply();
            System.setProperty("tgn.version_url", base + "version.php");
            work();
            Notification n = nm.getNotification(NotifyWorker.UPDATE_ID);
            assertEquals("update", n.getChannelId());
            // With the app at 1.0 and the server at 1.1 labelled Herbst, the text names both
            // versions.
            assertTrue(n.extras.getString(Notification.EXTRA_TEXT).matches(".* 1\\.1 \\(Herbst\\) .* Version 1\\.0\\..*"));
            mgr.cancelAll();
            work();   // dieselbe Version nur einmal
            // Removing the stored version makes sure the next two cases stay silent for their own
            // reason, not because 1.1 was already announced.
            sp.edit().remove("upd_notified").apply();
            PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            pi.versionName = "1.1";
            work();   // gleich alt
            pi.versionName = "1.0";
            System.setProperty("tgn.version_url", base + "fehlt.php");
            work();   // Serverfehler bleibt still
            // Zero after cancelAll proves that the repeat, the equal version and the 404 from
            // fehlt.php each posted nothing.
            assertEquals(0, nm.size());
        } finally { p.destroy(); }
        // Parts compare as numbers: 10 beats 9, although "1.10" sorts before "1.9" as text. "2"
        // and "2.0" count as equal in both directions.
        assertTrue(NotifyWorker.newer("1.10", "1.9"));
        assertFalse(NotifyWorker.newer("2", "2.0") || NotifyWorker.newer("2.0", "2"));
    }

    @Test public void startClearsNoticeOnceInstalled() throws Exception {
        // At start, a notice for 1.0, the installed version, is cleared, while one for 1.1, still
        // newer, stays.
        for (String v : new String[] { "1.0", "1.1" }) {
            sp.edit().putString("upd_notified", v).apply();
            NotifyWorker.post(app, "update", NotifyWorker.UPDATE_ID, "Neu", v);
            start();
            assertEquals(v.equals("1.1"), nm.getNotification(NotifyWorker.UPDATE_ID) != null);
        }
    }

    /** doWork im Hintergrund, bis das WebView des Workers lädt; liefert dessen TGN (null: keines) */
    Object run() throws Exception {
        Seen.last = null;
        // Runs on another thread because the worker waits for the page's bgResult, while the
        // WebView needs the main looper pumped here.
        f = Executors.newSingleThreadExecutor().submit(this::work);
        // Pumps for up to 1000 rounds of 5 ms, about 5 s, and stops once a WebView has loaded or
        // the work has ended without one.
        for (int i = 0; i < 1000 && Seen.last == null && !f.isDone(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
        return Seen.last == null ? null : Seen.last.getJavascriptInterface("TGN");
    }

    @Test @Config(shadows = Seen.class) public void pageAlertsBecomeNotifications() throws Exception {
        assertNull(run());   // notify_on aus: nichts läuft
        sp.edit().putBoolean("notify_on", true).apply();
        Object tgn = run();
        // full=1 because no full run has been recorded yet.
        assertEquals(PAGE + "?bg=1&full=1", Seen.last.getLastLoadedUrl());
        // Called by reflection on the worker's own TGN object; each array entry gives a channel
        // and a title.
        tgn.getClass().getMethod("bgResult", String.class).invoke(tgn,
                "[{\"channel\":\"warn\",\"title\":\"Gewitter: Innsbruck\"},{\"channel\":\"tips\",\"title\":\"Ideal: Graz\"}]");
        f.get();
        // Notifications are numbered from 100 in array order: 100 for warn, 101 for tips.
        Notification warn = nm.getNotification(100);
        assertEquals("Gewitter: Innsbruck", warn.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("warn", warn.getChannelId());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(warn.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("tips", nm.getNotification(101).getChannelId());
        // With alert_poll off and a full run just done, the worker loads no page.
        assertNull(run());   // gleich danach: kein voller Lauf fällig
        sp.edit().putBoolean("alert_poll", true).apply();
        tgn = run();
        // alert_poll brings a run between full ones, marked full=0.
        assertEquals(PAGE + "?bg=1&full=0", Seen.last.getLastLoadedUrl());
        // An empty result releases the waiting worker, and f.get() makes the test wait for it to
        // finish.
        tgn.getClass().getMethod("bgResult", String.class).invoke(tgn, "[]");
        f.get();
    }
}
