// Stand-in for the app maker's web panel, which can't be had: a small HTTP server on 127.0.0.1,
// run in-process by the tests and the start command, doing the panel's work for each URL the app
// requests from the data of one properties file (panel.properties beside this folder; see README).
package panel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class PanelStub implements HttpHandler {
    public final Properties data = new Properties();
    // activation code -> the answer activate_poll.php gives for it
    public final Map<String, String> activations = new ConcurrentHashMap<>();
    private final HttpServer server;

    public PanelStub(String dataFile, int port) throws IOException {
        try (Reader r = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(r);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    // the panel's base URL, as PanelUrl._panelUrl takes it
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String key = data.getProperty("build_key", "");
        boolean guarded = path.equals("license.php") || path.equals("update.php") || path.equals("features.php");
        if (guarded && !key.isEmpty() && !tokenOk(key, ex.getRequestHeaders().getFirst("X-Panel-Tok"))) {
            reply(ex, 403, "");
            return;
        }
        switch (path) {
            case "license.php":
                // a licence server's stand-in always refuses
                reply(ex, 200, "{\"status\":\"revoked\"}");
                break;
            case "update.php":
                int latest = Integer.parseInt(data.getProperty("update.version_code", "0"));
                reply(ex, 200, latest <= Integer.parseInt(q.getOrDefault("installed", "0")) ? ""
                        : data.getProperty("update.apk_url") + "\n" + data.getProperty("update.version_name")
                        + "\n" + latest + "\n" + data.getProperty("update.notes", ""));
                break;
            case "features.php":
                StringBuilder f = new StringBuilder();
                for (String name : new TreeSet<>(data.stringPropertyNames())) {
                    if (!name.startsWith("feature.")) continue;
                    String v = data.getProperty(name);
                    f.append(f.length() == 0 ? "{" : ",").append('"').append(name.substring(8)).append("\":")
                            .append(v.matches("-?\\d+") ? v : "\"" + v + "\"");
                }
                reply(ex, 200, f.length() == 0 ? "{}" : f.append('}').toString());
                break;
            case "app_info.php":
                StringBuilder a = new StringBuilder("{\"result\":[");
                String lists = data.getProperty("playlists." + q.getOrDefault("mac", "").replace(":", ""), "");
                for (String entry : lists.split(";")) {
                    if (entry.isEmpty()) continue;
                    String[] nu = entry.split("\\|", 2);
                    a.append(a.charAt(a.length() - 1) == '[' ? "" : ",")
                            .append("{\"name\":\"").append(nu[0]).append("\",\"url\":\"").append(nu[1]).append("\"}");
                }
                reply(ex, 200, a.append("]}").toString());
                break;
            case "activate_create.php":
                activations.put(q.get("code"), "{\"status\":\"pending\"}");
                reply(ex, 200, "{\"status\":\"ok\"}");
                break;
            case "activate_qr.php":
                try {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    MatrixToImageWriter.writeToStream(
                            new QRCodeWriter().encode(q.get("url"), BarcodeFormat.QR_CODE, 256, 256), "PNG", png);
                    ex.getResponseHeaders().set("Content-Type", "image/png");
                    reply(ex, 200, png.toByteArray());
                } catch (Exception e) {
                    reply(ex, 400, "");
                }
                break;
            case "activate_poll.php":
                String answer = activations.get(q.getOrDefault("code", ""));
                reply(ex, answer == null ? 404 : 200, answer == null ? "" : answer);
                break;
            case "activate.php":
                // what the activation page sends from the phone
                String code = q.getOrDefault("code", "");
                if (!activations.containsKey(code)) {
                    reply(ex, 404, "");
                    break;
                }
                activations.put(code, "{\"status\":\"activated\",\"portal_url\":\"" + q.get("portal_url")
                        + "\",\"username\":\"" + q.get("username") + "\",\"password\":\"" + q.get("password") + "\"}");
                reply(ex, 200, "{\"status\":\"ok\"}");
                break;
            case "vpn_servers.php":
                StringBuilder v = new StringBuilder("[");
                for (int id = 1; data.containsKey("vpn." + id); id++) {
                    // code|country|state|username|password
                    String[] s = data.getProperty("vpn." + id).split("\\|", -1);
                    String ovpn = data.containsKey("vpn." + id + ".ovpn") ? url() + "ovpn/" + id + ".ovpn" : "";
                    v.append(id == 1 ? "" : ",").append("{\"id\":").append(id)
                            .append(",\"country_code\":\"").append(s[0]).append("\",\"country_name\":\"").append(s[1])
                            .append("\",\"state\":\"").append(s[2]).append("\",\"ovpn_url\":\"").append(ovpn)
                            .append("\",\"username\":\"").append(s[3]).append("\",\"password\":\"").append(s[4]).append("\"}");
                }
                reply(ex, 200, v.append("]").toString());
                break;
            default:
                String config = path.matches("ovpn/\\d+\\.ovpn")
                        ? data.getProperty("vpn." + path.substring(5, path.length() - 5) + ".ovpn") : null;
                reply(ex, config == null ? 404 : 200, config == null ? "" : config);
        }
    }

    // IboGuard's request token: SHA-256 hex of "key:slot" for this 5-minute slot or the one before
    private static boolean tokenOk(String key, String token) {
        long slot = System.currentTimeMillis() / 1000 / 300;
        return token != null && (token.equals(sha256(key + ":" + slot)) || token.equals(sha256(key + ":" + (slot - 1))));
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        reply(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
