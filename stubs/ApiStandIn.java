// Stand-in for the SDK's own API server, which can't be reached here. It serves what the SDK
// calls, on 127.0.0.1 only:
//   GET  /api/b             the configuration: the 19 lines of the settings file joined by NUL,
//                           with an ETag; 304 when If-None-Match equals it
//   POST /crashes/<session> creates a crash: JSON with uuid, upload_url and headers
//   PUT  /uploads/<uuid>    saves the body as <folder>/<uuid>.zip
//   POST /events            appends the CSV body to <folder>/events.csv
// Requests other than uploads need X-Api-Key (401 without it). "{base}" in the settings stands
// for this server's address. Each request is printed as it is answered.
//
// Run: java stubs/ApiStandIn.java <port> <folder> [settings file, stubs/api.settings if none]
// Port 0 takes a free port; the first line printed names the address.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

public class ApiStandIn {
    private static final int CONFIGURATION_FIELDS = 19;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/ApiStandIn.java <port> <folder> [settings file]");
            System.exit(2);
        }
        Path folder = Files.createDirectories(Path.of(args[1]));
        Path settingsFile = Path.of(args.length > 2 ? args[2] : "stubs/api.settings");
        List<String> settings = Files.readAllLines(settingsFile, StandardCharsets.UTF_8);
        if (settings.size() < CONFIGURATION_FIELDS) {
            throw new IllegalArgumentException(settingsFile + " holds " + settings.size() + " lines, not " + CONFIGURATION_FIELDS);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] configuration = String.join("\0", settings.subList(0, CONFIGURATION_FIELDS))
                .replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(configuration)) + "\"";

        server.createContext("/api/b", exchange -> answer(exchange, () -> {
            if (!exchange.getRequestMethod().equals("GET")) {
                return reply(exchange, 405, null);
            }
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                return reply(exchange, 304, null);
            }
            return reply(exchange, 200, configuration);
        }));
        server.createContext("/crashes/", exchange -> answer(exchange, () -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                return reply(exchange, 405, null);
            }
            String uuid = UUID.randomUUID().toString();
            String json = "{\"uuid\":\"" + uuid + "\",\"upload_url\":\"" + base + "/uploads/" + uuid
                    + "\",\"headers\":{\"Content-Type\":\"application/zip\"}}";
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            return reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        }));
        server.createContext("/uploads/", exchange -> answer(exchange, () -> {
            String uuid = exchange.getRequestURI().getPath().substring("/uploads/".length());
            if (!exchange.getRequestMethod().equals("PUT") || !uuid.matches("[0-9a-f-]{36}")) {
                return reply(exchange, 404, null);
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            Files.write(folder.resolve(uuid + ".zip"), body);
            return reply(exchange, 200, null) + ", saved " + body.length + " bytes as " + uuid + ".zip";
        }));
        server.createContext("/events", exchange -> answer(exchange, () -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                return reply(exchange, 405, null);
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (ApiStandIn.class) {
                Files.write(folder.resolve("events.csv"), body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            return reply(exchange, 200, null) + ", events:\n" + new String(body, StandardCharsets.UTF_8).stripTrailing();
        }));
        server.start();
        System.out.println("listening on " + base + ", saving to " + folder);
    }

    private interface Handler {
        String handle() throws IOException;
    }

    private static void answer(HttpExchange exchange, Handler handler) {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            request += " If-None-Match: " + ifNoneMatch;
        }
        String result;
        try {
            boolean needsKey = !exchange.getRequestURI().getPath().startsWith("/uploads/");
            if (needsKey && exchange.getRequestHeaders().getFirst("X-Api-Key") == null) {
                result = reply(exchange, 401, null);
            } else {
                result = handler.handle();
            }
        } catch (IOException e) {
            result = "failed: " + e;
        } finally {
            exchange.close();
        }
        synchronized (System.out) {
            System.out.println(request + " -> " + result);
        }
    }

    private static String reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        return String.valueOf(status);
    }
}
