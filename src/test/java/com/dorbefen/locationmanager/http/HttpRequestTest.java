/*
 * Builds a POST request to a local address and feeds its parser hand-made network responses with
 * the body "{}" and no headers, checking which status codes come back as success.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.dorbefen.locationmanager.LibraryTest;

import org.junit.Test;

import java.util.Collections;

/**
 * HttpService's rule for a server's answer: every 2xx is a success, 401 and the other codes errors.
 */
public class HttpRequestTest extends LibraryTest {

    /**
     * Calls parseNetworkResponse directly, so the result depends only on the status code and no
     * request queue or socket is involved.
     */
    private static boolean accepted(int status) {
        HttpRequest request = new HttpRequest(Request.Method.POST, "http://127.0.0.1/locations", "{}", null, null);
        return request.parseNetworkResponse(new NetworkResponse(status, "{}".getBytes(), Collections.<String, String>emptyMap(), false)).isSuccess();
    }

    @Test
    public void everySuccessfulCodeIsAcceptedAndRefusalsAreErrors() {
        assertTrue(accepted(200));
        assertTrue(accepted(202));
        assertFalse(accepted(401));
        assertFalse(accepted(500));
    }
}
