package xyz.allevel.sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.*;
import android.content.*;
import android.os.*;
import android.provider.Settings;
import android.webkit.*;
import android.widget.TextView;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ApiServer server = new ApiServer(0, "ana@x.com:123:Ana");

    public AppTest() throws Exception { Api.base = "http://localhost:" + server.http.getAddress().getPort(); }

    @After
    public void stopServer() { server.http.stop(0); }

    /**
     * Goes through MainActivity first: with no session it starts LoginActivity, and that started
     * intent builds the login screen, as a launch from the home screen would.
     */
    private TextView submit(String password) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity a = Robolectric.buildActivity(LoginActivity.class, shadowApp.getNextStartedActivity()).setup().get();
        ((TextView) a.findViewById(R.id.loginEmail)).setText("ana@x.com");
        ((TextView) a.findViewById(R.id.loginPassword)).setText(password);
        // The click either sets the error at once for blank input or starts a worker thread whose
        // result is posted to the main looper.
        a.findViewById(R.id.loginButton).performClick();
        TextView error = a.findViewById(R.id.loginError);
        // Runs the main looper until the worker thread's reply has been handled.
        BooleanSupplier done = () -> a.isFinishing() || error.length() > 0;
        // The loop gives up after 500 rounds of 20 ms, about 10 s, and then returns whatever the
        // error view holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idleMainLooper();
        }
        return error;
    }

    private static void assertOpens(Class<?> component, Intent intent) {
        assertEquals(component.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void signInFromLauncher() throws Exception {
        submit("123");
        // Ana is the third field of the account string given to the server, returned in the login
        // reply.
        assertEquals("Ana", Prefs.name(app));
        assertOpens(MainActivity.class, shadowApp.getNextStartedActivity());
    }

    @Test
    public void signInRefusals() throws Exception {
        // A blank password is refused before any request. The second submit reaches the server and
        // shows its refusal text, and no session may be saved.
        assertEquals("Informe e-mail e senha", submit("").getText().toString());
        assertEquals("E-mail ou senha inválidos", submit("errada").getText().toString());
        assertFalse(Prefs.loggedIn(app));
    }

    private WebView openMain(Intent intent) {
        // A saved session makes MainActivity skip the login redirect.
        Prefs.saveSession(app, "sid=abc", "ana@x.com", "Ana");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.web);
    }

    @Test
    public void mainScreenOpensRoute() {
        WebView web = openMain(new Intent(app, MainActivity.class).putExtra("route", "/saldo"));
        assertEquals("http://localhost:8080/saldo", shadowOf(web).getLastLoadedUrl());
        assertEquals("sid=abc", CookieManager.getInstance().getCookie("http://localhost:8080"));
        assertOpens(NotificationService.class, shadowApp.getNextStartedService());
        String battery = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
        assertEquals(battery, shadowApp.getNextStartedActivity().getAction());
        // After clearing, a second launch finds the battery prompt already recorded, so its next
        // started activity must not be that settings screen.
        shadowApp.clearNextStartedActivities();
        openMain(null);
        assertNotEquals(battery, shadowApp.getNextStartedActivity().getAction());
    }

    @Test
    public void loginPageEndsSession() {
        WebView web = openMain(null);
        // Invokes the installed WebViewClient directly with a URL under url + /login, as if the
        // site had navigated there.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost:8080/login", null);
        assertFalse(Prefs.loggedIn(app));
        assertOpens(NotificationService.class, shadowApp.getNextStoppedService());
        assertOpens(LoginActivity.class, shadowApp.getNextStartedActivity());
    }

    private String poll(String cookie) {
        Prefs.saveSession(app, cookie, "ana@x.com", "Ana");
        // startCommand passes flags 0 and startId 1. By then the service must have gone foreground
        // with a service_channel notification.
        Service s = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        assertEquals("service_channel", shadowOf(s).getLastForegroundNotification().getChannelId());
        // The cursor that Prefs holds after the background work has run is what poll returns.
        idleWorker();
        return Prefs.since(app);
    }

    private static void idleWorker() {
        // Runs the work that is due now on every looper except the main one.
        for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
    }

    @Test
    public void serviceNotifiesEachEventOnce() throws Exception {
        // A real login cookie lets the first poll succeed and store a non-empty cursor; the two
        // events are added after it, so only they are newer.
        assertFalse(poll(Api.login("ana@x.com", "123").getString("cookie")).isEmpty());
        server.event(Map.of("email", "ana@x.com", "type", "sms", "code", "4321", "route", "/sms/7"));
        server.event(Map.of("email", "ana@x.com", "type", "deposit", "route", "/saldo"));
        // Under Robolectric this moves the clock on 10 s, so work the service scheduled with a
        // delay becomes due before the next idle.
        SystemClock.sleep(10_000);
        idleWorker();
        Map<String, Notification> shown = new HashMap<>();
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // Keyed by channel, so only the last notification per channel is kept here; the size check
        // below counts them all.
        for (Notification n : nm.getAllNotifications()) shown.put(n.getChannelId(), n);
        Notification sms = shown.get("sms_channel");
        assertEquals("/sms/7", shadowOf(sms.contentIntent).getSavedIntent().getStringExtra("route"));
        assertEquals("/saldo", shadowOf(shown.get("pay_channel").contentIntent).getSavedIntent().getStringExtra("route"));
        // Firing the SMS notification's first action, then idling the main looper to deliver it,
        // must put code 4321 on the clipboard.
        sms.actions[0].actionIntent.send();
        idleMainLooper();
        assertEquals("4321", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // Exactly three posted notifications are expected in total, the two events among them.
        assertEquals(3, nm.size());
    }

    @Test
    public void rejectedSessionKeepsCursor() {
        // With an expired cookie the server answers ok false, and the stored cursor must come back
        // unchanged.
        Prefs.setSince(app, "2026-01-01T00:00:00.000Z");
        assertEquals("2026-01-01T00:00:00.000Z", poll("sid=expirada"));
    }

    @Test
    public void alarmRestartsServiceWithSession() throws Exception {
        // Only create() runs, so the repeating alarm must already be registered by then.
        Robolectric.buildService(NotificationService.class).create();
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        alarm.send();
        idleMainLooper();
        // Without a saved session, the alarm's broadcast starts no service; once one is saved, the
        // same alarm starts NotificationService.
        assertNull(shadowApp.getNextStartedService());
        Prefs.saveSession(app, "sid=abc", "ana@x.com", "Ana");
        alarm.send();
        idleMainLooper();
        assertOpens(NotificationService.class, shadowApp.getNextStartedService());
    }
}
