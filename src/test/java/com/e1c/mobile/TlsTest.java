/*
 * Runs the TLS path against an HTTPS server built from the server.p12 and client.p12 test
 * resources, both loaded with an empty password. The server trusts only the client certificate,
 * and it answers with the subject of the client certificate it received, or none. The tests cover
 * trust through a handed-over server certificate, rejection, the permissive fallback when nothing
 * is trusted, and a client certificate chosen by the engine with the cached SSL setup reused.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import engine.NativeEngine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class TlsTest extends ServerTestBase
{
    private static byte[] resource(String name) throws Exception
    {
        try (InputStream stream = TlsTest.class.getResourceAsStream("/tls/" + name)) {
            return stream.readAllBytes();
        }
    }

    private static KeyStore keyStore(String name) throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(resource(name)), new char[0]);
        return store;
    }

    private static byte[] certificate(String name) throws Exception
    {
        KeyStore store = keyStore(name);
        // Returns the certificate under the first alias in DER form, which is how
        // ServerTrustManager reads the certificates it is handed.
        return store.getCertificate(store.aliases().nextElement()).getEncoded();
    }

    // An HTTPS server with server.p12 that names the client certificate it got, if it asks for one
    private String startHttps(boolean needClientCertificate) throws Exception
    {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore("server.p12"), new char[0]);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore clients = KeyStore.getInstance("PKCS12");
        clients.load(null, null);
        // Only the client's certificate, not its key, becomes the server's trust anchor.
        clients.setCertificateEntry("client", keyStore("client.p12").getCertificate("client"));
        trust.init(clients);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params)
            {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                // When set, the handshake fails without a client certificate, so a 200 proves that
                // one was presented.
                ssl.setNeedClientAuth(needClientCertificate);
                params.setSSLParameters(ssl);
            }
        });
        return start(server, "/", (exchange, request) -> {
            String client = "none";
            try {
                // Without a client certificate, getPeerCertificates throws, and the reply stays
                // none.
                client = ((X509Certificate)((HttpsExchange)exchange).getSSLSession().getPeerCertificates()[0])
                        .getSubjectX500Principal().getName();
            }
            catch (SSLPeerUnverifiedException ex) {
                // No client certificate
            }
            respond(exchange, 200, client);
        });
    }

    @Test
    public void trustedServerAnswers() throws Exception
    {
        String base = startHttps(false);

        // The server's own certificate is handed over as trusted, and the default CAs are kept.
        NativeEngine.Result result = send(create(base + "/", "GET"), null, false,
                new byte[][] {certificate("server.p12")});

        assertEquals(result.error, 200, result.status);
        // The server did not ask for a client certificate, so none was sent.
        assertEquals("none", text(result));
    }

    @Test
    public void untrustedServerGivesTlsError() throws Exception
    {
        String base = startHttps(false);

        // An unrelated certificate does not vouch for the server chain, and the result code is 60.
        NativeEngine.Result result = send(create(base + "/", "GET"), null, false,
                new byte[][] {certificate("client.p12")});

        assertEquals(60, result.errorCode);
        // With no certificates handed over, the default store alone rejects the server the same
        // way.
        assertEquals(60, send(create(base + "/", "GET"), null, false, null).errorCode);
    }

    @Test
    public void withNothingToCheckAgainstEveryServerIsAccepted() throws Exception
    {
        String base = startHttps(false);

        // With noDefaultCa and no certificates, the trust list is empty, so any chain passes and
        // the permissive verifier is installed. Switching to localhost changes the host name that
        // the verifier sees.
        NativeEngine.Result result = send(create(base.replace("127.0.0.1", "localhost") + "/", "GET"),
                null, true, null);

        assertEquals(result.error, 200, result.status);
    }

    @Test
    public void clientCertificateChosenByEngineIsPresentedAndSetupReused() throws Exception
    {
        String base = startHttps(true);
        byte[] clientCert = resource("client.p12");
        byte[][] serverCerts = {certificate("server.p12")};

        // With noDefaultCa set, only serverCerts is trusted, and the engine chooses among the
        // entries of client.p12.
        NativeEngine.Result first = send(create(base + "/", "GET"), clientCert, true, serverCerts);
        // A copy of the cache taken after the first request, to compare with the cache after the
        // second.
        Map<String, SslCacheEntry> cache = new HashMap<String, SslCacheEntry>(HTTPConnectionImpl.sslCache);
        NativeEngine.Result second = send(create(base + "/", "GET"), clientCert, true, serverCerts);

        assertEquals(first.error, 200, first.status);
        // The subject of client.p12's certificate, in the form the server formats it.
        assertEquals("CN=test-client", text(first));
        // The second request must also present the client certificate, through the reused setup.
        assertEquals(second.error, "CN=test-client", text(second));
        // The same entries, none added: the cached setup was reused, and no handle stays in it
        assertEquals(cache, HTTPConnectionImpl.sslCache);
        for (SslCacheEntry entry : cache.values()) {
            assertEquals(0, entry.nativeHandle);
        }
    }
}
