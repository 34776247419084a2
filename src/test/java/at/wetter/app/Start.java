/*
 * Launches the app under Robolectric as the Android launcher would: it sets up a test WorkManager,
 * resolves the launch intent from the manifest and takes the activity through its startup
 * lifecycle. page() finds the WebView that MainActivity set as its content. The start test prints
 * the loaded URL and the names of the @JavascriptInterface methods on TGN. AppTest reuses launch
 * and page.
 */
package at.wetter.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Startet die App in ihrem Wirt Robolectric (statt Android) und zeigt, was MainActivity lädt. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] a) { JUnitCore.main(Start.class.getName()); }   // endet mit System.exit

    /** Wie Android: WorkManager einrichten, die Start-Activity laut Manifest öffnen */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must come before the activity is built, because onCreate may schedule or cancel work
        // through WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so onCreate has already loaded the page when this
        // returns.
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }

    /**
     * setContentView puts the WebView as the only child of the android.R.id.content container.
     */
    static WebView page(Activity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    @Test public void start() throws Exception {
        WebView wv = page(launch());
        String s = "Seite: " + shadowOf(wv).getLastLoadedUrl() + "\nTGN:";
        for (Method m : shadowOf(wv).getJavascriptInterface("TGN").getClass().getMethods())
            if (m.isAnnotationPresent(JavascriptInterface.class)) s += " " + m.getName();
        System.out.println(s);
    }
}
