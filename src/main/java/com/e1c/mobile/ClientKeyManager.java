/*
 * Gives the TLS client side a key and a certificate chain from a key store picked in the
 * constructor, and returns null for every server-side lookup. When no alias is fixed,
 * chooseClientAlias uses fittingAliases to narrow the store's key entries, encodes their leaf
 * certificates and hands them to the native engine, which answers with an index. The engine call
 * is keyed by the shared SslCacheEntry's nativeHandle. getCertificateChain and getPrivateKey then
 * read the chosen alias from the same store, using an empty password.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.X509KeyManager;

/*
 * Presents a client certificate: from certData (PKCS#12, empty password), else from the
 * device's AndroidKeyStore when internalStore, else none. certAlias names the entry; without
 * it the engine chooses among the fitting ones.
 */
public class ClientKeyManager implements X509KeyManager
{
    /**
     * Read only in chooseClientAlias, for the native handle of the request that is running the
     * handshake.
     */
    public final SslCacheEntry cacheEntry;
    public final String certAlias;
    /**
     * Null when neither certificate data nor the internal store was requested; every lookup below
     * then yields null or an empty list, so no certificate is presented.
     */
    public final KeyStore store;

    public ClientKeyManager(byte[] certData, String certAlias, boolean internalStore, SslCacheEntry cacheEntry)
            throws KeyManagementException
    {
        this.cacheEntry = cacheEntry;
        this.certAlias = certAlias;
        KeyStore store = null;
        try {
            if (certData != null) {
                store = KeyStore.getInstance("PKCS12");
                // Malformed data or a password mismatch surfaces as IOException or
                // GeneralSecurityException, which is rethrown as KeyManagementException.
                store.load(new ByteArrayInputStream(certData), new char[0]);
            }
            else if (internalStore) {
                store = KeyStore.getInstance("AndroidKeyStore");
                // AndroidKeyStore takes no stream; load(null) just opens it.
                store.load(null);
            }
        }
        catch (GeneralSecurityException | IOException ex) {
            throw new KeyManagementException(ex);
        }
        this.store = store;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        // A fixed alias skips the key-type and issuer filter. It is offered whenever the store
        // holds a private key under it; otherwise no certificate is sent.
        if (certAlias != null) {
            return getPrivateKey(certAlias) != null ? certAlias : null;
        }
        List<String> aliases = fittingAliases(keyType, issuers);
        if (aliases.isEmpty()) {
            return null;
        }
        byte[][] certs = new byte[aliases.size()][];
        try {
            for (int i = 0; i < certs.length; i++) {
                // Only the leaf of each chain is encoded. The array index matches the alias index,
                // so the engine's answer maps straight back to an alias.
                certs[i] = store.getCertificate(aliases.get(i)).getEncoded();
            }
        }
        catch (GeneralSecurityException ex) {
            // One certificate that cannot be encoded cancels the whole choice; the alias is not
            // simply skipped.
            return null;
        }
        int index = HTTPConnectionImpl.NativeChooseClientCertificate(cacheEntry.nativeHandle, certs);
        // Example: with three fitting aliases, index 2 picks the third, while -1 or 3 means no
        // certificate is presented.
        return index >= 0 && index < certs.length ? aliases.get(index) : null;
    }

    // Key entries whose key is of one of the types and whose chain leads to one of the issuers
    public final List<String> fittingAliases(String[] keyTypes, Principal[] issuers)
    {
        List<String> aliases = new ArrayList<String>();
        if (store == null) {
            return aliases;
        }
        // Each type is compared with the algorithm name of the leaf's public key.
        List<String> types = Arrays.asList(keyTypes);
        // A null or empty issuer list accepts any issuer; see the starting value of issued.
        List<Principal> issuerList = issuers == null ? Collections.<Principal>emptyList() : Arrays.asList(issuers);
        try {
            for (String alias : Collections.list(store.aliases())) {
                X509Certificate[] chain = getCertificateChain(alias);
                // Certificate-only entries and entries without a chain are skipped.
                // getCertificateChain returns null on a store error instead of throwing.
                if (!store.isKeyEntry(alias) || chain == null || chain.length == 0
                        || !types.contains(chain[0].getPublicKey().getAlgorithm())) {
                    continue;
                }
                // Starts as true when no issuers are given. Otherwise the alias fits if any
                // certificate in the chain, not only the leaf, has a listed issuer.
                boolean issued = issuerList.isEmpty();
                for (X509Certificate cert : chain) {
                    issued |= issuerList.contains(cert.getIssuerX500Principal());
                }
                if (issued) {
                    aliases.add(alias);
                }
            }
        }
        catch (GeneralSecurityException ex) {
            // A store failure partway through yields no aliases at all, never a partial list.
            aliases.clear();
        }
        return aliases;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        List<String> aliases = fittingAliases(new String[] {keyType}, issuers);
        // Null, not an empty array, is returned when nothing matches.
        return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        try {
            Certificate[] chain = store == null ? null : store.getCertificateChain(alias);
            // The entries are copied into an X509Certificate array; an alias the store does not
            // know passes through as null.
            return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        }
        catch (GeneralSecurityException ex) {
            return null;
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        try {
            // Uses the same empty password as the PKCS#12 load. KeyStore.getKey returns null for
            // an unknown alias or an entry that holds no key.
            return store == null ? null : (PrivateKey)store.getKey(alias, new char[0]);
        }
        catch (GeneralSecurityException ex) {
            return null;
        }
    }
}
