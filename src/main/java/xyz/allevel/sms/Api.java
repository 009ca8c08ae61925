/*
 * Sends form-encoded login and cookie-bearing notification requests to the server at base, parses
 * each reply as JSON and copies the session cookie from Set-Cookie into it. base is prefixed to
 * each path as it stands, so it must be set before any call.
 */
package xyz.allevel.sms;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/** Chamadas à API do site. */
public final class Api {
    static String base = "";

    private Api() {}

    public static JSONObject login(String email, String password) throws Exception {
        return request("/api/login", "email=" + URLEncoder.encode(email, "UTF-8")
            + "&password=" + URLEncoder.encode(password, "UTF-8"), null);
    }

    public static JSONObject notifications(String cookie, String since) throws Exception {
        return request("/api/notifications?since=" + URLEncoder.encode(since, "UTF-8"), null, cookie);
    }

    /**
     * A non-null form makes this a POST, since setDoOutput switches the connection to output;
     * otherwise it is a GET.
     */
    private static JSONObject request(String path, String form, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes it throw.
            JSONObject res = new JSONObject(in.useDelimiter("\\A").next());
            String setCookie = c.getHeaderField("Set-Cookie");
            // Only the part before the first ';' is kept. For example, "sid=x; Path=/; HttpOnly"
            // becomes "sid=x", ready to send back as a Cookie header.
            if (setCookie != null) res.put("cookie", setCookie.split(";")[0]);
            return res;
        }
    }
}
