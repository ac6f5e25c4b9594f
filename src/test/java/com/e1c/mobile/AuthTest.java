/*
 * Tests the connection against a local server that answers 401 with a Basic challenge until it
 * sees the Authorization header for user:secret, and then answers 200. Each test sets auth flags
 * on one GET and checks the status, the method reported as effective, and how many requests
 * reached the server.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;

import engine.NativeEngine;

import java.util.Base64;

import org.junit.Before;
import org.junit.Test;

public class AuthTest extends ServerTestBase
{
    private String base;

    @Before
    public void startServer() throws Exception
    {
        // The exact header the client must build from user and secret; any other value, or none,
        // gets the challenge.
        String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());
        base = start("/", (exchange, request) -> {
            if (expected.equals(request.headers.getFirst("Authorization"))) {
                respond(exchange, 200, "welcome");
            }
            else {
                respond(exchange, 401, "", "WWW-Authenticate", "Basic realm=\"test\"");
            }
        });
    }

    private NativeEngine.Result sendAs(int authFlags, String password)
    {
        HTTPConnectionImpl connection = create(base + "/private", "GET");
        connection.setAuth(authFlags, 0, "user", password);
        return send(connection);
    }

    @Test
    public void basicAuthenticationRepeatsRequestWithCredentials()
    {
        // Flag 1 allows Basic. Two recorded requests show that the first went out without
        // credentials and the second answered the challenge.
        NativeEngine.Result result = sendAs(1, "secret");

        assertEquals(200, result.status);
        assertEquals(1, result.effectiveAuth);
        assertEquals("welcome", text(result));
        assertEquals(2, requests.size());
    }

    @Test
    public void wrongPasswordGivesTheUnauthorizedResponse()
    {
        // The retry with wrong credentials is rejected too. That second 401 is what the caller
        // gets, and no third attempt is made.
        NativeEngine.Result result = sendAs(1, "wrong");

        assertEquals(401, result.status);
        assertEquals(2, requests.size());
    }

    @Test
    public void challengeNoAllowedMethodAnswersIsDelivered()
    {
        // 0x48, the flags NtlmTest uses for NTLM, lacks the Basic bit 1. The Basic challenge is
        // therefore not answered: one request, the 401 delivered as is, and effectiveAuth 0.
        NativeEngine.Result result = sendAs(0x48, "secret");

        assertEquals(401, result.status);
        assertEquals(0, result.effectiveAuth);
        assertEquals(1, requests.size());
    }
}
