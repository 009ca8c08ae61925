/*
 * Runs as a foreground service that polls Api.notifications every 10 seconds on a background
 * HandlerThread and turns each new server event into a native notification. onCreate creates the
 * channels, schedules AlarmScheduler and enters the foreground; onStartCommand starts the polling
 * loop once, and onDestroy stops it. Each poll reads the session cookie and the "since" cursor
 * from Prefs, skips event ids already held in the static SEEN set, and then moves the cursor to
 * the server's serverTime. showEvent sends "sms" events to the SMS channel and every other type to
 * the payment channel, and adds a copy-code action when an SMS carries a code.
 */
package xyz.allevel.sms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serviço em primeiro plano que consulta as notificações do servidor a cada 10s e
 * exibe notificações nativas Android para SMS recebidos e eventos de pagamento.
 */
public class NotificationService extends Service {

    /**
     * Channel ids: showEvent picks CH_SMS or CH_PAY, and the ongoing service notification uses
     * CH_SYS.
     */
    public static final String CH_SMS = "sms_channel";
    public static final String CH_PAY = "pay_channel";
    public static final String CH_SYS = "service_channel";

    private static final int SERVICE_ID = 1;
    private static final long INTERVAL_MS = 10_000L;

    /**
     * Static, so ids already shown persist across service instances in the same process and an
     * event returned by two polls is shown once.
     */
    private static final Set<String> SEEN = new HashSet<>();

    private Handler handler;
    /**
     * Set by the first onStartCommand so later start commands do not spawn a second HandlerThread
     * and loop.
     */
    private boolean running = false;

    private final Runnable loop = new Runnable() {
        @Override public void run() {
            // Any exception from poll is swallowed so the reschedule below still runs; otherwise
            // one failure would end polling for good.
            try { poll(); } catch (Exception ignored) {}
            // Reposting after poll returns makes 10s the gap between polls, not a fixed rate; once
            // onDestroy clears running, the chain stops.
            if (running && handler != null) handler.postDelayed(this, INTERVAL_MS);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before startForeground posts on CH_SYS on Android 8 and later.
        createChannels();
        AlarmScheduler.schedule(this);
        startForeground(SERVICE_ID, buildServiceNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            HandlerThread worker = new HandlerThread("poll");
            worker.start();
            handler = new Handler(worker.getLooper());
            handler.post(loop);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the redelivered
        // intent may be null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Dropping pending posts first keeps loop from running again, then quitting the looper
        // ends the worker thread.
        if (handler != null) { handler.removeCallbacksAndMessages(null); handler.getLooper().quit(); }
        super.onDestroy();
    }

    // ---------- Canais (Android 8+) ----------

    private void createChannels() {
        // Channels exist only from Android 8 (O); on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel sms = new NotificationChannel(CH_SMS, "SMS recebidos", NotificationManager.IMPORTANCE_HIGH);
        sms.setDescription("Códigos e SMS recebidos nos seus números temporários");
        sms.enableVibration(true);
        nm.createNotificationChannel(sms);

        NotificationChannel pay = new NotificationChannel(CH_PAY, "Pagamentos e saldo", NotificationManager.IMPORTANCE_HIGH);
        pay.setDescription("Depósitos aprovados e estornos");
        pay.enableVibration(true);
        nm.createNotificationChannel(pay);

        // Low importance keeps the permanent status notification silent.
        NotificationChannel sys = new NotificationChannel(CH_SYS, "Status do app", NotificationManager.IMPORTANCE_LOW);
        sys.setDescription("Mantém o app monitorando SMS e pagamentos");
        nm.createNotificationChannel(sys);
    }

    private Notification buildServiceNotification() {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, pendingFlags());
        return new NotificationCompat.Builder(this, CH_SYS)
            .setContentTitle("ALLEVEL SMS ativo")
            .setContentText("Monitorando SMS e pagamentos em tempo real")
            .setSmallIcon(R.drawable.ic_stat_sms)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pi)
            .build();
    }

    // ---------- Polling ----------

    private void poll() {
        String cookie = Prefs.cookie(this);
        // Without a session nothing is fetched, but the loop keeps rescheduling itself.
        if (cookie == null || cookie.isEmpty()) return;
        String since = Prefs.since(this);
        // With no saved cursor the first request starts at the current UTC time, so older events
        // are not shown.
        if (since == null || since.isEmpty()) since = isoNow();

        JSONObject res;
        // On a network or parse failure the cursor stays unchanged, so the next poll asks for the
        // same window again.
        try { res = Api.notifications(cookie, since); } catch (Exception e) { return; }
        if (res == null || !res.optBoolean("ok")) return;

        JSONArray events = res.optJSONArray("events");
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                JSONObject ev = events.optJSONObject(i);
                if (ev == null) continue;
                String id = ev.optString("id", "");
                // Events without an id are never shown.
                if (id.isEmpty() || SEEN.contains(id)) continue;
                SEEN.add(id);
                showEvent(ev);
            }
        }
        String serverTime = res.optString("serverTime", "");
        // The cursor takes the server's clock, not the device's, and only after this batch was
        // processed.
        if (!serverTime.isEmpty()) Prefs.setSince(this, serverTime);
    }

    private void showEvent(JSONObject ev) {
        String type = ev.optString("type", "info");
        String title = ev.optString("title", "ALLEVEL SMS");
        String body = ev.optString("body", "");
        String route = ev.optString("route", "");
        String code = ev.optString("code", "");
        String id = ev.optString("id", String.valueOf(System.currentTimeMillis()));

        // Any type other than "sms", including the default "info", goes to the payment channel.
        String channel = "sms".equals(type) ? CH_SMS : CH_PAY;

        Intent open = new Intent(this, MainActivity.class);
        if (!route.isEmpty()) open.putExtra("route", route);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each notification gets its own request code, from its event id. Without it,
        // FLAG_UPDATE_CURRENT would overwrite the route extra in earlier notifications.
        PendingIntent openPi = PendingIntent.getActivity(this,
            id.hashCode(), open, pendingFlags());

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channel)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setSmallIcon(R.drawable.ic_stat_sms)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory("sms".equals(type) ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(openPi);

        // Botão "Copiar código" para SMS com OTP
        if ("sms".equals(type) && !code.isEmpty()) {
            Intent copy = new Intent(this, CopyReceiver.class);
            copy.setAction("xyz.allevel.sms.COPY");
            copy.putExtra("code", code);
            // The code travels as an extra; CopyReceiver receives it when the action is tapped.
            PendingIntent copyPi = PendingIntent.getBroadcast(this,
                id.hashCode() + 1, copy, pendingFlags());
            b.addAction(R.drawable.ic_stat_sms, "Copiar código", copyPi);
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Using the event id's hash as notification id makes a repeated event replace its
        // notification instead of stacking a new one.
        if (nm != null) nm.notify(id.hashCode(), b.build());
    }

    private String isoNow() {
        // ISO-8601 with milliseconds in UTC; Locale.US keeps the digits ASCII whatever the device
        // locale.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private int pendingFlags() {
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent;
        // FLAG_IMMUTABLE stops the receiving side from changing them.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
