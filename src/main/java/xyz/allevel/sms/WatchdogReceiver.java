package xyz.allevel.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Receiver que garante que o serviço de monitoramento volte a rodar
 * enquanto houver uma sessão ativa.
 */
public class WatchdogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a session there is nothing to poll, so the service is not started.
        if (!Prefs.loggedIn(context)) return;
        try {
            // Starting a foreground service from the background can throw on newer Android
            // versions; the failure is ignored.
            ContextCompat.startForegroundService(context, new Intent(context, NotificationService.class));
        } catch (Exception ignored) {}
    }
}
