/*
 * Builds one in-memory key store from the engine's DER certificates and wraps it, and optionally
 * the platform defaults, in standard X509 trust managers. checkServerTrusted accepts a chain as
 * soon as any one manager accepts it, and rethrows the last rejection otherwise. With no managers,
 * every chain passes. In that case the constructor also puts the permissive hostname verifier into
 * the cache entry.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
 * Checks the server's chain against the DER certificates that the engine hands on and,
 * unless bNoDefaultCerts, against the platform's default trust store.
 */
public class ServerTrustManager implements X509TrustManager
{
    /**
     * The custom store is added before the defaults. Order only decides which rejection is
     * reported when every manager fails.
     */
    public final List<X509TrustManager> managers = new ArrayList<X509TrustManager>();

    public ServerTrustManager(byte[][] arJavaCerts, byte[][] arServerCerts, boolean bNoDefaultCerts,
            SslCacheEntry cacheEntry) throws KeyManagementException
    {
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");

            // Both arrays go into the same store. Either array may be null, and null elements are
            // skipped.
            for (byte[][] certs : new byte[][][] {arJavaCerts, arServerCerts}) {
                if (certs != null) {
                    for (byte[] cert : certs) {
                        if (cert != null) {
                            // Aliases cert0, cert1 and so on come from the running size, so each
                            // entry gets a new name. Bytes that do not parse as X.509 abort the
                            // whole construction.
                            store.setCertificateEntry("cert" + store.size(),
                                    factory.generateCertificate(new ByteArrayInputStream(cert)));
                        }
                    }
                }
            }
            // An empty store is left out. With bNoDefaultCerts and no certificates, the list
            // therefore stays empty.
            if (store.size() > 0) {
                managers.add(trustManager(store));
            }
            if (!bNoDefaultCerts) {
                // A null store makes the factory use the platform's default trust store.
                managers.add(trustManager(null));
            }
        }
        catch (GeneralSecurityException | IOException ex) {
            throw new KeyManagementException(ex);
        }
        if (managers.isEmpty()) {
            // Nothing to check against: every server is accepted
            cacheEntry.hostnameVerifier = HTTPConnectionImpl.verifier;
        }
    }

    /**
     * Returns the first X509TrustManager that the default-algorithm factory yields for the store.
     * A factory without one raises KeyManagementException, which is a GeneralSecurityException and
     * so gets rewrapped by the constructor.
     */
    public static X509TrustManager trustManager(KeyStore store) throws GeneralSecurityException
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager)manager;
            }
        }
        throw new KeyManagementException("No X509TrustManager");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // Any client chain is rejected outright.
        throw new CertificateException("Client certificates are not checked here");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // Stays null when managers is empty; the loop then does nothing and the method returns
        // normally, accepting the chain.
        CertificateException failure = null;

        for (X509TrustManager manager : managers) {
            try {
                manager.checkServerTrusted(chain, authType);
                // The first manager that accepts ends the check, and later managers are not
                // consulted.
                return;
            }
            catch (CertificateException ex) {
                failure = ex;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        List<X509Certificate> issuers = new ArrayList<X509Certificate>();

        for (X509TrustManager manager : managers) {
            // Concatenates the issuers of all managers; duplicates between the custom and default
            // stores are kept.
            issuers.addAll(Arrays.asList(manager.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
