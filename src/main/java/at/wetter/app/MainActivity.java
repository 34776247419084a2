/*
 * Shows the app's page in the WebView built by NotifyWorker.web and registers itself on that page
 * as "TGN". Through that interface the page reads the install key and reads or sets the notify_on
 * and alert_poll flags in the shared "tgn" preferences. Turning notify_on on also asks for the
 * notification permission and schedules NotifyWorker; turning it off cancels the work.
 */
package at.wetter.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Startbildschirm: zeigt die eigene Seite der App aus den Assets und bietet ihr die Schnittstelle "TGN".
 */
public class MainActivity extends Activity {
    private SharedPreferences sp;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        sp = getSharedPreferences("tgn", MODE_PRIVATE);
        // Bei jedem Start: erledigten Update-Hinweis wegräumen, Zeitplan erneuern (UPDATE stapelt nicht)
        NotifyWorker.clearUpdate(this);
        if (sp.getBoolean("notify_on", false)) NotifyWorker.schedule(this);
        WebView wv = NotifyWorker.web(this);
        wv.addJavascriptInterface(this, "TGN");   // nur die @JavascriptInterface-Methoden sind sichtbar
        setContentView(wv);
        wv.loadUrl("https://" + NotifyWorker.HOST + "/assets/index.html");
    }

    @JavascriptInterface public String getCred() { return Cred.read(getApplicationContext()); }
    @JavascriptInterface public boolean getNotify() { return sp.getBoolean("notify_on", false); }
    @JavascriptInterface public boolean getAlertPoll() { return sp.getBoolean("alert_poll", false); }
    @JavascriptInterface public void setAlertPoll(boolean on) { sp.edit().putBoolean("alert_poll", on).apply(); }

    /** Benachrichtigungen ein (Berechtigung erfragen, alle 15 Minuten prüfen) oder aus */
    @JavascriptInterface public void setNotify(boolean on) {
        // The flag is stored before scheduling or cancelling, so the next onCreate reschedules
        // only what the page chose.
        sp.edit().putBoolean("notify_on", on).apply();
        if (!on) { NotifyWorker.cancel(this); return; }
        // JavaScript interface calls arrive on a WebView background thread, so the permission
        // request is posted to the UI thread. The work is scheduled whether or not the permission
        // is granted.
        if (Build.VERSION.SDK_INT >= 33)
            runOnUiThread(() -> requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 1));
        NotifyWorker.schedule(this);
    }
}
