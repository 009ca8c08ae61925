/*
 * Registers a repeating inexact wakeup alarm that sends a broadcast to WatchdogReceiver about
 * every fifteen minutes of elapsed realtime, first firing one interval from now.
 */
package xyz.allevel.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** Alarme que acorda o WatchdogReceiver a cada 15 minutos. */
public final class AlarmScheduler {
    private AlarmScheduler() {}

    public static void schedule(Context c) {
        // The same request code and explicit intent give the same PendingIntent on each call, so a
        // repeated schedule replaces the earlier alarm.
        PendingIntent pi = PendingIntent.getBroadcast(c, 0, new Intent(c, WatchdogReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long every = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + every, every, pi);
    }
}
