/*
 * Stand-in for the provider's panel (panel.example) and for the geo lookup of ip-api.com: a small
 * HTTP server on 127.0.0.1. The app reaches it through the JVM's http.proxyHost/http.proxyPort, so
 * requests arrive in proxy form ("GET http://panel.example/api/android?... HTTP/1.1") and are
 * routed by path alone. Users, services, settings, .ovpn profiles and the country come from a JSON
 * data file; device sign-ins, password changes and mails are kept in memory.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the data file once and copies each user's Devices list into an in-memory set. handle
 * dispatches by path: the sign-in, logout and password routes read the URL query, sendMail reads a
 * form body, and any exception becomes a 500 carrying its text. refusal gates every account route
 * except sendMail, which checks only that the user exists; a refused sign-in gives Status Wrong.
 * Otherwise sign-in gives Expired when ExpiryDate is before today, and Locked when an unknown
 * device would pass DeviceLimit (limit 2, devices A and B: C is locked, A still gets OK). Failing
 * both, it gives FirstUse for an empty set or OK, and records the device; only this answer is
 * encrypted.
 */
public class PanelServer {
    private final JSONObject data;
    private final JSONObject users;
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final List<String> mails = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public PanelServer(File dataFile) {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable panel data: " + dataFile, e);
        }
        users = data.optJSONObject("users");
        Iterator<String> names = users.keys();
        while (names.hasNext()) {
            String name = names.next();
            Set<String> known = new LinkedHashSet<>();
            JSONArray listed = users.optJSONObject(name).optJSONArray("Devices");
            for (int i = 0; listed != null && i < listed.length(); i++)
                known.add(listed.optString(i));
            devices.put(name, known);
        }
    }

    /** Listens on 127.0.0.1 (port 0 takes any free port) and returns the bound port. */
    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = String.valueOf(exchange.getRequestURI().getPath());
        int code = 200;
        String type = "application/json";
        String body;
        try {
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            JSONObject profiles = data.optJSONObject("profiles");
            if (path.equals("/api/android")) {
                body = encrypt(signIn(query));
                type = "text/plain";
            } else if (path.equals("/api/logout")) {
                body = logout(query);
            } else if (path.equals("/api/changePassword")) {
                body = changePassword(query);
            } else if (path.equals("/api/sendMail")) {
                body = sendMail(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.equals("/json")) {
                // Answers with status, country and countryCode only, taken from the data file
                // whatever the caller; ip-api.com's /json also returns fields such as region, city
                // and query, the looked-up IP address.
                JSONObject country = data.optJSONObject("country");
                body = new JSONObject().put("status", "success").put("country", country.optString("country"))
                        .put("countryCode", country.optString("countryCode")).toString();
            } else if (path.startsWith("/profiles/") && profiles.has(path.substring(10))) {
                body = profiles.optString(path.substring(10));
                type = "text/plain";
            } else {
                code = 404;
                body = "Not found";
                type = "text/plain";
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e);
            type = "text/plain";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** /api/android: the user's state and the panel's data, as SplashScreenActivity and LoginActivity read them. */
    private String signIn(Map<String, String> query) throws Exception {
        String name = query.getOrDefault("username", "");
        String device = query.getOrDefault("device_id", "");
        JSONObject user = new JSONObject();
        if (refusal(query) != null) {
            user.put("Status", "Wrong");
        } else {
            JSONObject account = users.optJSONObject(name);
            Set<String> known = devices.get(name);
            String status;
            if (LocalDate.parse(account.optString("ExpiryDate")).isBefore(LocalDate.now()))
                status = "Expired";
            else if (!known.contains(device) && known.size() >= account.optInt("DeviceLimit"))
                status = "Locked";
            else {
                status = known.isEmpty() ? "FirstUse" : "OK";
                known.add(device);
            }
            user.put("Status", status).put("Username", name).put("ExpiryDate", account.optString("ExpiryDate"))
                    .put("Devices", known.size());
        }
        // The splash stores Services and Settings whatever the status, so every answer carries them.
        return new JSONObject().put("User", user).put("Services", data.optJSONArray("services"))
                .put("Settings", data.optJSONObject("settings")).toString();
    }

    private String logout(Map<String, String> query) throws Exception {
        String refusal = refusal(query);
        if (refusal == null)
            devices.get(query.get("username")).remove(query.getOrDefault("device_id", ""));
        return answer(refusal);
    }

    private String changePassword(Map<String, String> query) throws Exception {
        String refusal = refusal(query);
        String newPassword = query.getOrDefault("NewPassword", "");
        if (refusal == null && newPassword.isEmpty())
            refusal = "The new password is empty";
        if (refusal == null)
            users.optJSONObject(query.get("username")).put("Password", newPassword);
        return answer(refusal);
    }

    private String sendMail(Map<String, String> form) throws Exception {
        String name = form.getOrDefault("username", "");
        String message = form.getOrDefault("message", "");
        String refusal = !users.has(name) ? "Unknown user" : message.trim().isEmpty() ? "The message is empty" : null;
        if (refusal == null) {
            mails.add(name + ": " + message);
            System.out.println("Mail from " + name + ": " + message);
        }
        return answer(refusal);
    }

    /** Null when username and password match an account, else the reason. */
    private String refusal(Map<String, String> query) {
        JSONObject account = users.optJSONObject(query.getOrDefault("username", ""));
        if (account == null)
            return "Unknown user";
        if (!account.optString("Password").equals(query.get("password")))
            return "Wrong password";
        return null;
    }

    private static String answer(String refusal) throws Exception {
        JSONObject answer = new JSONObject().put("Status", refusal == null ? "OK" : "Error");
        if (refusal != null)
            answer.put("Message", refusal);
        return answer.toString();
    }

    private static Map<String, String> parseForm(String form) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty())
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    /** base64(16-byte IV + AES/CBC/PKCS5Padding cipher text + 16-byte key), as HttpService.EncryptionInterceptor reads it. */
    private String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        byte[] key = new byte[16];
        random.nextBytes(iv);
        random.nextBytes(key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        out.write(key);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Arguments: data file, port (0 or none for any free port). Prints the bound port. */
    public static void main(String[] args) {
        PanelServer panel = new PanelServer(new File(args.length > 0 ? args[0] : "stubs/panel/panel.json"));
        System.out.println(panel.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }
}
