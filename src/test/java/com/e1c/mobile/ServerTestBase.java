/*
 * Gives each test a JDK HTTP or HTTPS server on an ephemeral port of 127.0.0.1. Its single context
 * reads the whole body, records the request, lets the test's Reply answer, and closes the
 * exchange. The helpers build connections with unique handles, send them, and then fetch the
 * engine's recorded result by that handle. The server is stopped after every test.
 */
package com.e1c.mobile;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import engine.NativeEngine;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A JDK server on 127.0.0.1 that records what it receives, and the engine's calls
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase
{
    public static class Request
    {
        public final String method;
        public final String path;
        public final Headers headers;
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body)
        {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }
    }

    public interface Reply
    {
        void reply(HttpExchange exchange, Request request) throws IOException;
    }

    /**
     * Static, so handles stay unique across all tests in the run. Starting at 1 keeps 0 free, the
     * value SslCacheEntry holds between requests.
     */
    private static final AtomicLong handles = new AtomicLong(1);
    /**
     * Copy-on-write because the server's thread adds requests while the test thread reads them.
     */
    protected final List<Request> requests = new CopyOnWriteArrayList<Request>();
    protected HttpServer server;

    protected String start(HttpServer server, String path, Reply reply) throws IOException
    {
        this.server = server;
        // Port 0 lets the system pick a free port; the returned URL reads it back once the server
        // has started.
        server.bind(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // The body is read in full before the reply, and the request is recorded before the
            // Reply runs, so it is kept even if the reply fails.
            Request request = new Request(exchange, exchange.getRequestBody().readAllBytes());
            requests.add(request);
            reply.reply(exchange, request);
            // Closing after the reply ends the exchange, including when respond sent no body.
            exchange.close();
        });
        server.start();
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort();
    }

    protected String start(String path, Reply reply) throws IOException
    {
        return start(HttpServer.create(), path, reply);
    }

    @After
    public void stopServer()
    {
        if (server != null) {
            // A delay of 0 stops the server at once; a test that never called start leaves server
            // null.
            server.stop(0);
        }
    }

    // Answers with the status, headers given as name, value pairs, and a text body
    protected static void respond(HttpExchange exchange, int status, String body, String... headers)
            throws IOException
    {
        // Headers must come in name and value pairs; an odd count throws on the missing value.
        for (int i = 0; i < headers.length; i += 2) {
            exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For the JDK server, -1 means no body, while 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    protected static HTTPConnectionImpl create(String url, String method)
    {
        return HTTPConnectionImpl.create(handles.getAndIncrement(), url, method);
    }

    protected static NativeEngine.Result send(HTTPConnectionImpl connection, byte[] certData,
            boolean noDefaultCa, byte[][] serverCerts)
    {
        connection.sendRequest(certData, null, false, noDefaultCa, serverCerts, null);
        // The result is fetched right after the call returns, using the handle the connection was
        // created with.
        return NativeEngine.result(connection.nativeHandle);
    }

    protected static NativeEngine.Result send(HTTPConnectionImpl connection)
    {
        // A plain request: no client certificate, the default CAs kept, and no extra server
        // certificates.
        return send(connection, null, false, null);
    }

    protected static String text(NativeEngine.Result result)
    {
        // Bodies are decoded as UTF-8, the same charset respond uses to encode them.
        return new String(result.body.toByteArray(), StandardCharsets.UTF_8);
    }
}
