/*
 * Stand-in for the token service that the app talks to, which is not to be had here. It answers on
 * http://localhost:8765, the address of the app's URL resources:
 *   /activate         a fresh random key in hex on the first line, a new serial in header "sn";
 *   /version          JSON {version, info, downloadurl} of the update named on the command line,
 *                     version "0" (older than any app) when none is named;
 *   /download/NAME    that update's file, with its name in Content-Disposition;
 *   anything else     an empty answer; the JDK adds the Date header that the app reads as server time.
 * Run: java stubs/TokenServer.java [VERSION FILE]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class TokenServer {
    static final String ADDRESS = "http://localhost:8765";

    public static void main(String[] args) throws IOException {
        String version = args.length > 0 ? args[0] : "0";
        File update = args.length > 1 ? new File(args[1]) : null;
        SecureRandom random = new SecureRandom();
        AtomicLong serials = new AtomicLong(System.currentTimeMillis() / 1000);

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/activate", exchange -> {
            byte[] key = new byte[16];
            random.nextBytes(key);
            StringBuilder hex = new StringBuilder();
            for (byte b : key) {
                hex.append(String.format("%02x", b));
            }
            exchange.getResponseHeaders().set("sn", Long.toString(serials.incrementAndGet()));
            send(exchange, 200, hex + "\n");
        });
        server.createContext("/version", exchange -> {
            String name = update != null ? update.getName() : "none";
            send(exchange, 200, "{\"version\": \"" + version + "\", \"info\": \"Version " + version
                    + " is out.\", \"downloadurl\": \"" + ADDRESS + "/download/" + name + "\"}");
        });
        server.createContext("/download/", exchange -> {
            if (update == null || !exchange.getRequestURI().getPath().equals("/download/" + update.getName())) {
                send(exchange, 404, "no such file");
                return;
            }
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + update.getName() + "\"");
            byte[] body = Files.readAllBytes(update.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // FileDownloadTask opens a second connection while the first one's answer is unread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("TokenServer on " + ADDRESS + ", offering version " + version);
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
