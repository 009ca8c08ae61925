/*
 * Keeps the login session, the notification cursor and a few flags in one private
 * SharedPreferences file, read through static getters that return "" or false when a key is
 * absent. saveSession writes cookie, email and name with commit(), which writes to disk before
 * returning; the other setters use apply(), which writes in the background. loggedIn depends only
 * on a non-empty cookie, and clear removes every key, including the since cursor and the battery
 * flag.
 */
package xyz.allevel.sms;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferências simples (SharedPreferences) para a sessão e o cursor de notificações. */
public final class Prefs {
    private static final String FILE = "allevel_sms";

    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void saveSession(Context c, String cookie, String email, String name) {
        sp(c).edit()
            .putString("cookie", cookie)
            .putString("email", email)
            .putString("name", name)
            .commit();
    }

    public static String cookie(Context c) { return sp(c).getString("cookie", ""); }
    public static String email(Context c)  { return sp(c).getString("email", ""); }
    public static String name(Context c)   { return sp(c).getString("name", ""); }
    public static String since(Context c)  { return sp(c).getString("since", ""); }

    public static void setSince(Context c, String iso) {
        // apply() updates the in-memory value at once, so the next poll reads the new cursor even
        // before it reaches disk.
        sp(c).edit().putString("since", iso).apply();
    }

    public static boolean loggedIn(Context c) {
        // Because of the "" default, a missing cookie counts as logged out.
        return cookie(c) != null && !cookie(c).isEmpty();
    }

    public static void savePushToken(Context c, String token) {
        sp(c).edit().putString("push_token", token).apply();
    }
    public static String pushToken(Context c) { return sp(c).getString("push_token", ""); }

    public static boolean batteryAsked(Context c) { return sp(c).getBoolean("battery_asked", false); }
    /**
     * Only ever set to true; clear is the one way to reset it.
     */
    public static void setBatteryAsked(Context c) { sp(c).edit().putBoolean("battery_asked", true).apply(); }

    /**
     * Also drops the since cursor, so after a new login polling restarts from the current time.
     */
    public static void clear(Context c) { sp(c).edit().clear().apply(); }
}
