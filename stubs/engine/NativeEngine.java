/*
 * Stand-in for the platform's native engine (a C++ program, not part of this project): a
 * Robolectric shadow of HTTPConnectionImpl's native callbacks that keeps, per handle, what the
 * engine would receive.
 */
package engine;

import com.e1c.mobile.HTTPConnectionImpl;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Records what HTTPConnectionImpl's native callbacks pass in, keyed by native handle, in a shared
 * concurrent map that reset clears between tests; result creates an entry on first use.
 * NativeWriteResult always reports success, and NativeChooseClientCertificate returns index 0
 * whenever any server certificates are given, else -1.
 */
@Implements(HTTPConnectionImpl.class)
public class NativeEngine
{
    public static class Result
    {
        public int status;
        public final List<String> headers = new ArrayList<String>();
        public final ByteArrayOutputStream body = new ByteArrayOutputStream();
        public String error;
        public int errorCode;
        public int effectiveAuth;
    }

    private static final Map<Long, Result> results = new ConcurrentHashMap<Long, Result>();

    public static Result result(long nativeHandle)
    {
        return results.computeIfAbsent(nativeHandle, handle -> new Result());
    }

    @Resetter
    public static void reset()
    {
        results.clear();
    }

    @Implementation
    protected static void NativeError(long nativeHandle, String reason, int errorCode)
    {
        result(nativeHandle).error = reason;
        result(nativeHandle).errorCode = errorCode;
    }

    @Implementation
    protected static void NativeResultStatus(long nativeHandle, int resultCode)
    {
        result(nativeHandle).status = resultCode;
    }

    @Implementation
    protected static void NativeSetEffectiveAuth(long nativeHandle, int effectiveAuthMethod)
    {
        result(nativeHandle).effectiveAuth = effectiveAuthMethod;
    }

    @Implementation
    protected static void NativeAddResponseHeader(long nativeHandle, String headerName)
    {
        result(nativeHandle).headers.add(headerName);
    }

    @Implementation
    protected static boolean NativeWriteResult(long nativeHandle, byte[] buffer, int length)
    {
        result(nativeHandle).body.write(buffer, 0, length);
        return true;
    }

    @Implementation
    protected static void NativeCalcMD4(byte[] src, byte[] digest)
    {
        MD4Digest md4 = new MD4Digest();
        md4.update(src, 0, src.length);
        md4.doFinal(digest, 0);
    }

    @Implementation
    protected static int NativeChooseClientCertificate(long nativeHandle, byte[][] serverCerts)
    {
        return serverCerts == null || serverCerts.length == 0 ? -1 : 0;
    }
}
