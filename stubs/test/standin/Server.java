/*
 * Stand-in for the backend server, which can't be had here: a JDK HTTP server on this machine,
 * at the address the server.url setting names. saveSetting stores the posted settings per
 * vehicle, getPing returns the stored VEHICLE_PING (null when none), editPing stores it, and
 * /firmware/ serves the firmware image it was given.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import norvonia.bodyguardsaddgps.myapplication2.buletooth.utils.HttpUtil;

public class Server {
    private static HttpServer server;
    public static final Map<String, Map<String, String>> settings = new ConcurrentHashMap<>();
    public static final Map<String, String> pings = new ConcurrentHashMap<>();
    private static volatile byte[] firmware = new byte[0];

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        URI uri = URI.create(HttpUtil.SERVER);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        String path = uri.getPath();
        server.createContext(path + "saveSetting", exchange -> {
            Map<String, String> form = form(exchange);
            settings.put(form.getOrDefault("VEHICLE_ID", ""), form);
            reply(exchange, "{\"result\":\"1\"}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(path + "getPing", exchange -> {
            String ping = pings.get(form(exchange).getOrDefault("VEHICLE_ID", ""));
            reply(exchange, ("{\"result\":\"1\",\"VEHICLE_PING\":" + (ping == null ? "null" : "\"" + ping + "\"") + "}")
                    .getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(path + "editPing", exchange -> {
            Map<String, String> form = form(exchange);
            pings.put(form.getOrDefault("VEHICLE_ID", ""), form.getOrDefault("VEHICLE_PING", ""));
            reply(exchange, "{\"result\":\"1\"}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(path + "firmware/", exchange -> reply(exchange, firmware));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Serves this image and returns its address. */
    public static String firmware(byte[] image) {
        firmware = image;
        return HttpUtil.SERVER + "firmware/baobiao.bin";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new ConcurrentHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
