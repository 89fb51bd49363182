/*
 * Checks ApiClient's token header and its failure codes against the mock server. Each callback is
 * recorded as a single string in result, and answer waits for it.
 */
package com.pribevex.todrive;

import static org.junit.Assert.*;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;

public class ApiClientTest extends AppTestBase {
    private final String[] result = new String[1];

    private ApiClient.Callback record() {
        // Reset so that answer waits for this call's callback instead of returning the previous
        // one.
        result[0] = null;
        return new ApiClient.Callback() {
            @Override public void ok(JSONObject body) { result[0] = "ok " + body; }
            @Override public void fail(String error, int code) { result[0] = "fail " + error + " " + code; }
        };
    }

    private String answer() { until(() -> result[0] != null); return result[0]; }

    @Test public void theBearerTokenGoesOnlyToTheServerOnceTheSessionHasOne() {
        // A 200 response with an empty body parses to an empty object, "{}".
        on("GET /a", "");
        ApiClient api = new ApiClient(app);
        api.get("/a", record());
        assertEquals("ok {}", answer());
        assertNull(request("GET /a").getHeader("Authorization"));
        session.setToken("tok-1");
        api.get("/a", record());
        // Looks at the second request to the route, made after a token was stored.
        assertEquals("Bearer tok-1", request("GET /a", 2).getHeader("Authorization"));
        // An absolute URL never gets the token, even when the session holds one.
        api.getAbsolute(server.url("/a").toString(), record());
        RecordedRequest absolute = request("GET /a", 3);
        assertNull(absolute.getHeader("Authorization"));
    }

    @Test public void failuresCarryTheServersErrorOrTheStatus() {
        on("PATCH /b", 403, "{\"error\":\"driver_not_approved\"}");
        on("POST /c", 502, "<html>bad gateway</html>");
        ApiClient api = new ApiClient(app);
        api.patch("/b", new JSONObject(), record());
        assertEquals("fail driver_not_approved 403", answer());
        api.post("/c", new JSONObject(), record());
        // The HTML body is not JSON and has no error field, so the status is used.
        assertEquals("fail http_502 502", answer());
        // Pointing at loopback port 1 makes the connection fail; the message can vary, so only the
        // code 0 suffix is checked.
        System.setProperty("todrive.api", "http://127.0.0.1:1");
        api.get("/d", record());
        assertTrue(answer().endsWith(" 0"));
    }
}
