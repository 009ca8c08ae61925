/*
 * Handles the broadcast behind a notification's copy action: it puts the intent's code extra on
 * the clipboard as plain text, labelled code, and confirms with a short toast.
 */
package xyz.allevel.sms;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** Ação "Copiar código": põe o código do SMS na área de transferência. */
public class CopyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("code", intent.getStringExtra("code")));
        Toast.makeText(context, "Código copiado", Toast.LENGTH_SHORT).show();
    }
}
