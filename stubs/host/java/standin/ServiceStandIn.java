/*
 * STAND-IN for the game service's real servers (set-top-box portal, launch-URL start page,
 * pairing-code token and connect servers): a loopback HTTP server answering XML. Test-only code.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ServiceStandIn implements AutoCloseable {
    private record UserError(int code, String text, String thirdParty) {}
    private record Session(String gameName, String nickName, String securityToken) {}

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Boolean> users = new ConcurrentHashMap<>();
    private final Map<String, UserError> userErrors = new ConcurrentHashMap<>();
    private final Map<String, String> pairingCodes = new ConcurrentHashMap<>();
    private final Map<String, List<Session>> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> replyBodies = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String gameIp = "127.0.0.1";
    private volatile int gamePort = 4000;
    private volatile String sessionToken = "session-token";

    public ServiceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "service-standin"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }
    public void close() { server.stop(0); executor.shutdownNow(); }

    public void setGameServer(String ip, int port) { gameIp = ip; gamePort = port; }
    public void setSessionToken(String token) { sessionToken = token; }
    public void addUser(String userToken) { users.put(userToken, Boolean.TRUE); }
    public void setUserError(String userToken, int errorCode, String errorString, String thirdPartyErrorCode) {
        userErrors.put(userToken, new UserError(errorCode, errorString, thirdPartyErrorCode == null ? "" : thirdPartyErrorCode));
    }
    public void addPairingCode(String code, String accessToken) {
        pairingCodes.put(code, accessToken);
        sessions.computeIfAbsent(accessToken, k -> new CopyOnWriteArrayList<>());
    }
    public void addSession(String accessToken, String gameName, String nickName, String securityToken) {
        sessions.computeIfAbsent(accessToken, k -> new CopyOnWriteArrayList<>()).add(new Session(gameName, nickName, securityToken));
    }
    /** Raw body sent (status 200) for every request to this path; null removes the override. */
    public void setReplyBody(String path, String body) {
        if (body == null) replyBodies.remove(path); else replyBodies.put(path, body);
    }

    /** Every request received, as "/path?rawQuery" (or "/path"), oldest first. */
    public List<String> requests() { return Collections.unmodifiableList(new ArrayList<>(requests)); }
    public void clearRequests() { requests.clear(); }

    /** Decoded query parameters of a raw query string. */
    private static Map<String, String> params(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            String target = rawQuery == null ? path : path + "?" + rawQuery;
            requests.add(target);
            System.out.println("service< " + ex.getRequestMethod() + " " + target);
            String body = replyBodies.get(path);
            if (body == null) body = answer(path, params(rawQuery));
            if (body == null) { ex.sendResponseHeaders(404, -1); return; }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml");
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        }
    }

    private String answer(String path, Map<String, String> p) {
        switch (path) {
            case "/portal": return portalAnswer(p.get("userToken"));
            case "/start": return portalAnswer(p.get("token"));
            case "/pairing/token": {
                String at = pairingCodes.get(String.valueOf(p.get("code")));
                return at == null ? "<response><returncode>1</returncode></response>"
                        : "<response><returncode>0</returncode>" + el("accessToken", at) + "</response>";
            }
            case "/pairing/connect": {
                List<Session> list = sessions.get(String.valueOf(p.get("accessToken")));
                if (list == null) return "<response><returncode>2</returncode></response>";
                StringBuilder sb = new StringBuilder("<response><returncode>0</returncode>");
                for (Session s : list) {
                    sb.append("<session>").append(el("securityToken", s.securityToken())).append(el("port", String.valueOf(gamePort)))
                      .append(el("ip", gameIp)).append(el("gameName", s.gameName()));
                    if (s.nickName() != null) sb.append(el("nickName", s.nickName()));
                    sb.append("</session>");
                }
                return sb.append("</response>").toString();
            }
            default: return null;
        }
    }

    // Flat on purpose: SFRSTBLoginActivity.parseResult stops at the first end tag.
    private String portalAnswer(String userToken) {
        UserError e = userToken == null ? null : userErrors.get(userToken);
        if (e == null && (userToken == null || !users.containsKey(userToken))) e = new UserError(-954, "unknown user", "");
        if (e != null) {
            return "<response>" + el("errorCode", String.valueOf(e.code())) + el("errorString", e.text())
                    + (e.thirdParty().isEmpty() ? "" : el("thirdPartyErrorCode", e.thirdParty())) + "</response>";
        }
        return "<response>" + el("portalIp", gameIp) + el("portalPort", String.valueOf(gamePort))
                + el("portalToken", sessionToken) + "</response>";
    }

    private static String el(String name, String text) {
        String t = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + t + "</" + name + ">";
    }
}
