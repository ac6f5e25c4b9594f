/*
 * The example: does the native engine's part (create, the setters given, sendRequest or
 * clearCookies) from -D settings, and prints what the engine stand-in received.
 * Run it as the README says: mvn -q test -Dtest=Example -Durl=...
 */
package engine;

import android.os.SystemClock;

import com.e1c.mobile.HTTPConnectionImpl;
import com.e1c.mobile.NativeFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs one request through HTTPConnectionImpl from -D system properties and prints what the
 * shadowed engine recorded for handle 1. With -DclearCookies set, it only clears cookies and
 * returns. Otherwise it calls create, then the optional setters, then sendRequest, and only after
 * that reads NativeEngine.result, whose fields the shadowed callbacks fill. Header properties are
 * visited in sorted name order.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    private static String setting(String name)
    {
        return System.getProperty(name);
    }

    @Test
    public void run() throws Exception
    {
        if (setting("clearCookies") != null) {
            HTTPConnectionImpl.clearCookies();
            System.out.println("cookies cleared");
            return;
        }
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()); // Robolectric's clock starts near 0
        long handle = 1;
        String method = setting("method") == null ? "GET" : setting("method");
        HTTPConnectionImpl connection = HTTPConnectionImpl.create(handle, setting("url"), method);

        if (setting("timeout") != null) {
            connection.setTimeout(Integer.parseInt(setting("timeout")));
        }
        if (setting("redirects") != null) {
            connection.setRedirectsNum(Integer.parseInt(setting("redirects")));
        }
        // -Dheader="Name: value", more as -Dheader.1=..., -Dheader.2=...
        for (String header : new TreeSet<String>(System.getProperties().stringPropertyNames())) {
            if (header.equals("header") || header.startsWith("header.")) {
                String line = setting(header);
                int colon = line.indexOf(':');
                connection.addRequestHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        if (setting("auth") != null || setting("user") != null) {
            String auth = setting("auth") == null ? "0" : setting("auth");
            connection.setAuth(Integer.decode(auth), 0, setting("user"), setting("password"));
        }
        if (setting("body") != null) {
            connection.setBody(setting("body").getBytes(StandardCharsets.UTF_8));
        }
        if (setting("bodyFile") != null) {
            File file = new File(setting("bodyFile"));
            connection.setBodyFromFile(new NativeFileInputStream(file.getPath()), file.length());
        }
        byte[][] serverCerts = null;
        if (setting("ca") != null) {
            try (InputStream stream = new FileInputStream(setting("ca"))) {
                serverCerts = new byte[][] {
                        CertificateFactory.getInstance("X.509").generateCertificate(stream).getEncoded()};
            }
        }
        byte[] certData = setting("cert") == null ? null : Files.readAllBytes(new File(setting("cert")).toPath());

        connection.sendRequest(certData, setting("alias"), false, setting("noDefaultCa") != null,
                serverCerts, null);

        NativeEngine.Result result = NativeEngine.result(handle);
        System.out.println("status: " + result.status);
        for (String header : result.headers) {
            System.out.println("header: " + header);
        }
        System.out.println("auth: " + result.effectiveAuth);
        if (result.error != null) {
            System.out.println("error: " + result.errorCode + " " + result.error);
        }
        System.out.println("body:");
        System.out.println(new String(result.body.toByteArray(), StandardCharsets.UTF_8));
    }
}
