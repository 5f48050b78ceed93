// Stand-in for the servers the app talks to, which can't be had here: the resident web API (form POST
// with requestType, XML reply), the smart-home web API and the lock cloud REST API. One small program on
// localhost: it checks credentials, keeps state for the run (seeded from stubs/data) and computes every
// reply from the request and its store. Tests and the start command run it on a free port and point the
// app's settings (system properties resident.webServiceUrl, resident.smartHomeUrl, ...) at it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLContext;

public final class StandInServer implements AutoCloseable {
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpsServer https;

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(executor);
    }

    /** Starts the server on a free localhost port with every API installed (and a fresh device keystore, AndroidKeystore). */
    public static StandInServer start() throws IOException {
        AndroidKeystore.install();
        StandInServer server = new StandInServer();
        ResidentApi.install(server);
        LockCloud.install(server);
        PortalPages.install(server);
        SmartHomeApi.install(server);
        server.http.start();
        if (server.https != null) server.https.start();
        return server;
    }

    /** Serves path (and everything below it) with handler. */
    public void route(String path, HttpHandler handler) {
        http.createContext(path, guarded(handler));
    }

    /** Serves path over HTTPS (on its own free port) with the TLS key of context. */
    public void secureRoute(SSLContext context, String path, HttpHandler handler) throws IOException {
        if (https == null) {
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            https.setExecutor(executor);
        }
        https.createContext(path, guarded(handler));
    }

    private static HttpHandler guarded(HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException | IOException e) {
                reply(exchange, 500, "text/plain", String.valueOf(e));
            }
        };
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String secureBaseUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
        if (https != null) https.stop(0);
        executor.shutdownNow();
    }

    /** The query's and the form body's fields, the body's last. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), fields);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded")) parse(body(exchange), fields);
        return fields;
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server until the process is stopped and prints its address. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        System.out.println("stand-in server at " + server.baseUrl());
        Thread.currentThread().join();
    }
}
