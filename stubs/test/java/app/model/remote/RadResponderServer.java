package app.model.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the remote sign-in and events service (test scope only): a small HTTP server on this
 * machine at the address given (rr_api_host). It knows one client (id and secret). The sign-in address
 * redirects to the redirect address with a new code for that client, or with error=access_denied for any
 * other; the token address gives a token for a code it issued; the events address gives {@link #events}
 * to a request that carries a token it issued and refuses others. Any other address is a plain page.
 * All state is in memory.
 */
public class RadResponderServer {

    public static final String SIGN_IN_PATH = "/oauth/authorize";

    public final String clientId, clientSecret;
    /** The events served; a test may replace them. */
    public JSONArray events = new JSONArray()
            .put(new JSONObject(Map.of("id", 348500, "name", "Exercise North")))
            .put(new JSONObject(Map.of("id", 348501, "name", "Exercise South")));

    final Map<String, String> codes = new ConcurrentHashMap<>();
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    final HttpServer server;

    public RadResponderServer(String apiHost, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        URI host = URI.create(apiHost);
        server = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals(SIGN_IN_PATH)) {
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String reply = "error=access_denied";
            // An unknown client is sent back to the redirect address with access_denied here,
            // whereas OAuth 2.0 forbids redirecting when the client id is invalid.
            if (clientId.equals(q.get("client_id"))) {
                reply = "code=" + UUID.randomUUID();
                codes.put(reply.substring(5), clientId);
            }
            // A state parameter of the request is not passed back here, though OAuth 2.0 requires
            // the redirect to carry it.
            ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?" + reply);
            send(ex, 302, "");
        } else if (path.equals(TokenTask.TOKEN_PATH)) {
            Map<String, String> f = params(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            String client = codes.remove(String.valueOf(f.get("code")));
            if (client != null && client.equals(f.get("client_id")) && clientSecret.equals(f.get("client_secret"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(ex, 200, new JSONObject(Map.of("access_token", token, "token_type", "Bearer")).toString());
            } else {
                send(ex, 400, "{\"error\":\"invalid_grant\"}");
            }
        } else if (path.equals(RadResponderClient.EVENTS_PATH)) {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            if (auth.startsWith("Bearer ") && tokens.contains(auth.substring(7))) {
                send(ex, 200, events.toString());
            } else {
                send(ex, 401, "{\"error\":\"invalid_token\"}");
            }
        } else {
            send(ex, 200, "<html><body>Signed in</body></html>");
        }
    }

    static Map<String, String> params(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
