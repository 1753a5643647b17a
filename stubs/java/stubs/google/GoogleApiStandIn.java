// Stand-in for Google's OAuth token endpoint (https://oauth2.googleapis.com/token, JWT-bearer grant) and the
// Admin Directory API's user update (PUT https://www.googleapis.com/admin/directory/v1/users/{userKey}):
// one HTTPS server on 127.0.0.1:443 with the key in stubs/google.p12; user passwords are kept in memory.
package stubs.google;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleApiStandIn
{
    private static final Logger LOGGER = Logger.getLogger(GoogleApiStandIn.class.getName());
    private static final String USERS_PATH = "/admin/directory/v1/users/";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    /** Users as "email=password"; the key store is read from stubs/google.p12 under the working directory. */
    public static GoogleApiStandIn start(String... users) throws Exception
    {
        GoogleApiStandIn standIn = new GoogleApiStandIn();
        for (String user : users) {
            String[] pair = user.split("=", 2);
            standIn.passwords.put(pair[0], pair[1]);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/google.p12")) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        standIn.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        standIn.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        standIn.server.createContext("/token", standIn::token);
        standIn.server.createContext(USERS_PATH, standIn::updateUser);
        standIn.server.start();
        return standIn;
    }

    public String password(String user)
    {
        return passwords.get(user);
    }

    public void stop()
    {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
            send(exchange, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid grant_type: " + form.get("grant_type")));
            return;
        }
        String[] parts = form.getOrDefault("assertion", "").split("\\.", -1);
        try {
            if (parts.length != 3) {
                throw new IllegalArgumentException("JWT must have three parts");
            }
            new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            // The signature part is only checked to be Base64url. Google verifies the JWT
            // signature against the service account key and checks its claims, so here any
            // well-formed three-part JWT gets a token.
            Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException | JSONException e) {
            send(exchange, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid JWT: " + e.getMessage()));
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = "ya29." + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // Tokens stay valid for as long as the server runs, although the reply states expires_in
        // 3600. Google's tokens expire after that lifetime.
        tokens.add(token);
        send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
    }

    private void updateUser(HttpExchange exchange) throws IOException
    {
        String user = exchange.getRequestURI().getPath().substring(USERS_PATH.length());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            error(exchange, 401, "Request had invalid authentication credentials.");
        } else if (!"PUT".equals(exchange.getRequestMethod())) {
            error(exchange, 405, "Method not allowed: " + exchange.getRequestMethod());
        } else if (!passwords.containsKey(user)) {
            error(exchange, 404, "Resource Not Found: " + user);
        } else {
            JSONObject body;
            try {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                error(exchange, 400, "Invalid JSON payload received. " + e.getMessage());
                return;
            }
            passwords.put(user, body.optString("password", passwords.get(user)));
            LOGGER.info("Password updated for " + user);
            send(exchange, 200, new JSONObject().put("kind", "admin#directory#user").put("primaryEmail", user));
        }
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException
    {
        send(exchange, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException
    {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: users as "email=password". Run from the project directory with -Djdk.net.hosts.file=stubs/hosts. */
    public static void main(String[] args) throws Exception
    {
        start(args);
        LOGGER.info("Google API stand-in listening on https://127.0.0.1:443 for " + args.length + " user(s)");
    }
}
