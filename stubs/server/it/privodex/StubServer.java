// Small working replacement for the two servers the app talks to and that can't be had here: the
// app-info service (GET /platform/api/v1/appinfo) and the push service (POST
// /services/v1/recipients/subscribe). It runs on 127.0.0.1 at a free port; the start and the tests
// point the settings appinfo.url and apps2push.url at base().
package it.privodex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    /** The web app address of each app name. */
    public final Map<String, String> apps = new ConcurrentHashMap<>();
    /** The recipients subscribed so far. */
    public final List<JSONObject> recipients = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/platform/api/v1/appinfo", this::appInfo);
        server.createContext("/services/v1/recipients/subscribe", this::subscribe);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void appInfo(HttpExchange exchange) throws IOException {
        String name = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("name=")) name = URLDecoder.decode(pair.substring(5), "UTF-8");
        }
        String url = name == null ? null : apps.get(name);
        if (url == null) answer(exchange, 404, "{}");
        else answer(exchange, 200, "{\"url\":" + JSONObject.quote(url) + "}");
    }

    private void subscribe(HttpExchange exchange) throws IOException {
        try {
            JSONObject recipient = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (String key : new String[] {"channel", "connector", "registration"}) {
                if (!recipient.has(key)) throw new JSONException("missing " + key);
            }
            recipients.add(recipient);
            answer(exchange, 200, recipient.toString());
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
