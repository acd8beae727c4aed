package com.dalrinex.webservices;

import com.dalrinex.TestServer;
import com.dalrinex.server.StandInServer;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The call forms the SDK's screens and tasks use, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private static final StandInServer server = TestServer.get();

    private static JsonObject last(String path) {
        synchronized (server.state()) {
            List<JsonObject> got = server.state().received(path);
            return got.get(got.size() - 1);
        }
    }

    @Test
    public void paramsGoAsAFormOrAQueryAndAStringGoesAsJson() throws Exception {
        String url = server.baseUrl() + "Management/eventTrack";
        HashMap<String, String> params = new HashMap<>();
        params.put("event_name", "tap & go");
        params.put("userId", "u 1");

        String answer = ApiClient.postForm(url, params);
        assertTrue(new JSONObject(answer).getBoolean("success"));
        assertEquals("tap & go", last("Management/eventTrack").get("event_name").getAsString());

        ApiClient.get(url, params);
        assertEquals("u 1", last("Management/eventTrack").get("userId").getAsString());

        ApiClient.postJson(url, new JSONObject().put("event_name", "json").put("count", 2).toString());
        assertEquals(2, last("Management/eventTrack").get("count").getAsInt());

        assertTrue(ApiClient.send(url, (HashMap) null) != null);
    }

    @Test
    public void anErrorStatusOrNoServerGivesNull() {
        assertNull(ApiClient.postJson(server.baseUrl() + "no/such/path", "{}"));
        assertNull(ApiClient.request("http://127.0.0.1:1/", null));
    }
}
