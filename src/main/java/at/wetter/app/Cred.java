/*
 * Returns the install's key from the "tgn" preferences, storing a random UUID on the first read.
 * It is synchronized so that two concurrent first reads cannot store two different keys.
 */
package at.wetter.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Zugangsschlüssel der App für ihren Server: einmal zufällig erzeugt, dann immer derselbe.
 */
final class Cred {
    private Cred() { }

    static synchronized String read(Context c) {
        SharedPreferences sp = c.getSharedPreferences("tgn", Context.MODE_PRIVATE);
        String k = sp.getString("cred", "");
        if (k.isEmpty()) { k = UUID.randomUUID().toString(); sp.edit().putString("cred", k).apply(); }
        return k;
    }
}
