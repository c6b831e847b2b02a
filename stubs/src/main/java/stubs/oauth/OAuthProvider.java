// Server stand-in for an OAuth 2 provider: token endpoint (authorization_code, refresh_token) and revoke endpoint.
package stubs.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on 127.0.0.1 at /token and /revoke. Knows the clients added to it and the codes and
 * tokens it issued; anything else is refused with 400 or 401. Tokens are random.
 */
public class OAuthProvider {
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    /** Issued codes and refresh tokens, each to the client it was issued for. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    /**
     * The lifetime is only reported in expires_in: tokens never lapse here, so knowsAccessToken
     * still accepts a token past its lifetime, where a real provider would refuse it.
     */
    private volatile long expiresInSeconds = 3600;

    private OAuthProvider(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/token", exchange -> {
            try (exchange) {
                token(exchange, form(exchange));
            }
        });
        server.createContext("/revoke", exchange -> {
            try (exchange) {
                revoke(exchange, form(exchange));
            }
        });
        server.start();
    }

    /** Starts the provider on 127.0.0.1:port; 0 picks a free port. */
    public static OAuthProvider start(int port) throws IOException {
        return new OAuthProvider(port);
    }

    public String getTokenUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    public String getRevokeUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/revoke";
    }

    public void addClient(String clientId, String secret) {
        secrets.put(clientId, secret);
    }

    /** The code a user's consent at the provider gives the client, good for one exchange. */
    public String issueCode(String clientId) {
        String code = randomToken();
        codes.put(code, clientId);
        return code;
    }

    /** The lifetime of the tokens issued from now on. */
    public void setExpiresIn(long seconds) {
        expiresInSeconds = seconds;
    }

    public boolean knowsAccessToken(String token) {
        return accessTokens.contains(token);
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String clientId = form.get("client_id");
        if (!isClient(form)) {
            send(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        Map<String, String> grants = switch (form.getOrDefault("grant_type", "")) {
            case "authorization_code" -> codes;
            case "refresh_token" -> refreshTokens;
            default -> null;
        };
        String grant = form.get(grants == codes ? "code" : "refresh_token");
        if (grants == null || grant == null || !clientId.equals(grants.get(grant))) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        grants.remove(grant);
        String accessToken = randomToken();
        String refreshToken = randomToken();
        accessTokens.add(accessToken);
        refreshTokens.put(refreshToken, clientId);
        // No Cache-Control: no-store header is sent, although OAuth 2 requires it on token
        // responses.
        send(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"refresh_token\":\""
                + refreshToken + "\",\"expires_in\":" + expiresInSeconds + "}");
    }

    private void revoke(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!isClient(form)) {
            send(exchange, 401, "{\"error\":\"invalid_client\"}");
        } else if (form.get("token") == null) {
            send(exchange, 400, "{\"error\":\"invalid_request\"}");
        } else {
            // Any authenticated client can revoke any token here, whereas OAuth 2 token revocation
            // refuses a token that was not issued to the requesting client.
            accessTokens.remove(form.get("token"));
            refreshTokens.remove(form.get("token"));
            send(exchange, 200, "{}");
        }
    }

    /**
     * Client credentials are read only from the form body, so an HTTP Basic header gets 401 here,
     * although OAuth 2 requires token endpoints to accept one.
     */
    private boolean isClient(Map<String, String> form) {
        String secret = form.get("client_id") == null ? null : secrets.get(form.get("client_id"));
        return secret != null && secret.equals(form.get("client_secret"));
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (!"POST".equals(exchange.getRequestMethod())) {
            return form;
        }
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
