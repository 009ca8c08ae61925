// Stand-in for the site's API server, which can't be had here: java stubs/ApiServer.java [port]
// [email:password:name ...]. An SMS or a payment arrives by POST /stub/event (form email, type,
// title, body, code, route).
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.*;

public class ApiServer {
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<String[]> events = new ArrayList<>(); // {email, time, JSON}
    public final HttpServer http;
    private long lastTime;

    public static void main(String[] args) throws IOException {
        new ApiServer(Integer.parseInt(args.length > 0 ? args[0] : "8080"),
            Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
    }

    public ApiServer(int port, String... accounts) throws IOException {
        for (String a : accounts) this.accounts.put(a.split(":")[0], a.split(":", 3));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String form = new String(ex.getRequestBody().readAllBytes(), UTF_8) + "&" + ex.getRequestURI().getRawQuery();
        for (String kv : form.split("&")) q.put(kv.replaceAll("=.*", ""), URLDecoder.decode(kv.replaceFirst("^[^=]*=?", ""), UTF_8));
        String path = ex.getRequestURI().getPath(), out = "{\"ok\":true}";
        String[] account = accounts.get(q.get("email"));
        String email = sessions.get(ex.getRequestHeaders().getFirst("Cookie"));
        if (path.equals("/stub/event")) {
            event(q);
        } else if (path.equals("/api/login") && account != null && account[1].equals(q.get("password"))) {
            String sid = "sid=" + UUID.randomUUID();
            sessions.put(sid, account[0]);
            ex.getResponseHeaders().add("Set-Cookie", sid + "; Path=/; HttpOnly");
            out = "{\"ok\":true,\"name\":" + json(account[2]) + "}";
        } else if (path.equals("/api/notifications") && email != null) {
            StringJoiner found = new StringJoiner(",");
            for (String[] e : events) {
                if (email.equals(e[0]) && e[1].compareTo(q.getOrDefault("since", "")) > 0) found.add(e[2]);
            }
            out = "{\"ok\":true,\"events\":[" + found + "],\"serverTime\":" + json(now()) + "}";
        } else {
            out = "{\"ok\":false,\"error\":" + json(path.equals("/api/login") ? "E-mail ou senha inválidos" : "Sessão expirada") + "}";
        }
        byte[] b = out.getBytes(UTF_8);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    public synchronized void event(Map<String, String> form) {
        String json = "{\"id\":" + json(UUID.randomUUID().toString());
        for (String k : new String[] {"type", "title", "body", "code", "route"}) {
            json += "," + json(k) + ":" + json(form.getOrDefault(k, ""));
        }
        events.add(new String[] {form.get("email"), now(), json + "}"});
    }

    /** ISO time, strictly increasing. */
    private String now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return Instant.ofEpochMilli(lastTime).toString().replaceFirst(":(\\d\\d)Z", ":$1.000Z");
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
