/*
 * Without a saved session, the screen forwards to LoginActivity and finishes. With one, it loads
 * the site in a WebView that carries the stored cookie and starts NotificationService in the
 * foreground. On API 33 and later it requests notification permission, and it opens the
 * battery-optimisation prompt once. Any page load starting under the site's /login path counts as
 * an ended session: Prefs are cleared, the service is stopped and login reopens. An optional route
 * extra, such as /saldo, is appended to the site URL.
 */
package xyz.allevel.sms;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Tela principal: o site numa WebView com a sessão do app; sem sessão, abre o login. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that it applies when the window is built.
        setTheme(R.style.Theme_AllevelSMS);
        super.onCreate(savedInstanceState);
        if (!Prefs.loggedIn(this)) {
            openLogin();
            return;
        }
        setContentView(R.layout.activity_main);
        String url = getString(R.string.app_url);
        // The cookie saved at login goes into the WebView cookie store for the site URL, so page
        // requests to it carry the session.
        CookieManager.getInstance().setCookie(url, Prefs.cookie(this));
        WebView web = findViewById(R.id.web);
        SwipeRefreshLayout swipe = findViewById(R.id.swipe);
        View progress = findViewById(R.id.mainProgress);
        Intent service = new Intent(this, NotificationService.class);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String page, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
                if (page.startsWith(url + "/login")) {
                    Prefs.clear(MainActivity.this);
                    stopService(service);
                    openLogin();
                }
            }

            @Override
            public void onPageFinished(WebView view, String page) {
                progress.setVisibility(View.GONE);
                swipe.setRefreshing(false);
            }
        });
        swipe.setOnRefreshListener(web::reload);
        String route = getIntent().getStringExtra("route");
        web.loadUrl(route == null ? url : url + route);

        ContextCompat.startForegroundService(this, service);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested on every
        // signed-in creation there and skipped on older versions.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        // The flag is saved before the settings screen opens, so the prompt appears at most once
        // even if the user dismisses it.
        if (!Prefs.batteryAsked(this)) {
            Prefs.setBatteryAsked(this);
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName())));
        }
    }

    /**
     * finish() keeps this activity from staying underneath the login screen.
     */
    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
