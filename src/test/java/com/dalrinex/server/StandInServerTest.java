package com.dalrinex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stand-in backend's own rules that the SDK's jobs rest on, through HTTP. */
public class StandInServerTest {

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = new StandInServer(0).start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void wrongChecksumIsRefusedAndIssuesNoOtp() throws Exception {
        JsonObject bad = post("register/checkRegistration", signed("{phoneNumber:'9000000001'}", "wrong-secret"));
        assertTrue(bad.get("error").getAsBoolean());
        assertNull(server.state().otp("9000000001"));

        JsonObject ok = post("register/checkRegistration", signed("{phoneNumber:'9000000001'}", ServerState.SECRET));
        assertFalse(ok.get("error").getAsBoolean());
        assertFalse(ok.get("registered").getAsBoolean());
        assertEquals(4, server.state().otp("9000000001").length());
    }

    @Test
    public void otpThenSignUpThenLoginGiveOneUser() throws Exception {
        post("register/checkRegistration", signed("{phoneNumber:'9000000002'}", ServerState.SECRET));
        String otp = server.state().otp("9000000002");
        String wrong = otp.equals("0000") ? "1111" : "0000";
        assertTrue(post("register/otpVerification",
                signed("{phoneNumber:'9000000002',deviceId:'dev',otp:'" + wrong + "'}", ServerState.SECRET))
                .get("error").getAsBoolean());

        JsonObject verified = post("register/otpVerification",
                signed("{phoneNumber:'9000000002',deviceId:'dev',otp:'" + otp + "'}", ServerState.SECRET));
        assertFalse(verified.get("registered").getAsBoolean());
        String token = verified.get("token").getAsString();
        assertNull(server.state().otp("9000000002"));

        JsonObject signup = post("register/v1/registerCompletion", signed("{phoneNumber:'9000000002',deviceId:'dev',"
                + "token:'" + token + "',name:'Mira',email:'mira@example.com'}", ServerState.SECRET));
        String userId = signup.getAsJsonObject("user").get("userId").getAsString();
        JsonObject login = post("register/v1/registerCompletion",
                signed("{phoneNumber:'9000000002',deviceId:'dev',token:'" + token + "'}", ServerState.SECRET));
        assertEquals(userId, login.getAsJsonObject("user").get("userId").getAsString());
        assertEquals("Mira", login.getAsJsonObject("user").get("name").getAsString());

        assertTrue(post("register/v1/registerCompletion",
                signed("{phoneNumber:'9000000003',deviceId:'dev',token:'" + token + "'}", ServerState.SECRET))
                .get("error").getAsBoolean());
    }

    @Test
    public void chatRepliesFromTheUsersTextAndData() throws Exception {
        JsonObject session = post("Session/v1/createSession", JsonParser.parseString("{userId:'u1'}").getAsJsonObject());
        String sessionId = session.get("sessionId").getAsString();
        JsonArray welcome = session.getAsJsonArray("messages");
        assertEquals("Cab", welcome.get(0).getAsJsonObject().getAsJsonArray("buttonList").get(0)
                .getAsJsonObject().get("value").getAsString());

        String newOrder = server.state().addOrder("u1", "Cab", "Cab to Station", "90", "pending",
                System.currentTimeMillis()).get("orderId").getAsString();
        JsonObject reply = post("Session/v1/getResponse",
                JsonParser.parseString("{sessionId:'" + sessionId + "',message:'show my orders'}").getAsJsonObject());
        String text = reply.getAsJsonArray("messages").get(0).getAsJsonObject().get("message").getAsString();
        assertTrue(text, text.contains(newOrder) && text.contains("Cab to Station"));

        reply = post("Session/v1/getResponse",
                JsonParser.parseString("{sessionId:'" + sessionId + "',message:'what is <b>up</b>'}").getAsJsonObject());
        JsonObject echo = reply.getAsJsonArray("messages").get(0).getAsJsonObject();
        assertTrue(echo.get("message").getAsString().contains("what is &lt;b&gt;up&lt;/b&gt;"));
        assertEquals(0, echo.get("type").getAsInt());
        assertEquals(5, server.state().sessions.get(sessionId).messages.size());
    }

    private static JsonObject signed(String json, String secret) throws Exception {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        o.addProperty("merchantId", ServerState.ACCESS_KEY);
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String k : new String[]{"deviceId", "otp", "phoneNumber", "token"})
            if (o.has(k)) sorted.put(k, o.get(k).getAsString());
        StringBuilder sb = new StringBuilder();
        for (String k : sorted.keySet()) sb.append(sb.length() > 0 ? "&" : "").append(k).append('=').append(sorted.get(k));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        o.addProperty("checksum", Base64.getEncoder().encodeToString(mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8))));
        return o;
    }

    private JsonObject post(String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            JsonObject o = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertNotNull(o);
            return o;
        }
    }
}
