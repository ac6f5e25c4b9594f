/*
 * Tests plain request sending against the local recording server. It covers headers and bodies
 * from memory and from a file, a body sent again after a Basic auth round, redirects and their
 * budget, and error codes for a bad URL, a refused connection and a timeout. It also covers cookie
 * clearing. Each test reads the outcome from the engine's recorded result and compares it with
 * what the server saw.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import engine.NativeEngine;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

public class RequestTest extends ServerTestBase
{
    private static byte[] bytes(int length)
    {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // A non-constant repeating pattern, so a truncated or reordered body fails the array
            // comparison.
            data[i] = (byte)(i * 7);
        }
        return data;
    }

    @Test
    public void sendsRequestAndDeliversResponse() throws Exception
    {
        String base = start("/", (exchange, request) -> respond(exchange, 200, "hello", "X-Reply", "yes"));
        HTTPConnectionImpl connection = create(base + "/page", "GET");
        connection.setTimeout(5000);
        connection.addRequestHeader("X-Test", "42");

        NativeEngine.Result result = send(connection);

        assertEquals(200, result.status);
        // The JDK server normalises header names to an upper-case first letter and lower case for
        // the rest, hence X-reply.
        assertTrue(result.headers.toString(), result.headers.contains("X-reply: yes"));
        assertEquals("hello", text(result));
        // Only one request was made, so index 0 is that request.
        assertEquals("42", requests.get(0).headers.getFirst("X-Test"));
        assertNull(result.error);
    }

    @Test
    public void sendsBodyFromMemory() throws Exception
    {
        String base = start("/", (exchange, request) -> respond(exchange, 201, ""));
        HTTPConnectionImpl connection = create(base + "/upload", "POST");
        byte[] body = bytes(5000);
        connection.setBody(body);

        assertEquals(201, send(connection).status);
        assertArrayEquals(body, requests.get(0).body);
    }

    @Test
    public void sendsBodyFromFileAgainAfterAuthRound() throws Exception
    {
        String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());
        String base = start("/", (exchange, request) -> {
            if (expected.equals(request.headers.getFirst("Authorization"))) {
                respond(exchange, 200, "");
            }
            else {
                respond(exchange, 401, "", "WWW-Authenticate", "Basic realm=\"test\"");
            }
        });
        File file = File.createTempFile("body", ".bin");
        file.deleteOnExit();
        byte[] body = bytes(3000);
        Files.write(file.toPath(), body);
        HTTPConnectionImpl connection = create(base + "/upload", "POST");
        connection.setAuth(1, 0, "user", "secret");
        // The second, authorised request must read the file from its start again;
        // NativeFileInputStream's reset rewinds the channel for that.
        connection.setBodyFromFile(new NativeFileInputStream(file.getPath()), body.length);

        assertEquals(200, send(connection).status);
        assertEquals(2, requests.size());
        // The request with credentials carries the full body again, not what was left after the
        // first send.
        assertArrayEquals(body, requests.get(1).body);
    }

    @Test
    public void followedRedirectResendsMethodHeadersAndBody() throws Exception
    {
        // A one-element array lets the handler lambda read the URL, which is only assigned after
        // start returns.
        String[] base = new String[1];
        base[0] = start("/", (exchange, request) -> {
            if (request.path.equals("/from")) {
                respond(exchange, 302, "", "Location", base[0] + "/to");
            }
            else {
                respond(exchange, 200, "arrived");
            }
        });
        HTTPConnectionImpl connection = create(base[0] + "/from", "PUT");
        connection.addRequestHeader("X-T", "1");
        connection.setBody("payload".getBytes());
        // A budget of 1 allows exactly this one hop.
        connection.setRedirectsNum(1);

        NativeEngine.Result result = send(connection);

        assertEquals(200, result.status);
        assertEquals("arrived", text(result));
        Request last = requests.get(1);
        assertEquals("/to", last.path);
        // The 302 does not turn PUT into GET here; the method, the headers and the body are all
        // repeated.
        assertEquals("PUT", last.method);
        assertEquals("1", last.headers.getFirst("X-T"));
        assertArrayEquals("payload".getBytes(), last.body);
    }

    @Test
    public void redirectBudgetStopsFollowing() throws Exception
    {
        String[] base = new String[1];
        base[0] = start("/", (exchange, request) -> {
            // Paths /0 to /3 form a chain of three 301 hops that ends in 200.
            int hop = Integer.parseInt(request.path.substring(1));
            if (hop < 3) {
                respond(exchange, 301, "", "Location", base[0] + "/" + (hop + 1));
            }
            else {
                respond(exchange, 200, "end");
            }
        });
        // Each row holds a budget and the expected request count. A budget of 0 stops at the first
        // 301 after one request; 2 follows two hops and returns the third 301; -1 follows all
        // three hops, for four requests and a 200.
        int[][] budgetAndRequests = {{0, 1}, {2, 3}, {-1, 4}};
        for (int[] row : budgetAndRequests) {
            requests.clear();
            HTTPConnectionImpl connection = create(base[0] + "/0", "GET");
            connection.setRedirectsNum(row[0]);

            NativeEngine.Result result = send(connection);

            assertEquals("budget " + row[0], row[1], requests.size());
            // When the budget runs out, the last 301 itself is delivered, not an error.
            assertEquals("budget " + row[0], row[0] < 0 ? 200 : 301, result.status);
        }
    }

    @Test
    public void failuresReachTheEngineWithTheirCodes() throws Exception
    {
        // No server is running yet; the URL without a scheme yields code 90.
        assertEquals(90, send(create("no scheme", "GET")).errorCode);

        int closedPort;
        // Binding port 0 and then closing the socket leaves a port that is very likely free, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(7, send(create("http://127.0.0.1:" + closedPort + "/", "GET")).errorCode);

        String base = start("/", (exchange, request) -> {
            try {
                // The handler sleeps ten times longer than the 300 ms timeout, so no response
                // arrives in time.
                Thread.sleep(3000);
            }
            catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        HTTPConnectionImpl connection = create(base + "/", "GET");
        connection.setTimeout(300);
        NativeEngine.Result result = send(connection);
        assertEquals(result.error, 28, result.errorCode);
        // A timeout leaves status 0, since no response was recorded.
        assertEquals(0, result.status);
    }

    @Test
    public void clearCookiesRemovesWebViewCookies()
    {
        CookieManager manager = CookieManager.getInstance();
        manager.setCookie("http://example.test/", "session=1");

        HTTPConnectionImpl.clearCookies();

        // After the static clear, the store holds no cookie for the URL, so getCookie returns
        // null.
        assertNull(manager.getCookie("http://example.test/"));
    }
}
