/*
 * Stand-in for Unity Field's sign-in service and the download of its additional components, for
 * running and testing on this machine. It serves on a loopback port given at its start:
 *   GET  /oauth/authorize  a page with a user name field; a name redirects to redirect_uri with a new
 *                          code, no name with error=access_denied
 *   POST /oauth/token      the authorization_code grant (each code once) and the refresh_token grant
 *                          for tokens that it issued; 400 with an error otherwise
 *   GET  /components.zip   the folder named at its start, packed as a zip
 * Start: SignInStandInServer PORT COMPONENTS_FOLDER
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SignInStandInServer {
    private static final long EXPIRES_IN_SECONDS = 3600;

    private final HttpServer server;
    private final Path componentsFolder;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    public SignInStandInServer(int port, Path componentsFolder) throws IOException {
        this.componentsFolder = componentsFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth/authorize", this::authorize);
        server.createContext("/oauth/token", this::token);
        server.createContext("/components.zip", this::components);
        server.start();
    }

    /** The port it serves on; 0 at the start picks a free one. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SignInStandInServer server = new SignInStandInServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Sign-in stand-in serving on http://localhost:" + server.getPort());
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String redirectUri = query.getOrDefault("redirect_uri", "");
        String username = query.get("username");
        if (username == null) {
            String page = "<html><body><h2>Sign in to Unity Field</h2><form method=\"get\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirectUri.replace("\"", "&quot;") + "\">"
                    + "<label>User name <input id=\"username\" name=\"username\"></label> "
                    + "<button id=\"sign-in\" type=\"submit\">Sign in</button></form></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String separator = redirectUri.contains("?") ? "&" : "?";
        String result;
        if (username.isBlank()) {
            result = "error=access_denied";
        } else {
            String code = UUID.randomUUID().toString();
            codes.add(code);
            result = "code=" + code;
        }
        // The redirect carries only the code or the error: a state parameter is neither kept in
        // the page's form nor passed back, unlike an OAuth 2.0 server, which returns state
        // unchanged when the request had one.
        exchange.getResponseHeaders().add("Location", redirectUri + separator + result);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grantType = form.getOrDefault("grant_type", "");
        boolean granted = switch (grantType) {
            // Only the code itself is checked, so any client may redeem it; an OAuth 2.0 server
            // also checks that the code was issued to that client and that redirect_uri matches
            // the one sent to /oauth/authorize.
            case "authorization_code" -> codes.remove(form.getOrDefault("code", ""));
            case "refresh_token" -> refreshTokens.contains(form.getOrDefault("refresh_token", ""));
            default -> false;
        };
        if (!granted) {
            String error = grantType.equals("authorization_code") || grantType.equals("refresh_token")
                    ? "invalid_grant" : "unsupported_grant_type";
            send(exchange, 400, "application/json", ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String refreshToken = grantType.equals("refresh_token") ? form.get("refresh_token") : UUID.randomUUID().toString();
        refreshTokens.add(refreshToken);
        String json = "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":"
                + EXPIRES_IN_SECONDS + ",\"refresh_token\":\"" + refreshToken + "\"}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void components(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> paths = Files.walk(componentsFolder)) {
            for (Path path : (Iterable<Path>) paths.filter(p -> !p.equals(componentsFolder))::iterator) {
                String name = componentsFolder.relativize(path).toString().replace('\\', '/');
                boolean directory = Files.isDirectory(path);
                zip.putNextEntry(new ZipEntry(directory ? name + "/" : name));
                if (!directory) {
                    Files.copy(path, zip);
                }
                zip.closeEntry();
            }
        }
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            List<String> parts = List.of(pair.split("=", 2));
            values.put(URLDecoder.decode(parts.get(0), StandardCharsets.UTF_8),
                    parts.size() > 1 ? URLDecoder.decode(parts.get(1), StandardCharsets.UTF_8) : "");
        }
        return values;
    }
}
