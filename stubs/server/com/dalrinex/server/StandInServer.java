/*
 * Stand-in for the SDK's backend (it cannot be had here): an HTTP server on the JDK's
 * com.sun.net.httpserver, on a loopback port, that answers every path the SDK calls with what its
 * code parses there (JSON, plain text or a PNG). Each path takes a query string, form parameters or a JSON body on any method.
 * A request that carries a "checksum" is checked against the merchant's secret (HMAC-SHA256,
 * Base64 without wrapping, over the sorted key=value pairs joined by '&') and refused when wrong.
 *
 * From a test: StandInServer server = new StandInServer(0).start(); then point the SDK at
 * server.baseUrl(); server.state() holds the seeded data; server.stop() at the end.
 * Alone: mvn -B -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.dalrinex.server.StandInServer [-Dexec.args=PORT]
 */
package com.dalrinex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StandInServer {

    /** One request: its path (no leading or trailing '/'), what follows a prefix route, and its parameters. */
    public static class Request {
        public String path;
        public String rest = "";
        public final JsonObject params = new JsonObject();

        public String string(String key) {
            JsonElement value = params.get(key);
            if (value == null || value.isJsonNull()) {
                return null;
            }
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }

        public long number(String key, long defaultValue) {
            String value = string(key);
            return value == null || value.trim().isEmpty() ? defaultValue : Long.parseLong(value.trim());
        }

        public boolean bool(String key, boolean defaultValue) {
            String value = string(key);
            return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
        }
    }

    /** An answer with a status code other than 200. */
    public static class Reply {
        final int code;
        final Object body;

        public Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    public interface Handler {
        /** Returns a JsonElement (JSON), a String (plain text), byte[] (PNG) or a Reply. */
        Object handle(Request request) throws Exception;
    }

    /**
     * The keys the SDK signs on these paths; on every other path it signs all the keys it sends
     * but the checksum.
     */
    static final Map<String, String[]> SIGNED = new HashMap<>();

    static {
        SIGNED.put("getMerchantDetailsByAccessKey", new String[]{"accessKey"});
        SIGNED.put("register/checkRegistration", new String[]{"phoneNumber"});
        SIGNED.put("register/otpVerification", new String[]{"deviceId", "otp", "phoneNumber"});
        SIGNED.put("register/v1/registerCompletion", new String[]{"deviceId", "phoneNumber", "token"});
        SIGNED.put("PromoCodes/applyPromoCode", new String[]{"promocode", "sdkMerchant", "userId"});
    }

    private final HttpServer http;
    private final ServerState state;
    private final Map<String, Handler> exact = new HashMap<>();
    private final Map<String, Handler> prefix = new LinkedHashMap<>();

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        state = new ServerState(baseUrl());
        new Api(state).routes(this);
        new ChatBot(state).routes(this);
        on("images/", true, request -> png(request.rest));
        // the chat's map rows: NikiConfig.MAPS_BASE_URL_ENDPOINT + this path, the centre in the query
        on("maps/api/staticmap", false, request -> png("map"));
        http.createContext("/", this::serve);
    }

    public StandInServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** "http://127.0.0.1:PORT/", with the trailing slash the SDK's base URL setting wants. */
    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public ServerState state() {
        return state;
    }

    void on(String path, boolean isPrefix, Handler handler) {
        (isPrefix ? prefix : exact).put(path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Object out;
        try {
            Request request = parse(exchange);
            synchronized (state) {
                JsonObject log = new JsonObject();
                log.addProperty("path", request.path);
                log.add("params", request.params);
                state.received.add(log);
                out = dispatch(request);
            }
        } catch (Exception e) {
            out = new Reply(500, error("Server error: " + e));
        }
        int code = 200;
        if (out instanceof Reply) {
            code = ((Reply) out).code;
            out = ((Reply) out).body;
        }
        byte[] bytes;
        String type;
        if (out instanceof byte[]) {
            bytes = (byte[]) out;
            type = "image/png";
        } else if (out instanceof String) {
            bytes = ((String) out).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } else {
            bytes = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private Object dispatch(Request request) throws Exception {
        Handler handler = exact.get(request.path);
        if (handler == null) {
            for (Map.Entry<String, Handler> route : prefix.entrySet()) {
                if (request.path.startsWith(route.getKey())) {
                    request.rest = request.path.substring(route.getKey().length());
                    handler = route.getValue();
                    break;
                }
            }
        }
        if (handler == null) {
            return new Reply(404, error("No such path: " + request.path));
        }
        if (request.params.has("checksum") && !checksumOk(request)) {
            JsonObject refused = error("Checksum mismatch: request refused");
            if (request.path.equals("PromoCodes/applyPromoCode")) {
                refused.addProperty("status", false);
            }
            return refused;
        }
        return handler.handle(request);
    }

    private boolean checksumOk(Request request) {
        String key = request.string("merchantId") != null ? request.string("merchantId") : request.string("accessKey");
        ServerState.Merchant merchant = state.merchant(key);
        String checksum = request.string("checksum");
        if (merchant == null || checksum == null) {
            return false;
        }
        String[] keys = SIGNED.get(request.path);
        if (keys == null) {
            keys = request.params.keySet().stream().filter(name -> !name.equals("checksum")).toArray(String[]::new);
        }
        // the SDK signs a missing value as "null" but leaves the key out of the body
        for (boolean nullForMissing : new boolean[]{false, true}) {
            Map<String, String> pairs = new TreeMap<>();
            for (String name : keys) {
                String value = request.string(name);
                if (value != null) {
                    pairs.put(name, value.trim());
                } else if (nullForMissing) {
                    pairs.put(name, "null");
                }
            }
            byte[] expected = sign(merchant.secret, pairs).getBytes(StandardCharsets.UTF_8);
            if (MessageDigest.isEqual(expected, checksum.getBytes(StandardCharsets.UTF_8))) {
                return true;
            }
        }
        return false;
    }

    /** The SDK's rule: Base64 (NO_WRAP) of HMAC-SHA256 keyed by the secret over "k1=v1&k2=v2", keys sorted. */
    public static String sign(String secret, Map<String, String> pairs) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> pair : new TreeMap<>(pairs).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(pair.getKey()).append('=').append(pair.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            form(query, request.params);
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> field : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                request.params.add(field.getKey(), field.getValue());
            }
        } else if (body.startsWith("[")) {
            request.params.add("body", JsonParser.parseString(body));
        } else if (body.contains("=")) {
            form(body, request.params);
        } else if (!body.isEmpty()) {
            request.params.addProperty("body", body);
        }
        return request;
    }

    private static void form(String encoded, JsonObject into) {
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            into.addProperty(key, value);
        }
    }

    /** The error shape the SDK's callers read: Response's error flag, success and status, and message. */
    static JsonObject error(String message) {
        JsonObject answer = answer(false, message);
        answer.addProperty("status", "failure");
        return answer;
    }

    static JsonObject answer(boolean ok, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", !ok);
        answer.addProperty("isError", !ok);
        answer.addProperty("success", ok);
        answer.addProperty("message", message);
        return answer;
    }

    static JsonArray copy(Iterable<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject object : list) {
            array.add(object.deepCopy());
        }
        return array;
    }

    /** A small PNG of one solid colour derived from its name (onboarding pages, logos, icons, the map). */
    static byte[] png(String name) throws IOException {
        int hash = name.hashCode();
        int colour = 0;
        for (int channel = 0; channel < 3; channel++) {
            colour |= (64 + ((hash >> (8 * channel)) & 0x7f)) << (8 * channel);
        }
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("Stand-in server at " + server.baseUrl() + " (merchant access key "
                + ServerState.ACCESS_KEY + ", secret " + ServerState.SECRET + ", user "
                + ServerState.USER_ID + " / " + ServerState.USER_PHONE + ")");
        Thread.currentThread().join();
    }
}
