/*
 * Stand-in for the SDK's backend (it cannot be had here): an HTTP server on the JDK's
 * com.sun.net.httpserver, on a loopback port, that answers every path the SDK calls with the JSON
 * its code parses. Each path takes a query string, form parameters or a JSON body on any method.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    /** One request: its path (no leading or trailing '/'), what follows a prefix route, its params. */
    public static class Req {
        public String path, rest = "", raw;
        public final JsonObject p = new JsonObject();

        public String s(String key) {
            JsonElement e = p.get(key);
            if (e == null || e.isJsonNull()) return null;
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        public long num(String key, long def) {
            String v = s(key);
            return v == null || v.trim().isEmpty() ? def : Long.parseLong(v.trim());
        }

        public boolean bool(String key, boolean def) {
            String v = s(key);
            return v == null ? def : Boolean.parseBoolean(v.trim());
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
        Object handle(Req r) throws Exception;
    }

    /** The keys each signed request signs (F_server.md §6); other paths sign all their keys. */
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
        on("images/", true, r -> png(r.rest));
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

    void on(String path, boolean isPrefix, Handler h) {
        (isPrefix ? prefix : exact).put(path, h);
    }

    private void serve(HttpExchange ex) throws IOException {
        Object out;
        try {
            Req r = parse(ex);
            synchronized (state) {
                JsonObject log = new JsonObject();
                log.addProperty("path", r.path);
                log.add("params", r.p);
                state.received.add(log);
                out = dispatch(r);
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
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object dispatch(Req r) throws Exception {
        Handler h = exact.get(r.path);
        if (h == null) {
            for (Map.Entry<String, Handler> e : prefix.entrySet()) {
                if (r.path.startsWith(e.getKey())) {
                    r.rest = r.path.substring(e.getKey().length());
                    h = e.getValue();
                    break;
                }
            }
        }
        if (h == null) return new Reply(404, error("No such path: " + r.path));
        if (r.p.has("checksum") && !checksumOk(r)) {
            JsonObject refused = error("Checksum mismatch: request refused");
            if (r.path.equals("PromoCodes/applyPromoCode")) refused.addProperty("status", false);
            return refused;
        }
        return h.handle(r);
    }

    private boolean checksumOk(Req r) {
        String key = r.s("merchantId") != null ? r.s("merchantId") : r.s("accessKey");
        ServerState.Merchant m = state.merchant(key);
        String sum = r.s("checksum");
        if (m == null || sum == null) return false;
        String[] keys = SIGNED.get(r.path);
        if (keys == null) keys = r.p.keySet().stream().filter(k -> !k.equals("checksum")).toArray(String[]::new);
        // the SDK signs a missing value as "null" but leaves the key out of the body
        for (boolean nullForMissing : new boolean[]{false, true}) {
            Map<String, String> pairs = new TreeMap<>();
            for (String k : keys) {
                String v = r.s(k);
                if (v != null) pairs.put(k, v.trim());
                else if (nullForMissing) pairs.put(k, "null");
            }
            byte[] expected = sign(m.secret, pairs).getBytes(StandardCharsets.UTF_8);
            if (MessageDigest.isEqual(expected, sum.getBytes(StandardCharsets.UTF_8))) return true;
        }
        return false;
    }

    /** The SDK's rule: Base64 (NO_WRAP) of HMAC-SHA256 keyed by the secret over "k1=v1&k2=v2", keys sorted. */
    public static String sign(String secret, Map<String, String> pairs) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(pairs).entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) form(query, r.p);
        r.raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String body = r.raw.trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                r.p.add(e.getKey(), e.getValue());
        } else if (body.startsWith("[")) {
            r.p.add("body", JsonParser.parseString(body));
        } else if (body.contains("=")) {
            form(body, r.p);
        } else if (!body.isEmpty()) {
            r.p.addProperty("body", body);
        }
        return r;
    }

    private static void form(String s, JsonObject into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            into.addProperty(k, v);
        }
    }

    /** The error shape the SDK's callers read: Response's error flag, success and status, and message. */
    static JsonObject error(String message) {
        JsonObject o = answer(false, message);
        o.addProperty("status", "failure");
        return o;
    }

    static JsonObject answer(boolean ok, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", !ok);
        o.addProperty("isError", !ok);
        o.addProperty("success", ok);
        o.addProperty("message", message);
        return o;
    }

    static JsonArray copy(Iterable<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o.deepCopy());
        return a;
    }

    /** A small PNG of one solid colour derived from its name (onboarding pages, logos, icons). */
    static byte[] png(String name) throws IOException {
        int w = 48, c = name.hashCode();
        byte[] raw = new byte[w * (1 + 3 * w)];
        for (int y = 0; y < w; y++)
            for (int x = 0; x < w; x++)
                for (int k = 0; k < 3; k++)
                    raw[y * (1 + 3 * w) + 1 + 3 * x + k] = (byte) (64 + ((c >> (8 * k)) & 0x7f));
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("Stand-in server at " + server.baseUrl() + " (merchant access key "
                + ServerState.ACCESS_KEY + ", secret " + ServerState.SECRET + ", user "
                + ServerState.USER_ID + " / " + ServerState.USER_PHONE + ")");
        Thread.currentThread().join();
    }
}
