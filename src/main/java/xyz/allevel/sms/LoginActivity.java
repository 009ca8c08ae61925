/*
 * Checks the form locally, then calls Api.login on a background thread and hands the reply back to
 * the UI thread. A reply with ok true saves the cookie, email and name through Prefs and replaces
 * this screen with MainActivity. Any other reply re-enables the button and shows the server's
 * error text. A null reply shows a no-connection message instead.
 */
package xyz.allevel.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/** Login nativo: envia e-mail e senha ao servidor e guarda a sessão. */
public class LoginActivity extends Activity {
    private TextView error;
    private View button;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TextView email = findViewById(R.id.loginEmail);
        TextView password = findViewById(R.id.loginPassword);
        error = findViewById(R.id.loginError);
        progress = findViewById(R.id.loginProgress);
        button = findViewById(R.id.loginButton);
        // The email is trimmed, but the password is sent exactly as typed.
        button.setOnClickListener(v -> login(email.getText().toString().trim(), password.getText().toString()));
    }

    private void login(String email, String password) {
        if (email.isEmpty() || password.isEmpty()) {
            error.setText("Informe e-mail e senha");
            return;
        }
        progress.setVisibility(View.VISIBLE);
        button.setEnabled(false);
        // Network I/O is not allowed on the main thread, so the call runs here and the views are
        // touched only through runOnUiThread.
        new Thread(() -> {
            JSONObject reply = null;
            // Any exception, such as an HTTP error status or a body that is not JSON, leaves reply
            // null.
            try { reply = Api.login(email, password); } catch (Exception ignored) {}
            JSONObject r = reply;
            runOnUiThread(() -> finishLogin(r, email));
        }).start();
    }

    private void finishLogin(JSONObject reply, String email) {
        if (reply != null && reply.optBoolean("ok")) {
            Prefs.saveSession(this, reply.optString("cookie"), email, reply.optString("name"));
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        progress.setVisibility(View.GONE);
        button.setEnabled(true);
        error.setText(reply == null ? "Sem conexão com o servidor" : reply.optString("error"));
    }
}
