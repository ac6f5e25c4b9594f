package com.e1c.mobile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class SslCacheEntry
{
    public SSLSocketFactory socketFactory;
    public HostnameVerifier hostnameVerifier;
    public long lastUsed;
    // Handle of the request that is running the handshake, 0 between requests
    public long nativeHandle;
}
