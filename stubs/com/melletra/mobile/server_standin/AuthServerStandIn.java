package com.melletra.mobile.server_standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the code owner's authentication server, which can't be had here. It serves the
 * ConsumerApi scan calls and the EnterpriseApi versions JSON on the loopback address, and computes
 * each answer from the request and the code registry in codes.json beside this class (extended id
 * → status, result, product, brand...). Run alone with the port as argument (default 8080).
 */
public class AuthServerStandIn {

    private interface Handler {
        Answer handle(HttpExchange exchange, byte[] body) throws IOException;
    }

    private static class Answer {
        final int code;
        final JsonElement body;

        Answer(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final String[] AUTH_KEYS = {"is_blacklisted", "product", "brand", "serial_number", "uuid",
            "scm_data", "is_consumed", "activation_status", "training_status", "consumer_url", "bypass_scan_result"};
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

    private final JsonObject registry;
    private final HttpServer server;

    public static AuthServerStandIn start(int port) throws IOException {
        return new AuthServerStandIn(port);
    }

    private AuthServerStandIn(int port) throws IOException {
        try (Reader reader = new InputStreamReader(AuthServerStandIn.class.getResourceAsStream("codes.json"), StandardCharsets.UTF_8)) {
            registry = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/api/scan/pre-check/", "POST", this::preCheck);
        route("/api/scan/verify/", "POST", this::verify);
        route("/api/scan/unsupported-phone/", "POST", this::unsupportedPhone);
        route("/api/scan/sync/qr-image/", "PATCH", this::syncQrImage);
        route("/api/v2/mobile/version-compatibility/", "GET", this::versionCompatibility);
        route("/mobile/versions.json", "GET", (exchange, body) -> new Answer(200, registry.get("versions")));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(String path, String method, Handler handler) {
        server.createContext(path, exchange -> {
            Answer answer;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (!exchange.getRequestURI().getPath().equals(path)) {
                    answer = error(404, "Not found.");
                } else if (!exchange.getRequestMethod().equals(method)) {
                    answer = error(405, "Method \"" + exchange.getRequestMethod() + "\" not allowed.");
                } else {
                    answer = handler.handle(exchange, body);
                }
            } catch (RuntimeException e) {
                answer = error(500, e.toString());
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer.code);
            byte[] out = answer.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer.code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
    }

    private static Answer error(int code, String detail) {
        JsonObject body = new JsonObject();
        body.addProperty("detail", detail);
        return new Answer(code, body);
    }

    /** The registered code with this id, null if unknown or not existing. */
    private JsonObject code(String extendedId) {
        JsonElement code = extendedId == null ? null : registry.getAsJsonObject("codes").get(extendedId);
        return code != null && code.getAsJsonObject().get("exists").getAsBoolean() ? code.getAsJsonObject() : null;
    }

    private static JsonObject authResult(JsonObject code, String result) {
        JsonObject out = new JsonObject();
        out.addProperty("result", result);
        for (String key : AUTH_KEYS) {
            out.add(key, code.get(key));
        }
        out.addProperty("training_status", code.get("training_status").getAsString());
        return out;
    }

    private Answer preCheck(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JsonElement code = registry.getAsJsonObject("codes").get(form.get("message"));
        if (code == null) {
            return error(404, "Not found.");
        }
        JsonObject out = new JsonObject();
        for (String key : new String[]{"exists", "activation_status", "blur_threshold_adjustment", "training_status"}) {
            if (code.getAsJsonObject().has(key)) {
                out.add(key, code.getAsJsonObject().get(key));
            }
        }
        return new Answer(200, out);
    }

    /** Authentication, or an unreadable report when the "unreadable" part is 1 or true. */
    private Answer verify(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, List<byte[]>> parts = multipart(exchange, body);
        if (parts == null || !isImage(parts.get("image"))) {
            return error(400, "Upload a valid image.");
        }
        JsonObject code = code(text(parts, "extended_id"));
        if (code == null) {
            return error(404, "Not found.");
        }
        String unreadable = text(parts, "unreadable");
        boolean isUnreadable = "1".equals(unreadable) || "true".equals(unreadable);
        return new Answer(200, authResult(code, isUnreadable ? "unreadable" : code.get("result").getAsString()));
    }

    /** No image from a phone that can't authenticate: the code's data without a verdict. */
    private Answer unsupportedPhone(HttpExchange exchange, byte[] body) {
        Map<String, List<byte[]>> parts = multipart(exchange, body);
        if (parts == null) {
            return error(400, "Multipart form expected.");
        }
        JsonObject code = code(text(parts, "extended_id"));
        return code == null ? error(404, "Not found.") : new Answer(200, authResult(code, "regular"));
    }

    private Answer syncQrImage(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, List<byte[]>> parts = multipart(exchange, body);
        if (parts == null || !isImage(parts.get("image"))) {
            return error(400, "Upload a valid image.");
        }
        String uuid = text(parts, "uuid");
        for (Map.Entry<String, JsonElement> entry : registry.getAsJsonObject("codes").entrySet()) {
            if (uuid != null && code(entry.getKey()) != null && new JsonPrimitive(uuid).equals(entry.getValue().getAsJsonObject().get("uuid"))) {
                JsonObject out = new JsonObject();
                out.addProperty("uuid", uuid);
                return new Answer(200, out);
            }
        }
        return error(404, "Not found.");
    }

    private Answer versionCompatibility(HttpExchange exchange, byte[] body) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String version = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("version=")) {
                version = URLDecoder.decode(pair.substring(8), "UTF-8");
            }
        }
        JsonArray supported = registry.getAsJsonArray("api_versions");
        JsonObject out = new JsonObject();
        out.addProperty("compatible", version != null && supported.contains(new JsonPrimitive(version)));
        return new Answer(200, out);
    }

    private static boolean isImage(List<byte[]> image) throws IOException {
        return image != null && ImageIO.read(new ByteArrayInputStream(image.get(0))) != null;
    }

    private static String text(Map<String, List<byte[]>> parts, String name) {
        List<byte[]> values = parts.get(name);
        return values == null ? null : new String(values.get(0), StandardCharsets.UTF_8);
    }

    /**
     * Parts by name (repeated names keep every value), or null if the body is not a multipart
     * form. ISO-8859-1 maps each byte to one char, so binary parts come back unchanged.
     */
    private static Map<String, List<byte[]>> multipart(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null || !type.startsWith("multipart/form-data") ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = type.substring(at + 9).replace("\"", "");
        String[] sections = ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).split(Pattern.quote("\r\n--" + boundary));
        if (sections.length < 2 || !sections[sections.length - 1].startsWith("--")) {
            return null;
        }
        Map<String, List<byte[]>> parts = new HashMap<>();
        for (int i = 1; i < sections.length - 1; i++) {
            int headerEnd = sections[i].indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(headerEnd < 0 ? "" : sections[i].substring(0, headerEnd));
            if (!name.find()) {
                return null;
            }
            parts.computeIfAbsent(name.group(1), k -> new ArrayList<>())
                    .add(sections[i].substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    public static void main(String[] args) throws IOException {
        AuthServerStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Authentication server stand-in on " + server.getUrl()
                + " (run the app with -Darziroqrplus.api.url=" + server.getUrl() + ")");
    }
}
