/*
 * Accepts any hostname for any session; ServerTrustManager installs it when nothing is trusted.
 */
package com.e1c.mobile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class PermissiveHostnameVerifier implements HostnameVerifier
{
    @Override
    public boolean verify(String hostname, SSLSession session)
    {
        return true;
    }
}
