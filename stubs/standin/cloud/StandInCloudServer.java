// Stand-in for the ARTIK cloud's accounts web front (sign-in page and token revocation), bound to the loopback
// address: GET /authorize shows a plain login form, POST /authorize checks the credentials with StandInCloud and
// answers 302 to the app's redirect URI (tokens, or error=access_denied), POST /revokeToken {"token": t}.
// Point the app's CloudAccountsUrl setting at getBaseUrl().
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInCloudServer {
    private final HttpServer server;

    private StandInCloudServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the front on 127.0.0.1:port (0 = any free port). */
    public static StandInCloudServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/authorize", StandInCloudServer::authorize);
        server.createContext("/revokeToken", StandInCloudServer::revokeToken);
        server.start();
        return new StandInCloudServer(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The accounts base address, without a trailing slash, e.g. http://127.0.0.1:41234 */
    public String getBaseUrl() {
        // Builds a plain http address on the loopback host, whereas the real accounts service is
        // reached over HTTPS, so the app talks to this front without encryption.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void authorize(HttpExchange x) throws IOException {
        Map<String, String> q = parse(x.getRequestURI().getRawQuery());
        if (x.getRequestMethod().equals("POST")) {
            q.putAll(parse(new String(read(x.getRequestBody()), "UTF-8")));
            // response_type from the form is never passed on, so the same sign-in runs whichever
            // OAuth flow the app asks for, while the real accounts service answers a code request
            // and a token request differently.
            String location = StandInCloud.get().authorize(q.get("client_id"), q.get("redirect_uri"), q.get("state"),
                    q.get("email"), q.get("password"));
            if (location == null) {
                send(x, 400, "text/plain", "invalid redirect_uri");
            } else {
                x.getResponseHeaders().set("Location", location);
                x.sendResponseHeaders(302, -1);
                x.close();
            }
        } else if (x.getRequestMethod().equals("GET")) {
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Sign in</title></head><body>"
                    + "<h1>Sign in</h1><form method=\"post\" action=\"/authorize\">");
            for (String key : new String[] {"client_id", "redirect_uri", "state", "response_type"}) {
                if (q.containsKey(key)) {
                    page.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                            .append(escape(q.get(key))).append("\">");
                }
            }
            page.append("<p><label>E-mail <input type=\"email\" name=\"email\"></label></p>"
                    + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                    + "<p><button type=\"submit\">Sign in</button></p></form></body></html>");
            send(x, 200, "text/html; charset=utf-8", page.toString());
        } else {
            send(x, 405, "text/plain", "method not allowed");
        }
    }

    private static void revokeToken(HttpExchange x) throws IOException {
        if (!x.getRequestMethod().equals("POST")) {
            send(x, 405, "text/plain", "method not allowed");
            return;
        }
        String token;
        try {
            token = new JSONObject(new String(read(x.getRequestBody()), "UTF-8")).optString("token", null);
        } catch (JSONException e) {
            token = null;
        }
        if (StandInCloud.get().revoke(token)) {
            send(x, 200, "application/json", "{\"data\":{\"message\":\"Token revoked\"}}");
        } else {
            send(x, 400, "application/json", "{\"error\":\"invalid_token\"}");
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
