// Server stand-in for Google's web services: geocode, Find Place, Place Details and the short-link redirects.
package stubs.google;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 127.0.0.1 with the key store's certificate (maps.googleapis.com, goo.gl,
 * maps.app.goo.gl, g.page). Answers from google/places.tsv and google/short-links.tsv on the
 * classpath; unknown input gets Google's empty answers and a request without a key gets 403.
 */
public class GoogleMaps {
    private static final String PASSWORD = "changeit";

    private record Place(String name, String lat, String lng, String placeId, String cid) {
    }

    private final Map<String, Place> placesByName = new HashMap<>();
    private final Map<String, Place> placesByCid = new HashMap<>();
    private final Map<String, String> shortLinks = new HashMap<>();

    GoogleMaps() throws IOException {
        for (String[] row : rows("google/places.tsv")) {
            Place place = new Place(row[0], row[1], row[2], row[3], row[4]);
            placesByName.put(place.name().toLowerCase(Locale.ROOT), place);
            placesByCid.put(place.cid(), place);
        }
        for (String[] row : rows("google/short-links.tsv")) {
            shortLinks.put(row[0], row[1]);
        }
    }

    private static List<String[]> rows(String resource) throws IOException {
        try (InputStream in = GoogleMaps.class.getClassLoader().getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .filter(line -> !line.isBlank() && !line.startsWith("#"))
                    .map(line -> line.split("\t")).toList();
        }
    }

    /** Starts the server on 127.0.0.1:port with the PKCS12 key store keyStore (password changeit). */
    public static HttpsServer start(Path keyStore, int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        GoogleMaps google = new GoogleMaps();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try (exchange) {
                google.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), 443);
        System.err.println("Google Maps stand-in on https://127.0.0.1:443");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = exchange.getRequestURI().getRawPath();
        if (!host.equals("maps.googleapis.com")) {
            String fullLink = shortLinks.get("https://" + host + path);
            if (fullLink == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Location", fullLink);
                exchange.sendResponseHeaders(302, -1);
            }
            return;
        }

        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        // Any non-blank key is accepted, where Google checks the key itself; only a missing or
        // blank key is refused.
        if (query.getOrDefault("key", "").isBlank()) {
            send(exchange, 403, "{\"error_message\":\"The provided API key is invalid.\",\"status\":\"REQUEST_DENIED\"}");
            return;
        }
        switch (path) {
            case "/maps/api/geocode/json" -> {
                // Unlike Google's geocoder, which resolves free-form addresses, only a whole name
                // from places.tsv is found here, matched after trimming and ignoring case;
                // anything else gets ZERO_RESULTS.
                Place place = placesByName.get(query.getOrDefault("address", "").trim().toLowerCase(Locale.ROOT));
                send(exchange, 200, place == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
                        : "{\"results\":[{\"formatted_address\":" + quote(place.name()) + ",\"geometry\":{\"location\":{\"lat\":"
                        + place.lat() + ",\"lng\":" + place.lng() + "}},\"place_id\":" + quote(place.placeId()) + "}],\"status\":\"OK\"}");
            }
            case "/maps/api/place/findplacefromtext/json" -> {
                // Find Place also needs the whole name, not the partial text Google matches, and
                // answers with place_id alone whatever fields the request asks for.
                Place place = placesByName.get(query.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT));
                send(exchange, 200, place == null ? "{\"candidates\":[],\"status\":\"ZERO_RESULTS\"}"
                        : "{\"candidates\":[{\"place_id\":" + quote(place.placeId()) + "}],\"status\":\"OK\"}");
            }
            case "/maps/api/place/details/json" -> {
                Place place = placesByCid.get(query.getOrDefault("cid", ""));
                // Details are looked up by cid only and answer with name and place_id, ignoring
                // the fields parameter that Google honours.
                send(exchange, 200, place == null ? "{\"status\":\"NOT_FOUND\"}"
                        : "{\"result\":{\"name\":" + quote(place.name()) + ",\"place_id\":" + quote(place.placeId()) + "},\"status\":\"OK\"}");
            }
            default -> send(exchange, 404, "{\"status\":\"NOT_FOUND\"}");
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                result.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
