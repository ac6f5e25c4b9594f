/*
 * Runs one HTTP request on behalf of native code using HttpURLConnection and reports the outcome
 * back through static native callbacks keyed by nativeHandle. Native code obtains an instance
 * through create, then configures it with setAuth, setBody or setBodyFromFile, addRequestHeader,
 * setTimeout and setRedirectsNum, and finally calls sendRequest once. sendRequest reapplies the
 * settings to each fresh connection, follows 301/302 redirects and answers 401 challenges with
 * Basic or a Java-built NTLM exchange. It then forwards the status, headers and body, or routes
 * any failure to NativeError. All instances share one static copy buffer, guarded by lock, and a
 * static cache of TLS socket factories keyed by a digest of the certificate settings.
 */
package com.e1c.mobile;

import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

public class HTTPConnectionImpl
{
    /**
     * Opaque value passed unchanged to every native callback; for the duration of a request it is
     * also stored on the shared SSL cache entry.
     */
    public final long nativeHandle;
    /**
     * Milliseconds, applied to both the connect timeout and the read timeout; zero or a negative
     * value selects 1000000 ms instead.
     */
    public int timeout;
    /**
     * Number of redirects still allowed: 0 stops following, a positive value is decremented per
     * hop, and a negative value is never decremented, so redirects are followed without limit.
     */
    public int redirects;
    /**
     * Bitmask of schemes the caller permits; handleAuthChallenge tests it against 0x84, 0x48 and 1
     * when picking a scheme from the server's challenge.
     */
    public int authFlags;
    /**
     * Chosen scheme: 0 means none chosen yet, 1 means Basic, and otherwise it holds the matching
     * bits of authFlags, which addAuthorizationHeader tests again.
     */
    public int authMethod;
    public String userName;
    public String password;
    public final String method;
    /**
     * Flat list of alternating name and value entries; addRequestHeader always appends both, so
     * the size stays even as applyConnectionSettings requires.
     */
    public final ArrayList<String> requestHeaders = new ArrayList<String>(10);
    /**
     * Body source reread on every attempt; reconnect calls reset on it, so the stream must return
     * to its start when reset.
     */
    public InputStream bodyStream;
    /**
     * Replaced by every reconnect, and set to null when sendRequest finishes; it is also null if
     * the constructor failed to open the URL.
     */
    public HttpURLConnection connection;

    /**
     * Shared by all instances for copying body data; each use sits inside synchronized (lock) so
     * concurrent requests cannot overwrite each other's chunks.
     */
    public static final byte[] buffer = new byte[10000];
    public static final Object lock = new Object();
    
    // Сертификаты для TLS

    public static final HashMap<String, SslCacheEntry> sslCache = new HashMap<String, SslCacheEntry>();
    public static final PermissiveHostnameVerifier verifier = new PermissiveHostnameVerifier();

    public static native int NativeChooseClientCertificate(long nativeHandle, byte[][] serverCerts);

    // --------------------------------------------------------------------------
    
    public HTTPConnectionImpl(long nativeHandle, String url, String method)
    {
        this.nativeHandle = nativeHandle;
        this.method = method;

        try {
            // A malformed URL or open failure is reported to native code here and leaves
            // connection null; sendRequest, setBody and setBodyFromFile then do nothing.
            openConnection(url);
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public static HTTPConnectionImpl create(long nativeHandle, String url, String method)
    {
        return new HTTPConnectionImpl(nativeHandle, url, method);
    }
    
    // Вычитывание 4 байт в int
    
    public static int readInt(ByteArrayInputStream stream) throws IOException
    {
        // Little-endian: the first two bytes form the low half. For example, bytes 01 00 02 00
        // give 1 | (2 << 16) = 131073.
        int lower = readShort(stream);
        int upper = readShort(stream);
        return lower | (upper << 16);
    }
    
    public static long readLong(ByteArrayInputStream stream) throws IOException
    {
        // Each half is masked to 32 bits so that a negative int does not sign-extend into the
        // upper word.
        long lower = readInt(stream) & 0xFFFFFFFFL;
        long upper = readInt(stream) & 0xFFFFFFFFL;
        return lower | (upper << 32);
    }

    public static void clearCookies()
    {
        // From API 22 on, cookies are removed asynchronously and then flushed; older releases need
        // a CookieSyncManager bound to App.sActivity around the removal calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                CookieManager manager =  CookieManager.getInstance();
                manager.removeAllCookies(new CookieRemovalCallback());
                manager.flush();
            }
            catch (Throwable throwable) {
            }
        }
        else {
            CookieSyncManager syncManager = CookieSyncManager.createInstance(App.sActivity);
            syncManager.startSync();
            // Cookie manager calls may throw; errors are ignored
            try {
                CookieManager manager = CookieManager.getInstance();
                manager.removeAllCookie();
                manager.removeSessionCookie();
            }
            catch (Throwable throwable) {
            }
            // Stopping and then syncing pushes the removals to storage even though the manager was
            // started only for this call.
            syncManager.stopSync();
            syncManager.sync();
        }
    }

    // Вычитывание 2 байт в int
    
    public static int readShort(ByteArrayInputStream stream) throws IOException
    {
        int lower = stream.read();
        int upper = stream.read();
        // Running out of data throws instead of returning a value, so truncated NTLM messages
        // abort parsing with an IOException.
        if (lower == -1 || upper == -1) {
            throw new IOException();
        }
        return lower | (upper << 8);
    }
    
    // Запись 4 байт из int
    
    public static void writeInt(ByteArrayOutputStream stream, int value) throws IOException
    {
        // Writes the low 16 bits first, so 0x12345678 becomes the bytes 78 56 34 12.
        writeShort(stream, value & 0xFFFF);
        writeShort(stream, (value >> 16) & 0xFFFF);
    }

    // Запись 2 байт из int
    
    public static void writeShort(ByteArrayOutputStream stream, int value) throws IOException
    {
        // Value 0x1234 is written as 0x34 and then 0x12; bits above 16 are discarded.
        stream.write(value & 0xFF);
        stream.write((value >> 8) & 0xFF);
    }

    // Packs values in little-endian order, strings as UTF-16LE
    public static byte[] packData(Object... values)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // The boxed type decides the width: Short writes 2 bytes, Integer 4 and Long 8, while
            // byte arrays are copied raw. Callers therefore cast to short where a 2-byte field is
            // needed; for example, packData(1, (short)2) yields 6 bytes.
            for (Object value : values) {
                if (value instanceof byte[]) {
                    stream.write((byte[])value);
                }
                else if (value instanceof Short) {
                    writeShort(stream, (Short)value);
                }
                else if (value instanceof Integer) {
                    writeInt(stream, (Integer)value);
                }
                else if (value instanceof Long) {
                    writeInt(stream, (int)((Long)value & 0xFFFFFFFFL));
                    writeInt(stream, (int)(((Long)value >> 32) & 0xFFFFFFFFL));
                }
                else if (value instanceof String) {
                    stream.write(((String)value).getBytes(StandardCharsets.UTF_16LE));
                }
                else {
                    // Any other type, including null, is rejected, because the layout would
                    // otherwise silently lose a field.
                    throw new RuntimeException();
                }
            }
            stream.close();
        }
        catch (IOException ex) {

        }
        // The IOException catch only satisfies the signatures of the helpers; writing to a
        // ByteArrayOutputStream goes to memory.
        return stream.toByteArray();
    }

    public void addRequestHeader(String key, String value)
    {
        // Name and value are stored as adjacent entries and are sent in insertion order;
        // duplicates become repeated request properties rather than replacements.
        this.requestHeaders.add(key);
        this.requestHeaders.add(value);
    }
    
    public final void handleException(Exception ex)
    {
        // Falls back from the localized message to the plain message and then to toString, so
        // native code never receives a null description.
        String descr = ex.getLocalizedMessage();
        if (descr == null) {
            descr = ex.getMessage();
        }
        if (descr == null) {
            descr = ex.toString();
        }
        int errorCode = 90;
        // SocketTimeoutException is an InterruptedIOException, so timeouts also receive this code;
        // anything unmatched keeps the default of 90.
        if (ex instanceof InterruptedIOException) {
            errorCode = 28;
        }
        else if (ex instanceof ConnectException || ex instanceof UnknownHostException) {
            errorCode = 7;
        }
        else if (ex instanceof SSLPeerUnverifiedException || ex instanceof SSLHandshakeException) {
            errorCode = 60;
        }

        NativeError(nativeHandle, descr, errorCode);
    }
    
    /**
     * Every retry, redirect and authentication round goes through here, because an
     * HttpURLConnection cannot be reused once it has produced a response.
     */
    public final void reconnect(String url, boolean bGetData) throws IOException
    {
        // Closing the connection and reconnecting to the given URL
        
        if (bGetData) {
            // Wait till connection response is downloaded
            
            InputStream stream = null;
            int respCode;
            
            try {
                // Reading the old response to its end before disconnecting; with bGetData false,
                // as on a failed attempt, there is no response to drain.
                respCode = this.connection.getResponseCode();
                
                try {
                    stream = this.connection.getInputStream();
                }
                catch (IOException ioe1) {
                    // A successful response whose input stream fails has nothing to drain, whereas
                    // error responses carry their body on the error stream.
                    if (respCode >= 200 && respCode < 300) {
                        stream = null;
                    }
                    else {
                        stream = this.connection.getErrorStream();
                    }
                }
                if (stream != null) {
                    // The static buffer is shared, so draining happens under the same lock as
                    // every other copy.
                    synchronized (HTTPConnectionImpl.lock) {
                        while (stream.read(buffer) != -1) {
                            
                            // Do nothing
                            
                        }

                    }
                }
            }
            finally {
                
                // Connection is fully downloaded
                
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (IOException ioe) {
                        
                        // Do nothing.
                        
                    }
                }
            }
        }
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
        
        // The new connection starts without request properties, method or SSL settings; the
        // sendRequest loop reapplies them before the next attempt.
        openConnection(url);
        
        if (this.bodyStream != null) {
            this.connection.setDoOutput(true);
            // Rewinds the body so that the same bytes are sent again; available is then read as
            // the full remaining length.
            this.bodyStream.reset();
            long bodyStreamSize = this.bodyStream.available();
            
            // Fixed length streaming is used only for bodies of at least 1024 bytes
            if (bodyStreamSize >= 1024) {
                // The threshold matches setBody: a 2000-byte body streams with a fixed length of
                // 2000, while a 500-byte body is left to the connection's default buffering.
                this.connection.setFixedLengthStreamingMode(bodyStreamSize);
            }
        }
    }

    public final boolean followRedirect() throws IOException
    {
        // With redirects at 0 even a 301 or 302 is returned to the caller as the final response.
        if (this.redirects != 0) {
            int respCode = this.connection.getResponseCode();
            // Only these two codes are followed; other 3xx codes reach native code as ordinary
            // responses.
            if (respCode == 301 || respCode == 302) {
                String location = this.connection.getHeaderField("Location");
                if (location != null && !location.isEmpty()) {
                    // The old response is drained and the request is rebuilt at the Location
                    // target, including any body.
                    this.reconnect(location, true);
                    if (this.redirects > 0) {
                        this.redirects--;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // Header names are case-insensitive; the connection's map may keep the server's case
    public static List<String> getHeaderValues(Map<String, List<String>> headerFields, String name)
    {
        // Returns the first key that matches ignoring case, or null. The status-line entry has a
        // null key, which equalsIgnoreCase simply rejects.
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Returns true when the caller must send the request again on the new connection that this
     * method opened. authState[0] carries progress between rounds: null before any challenge, this
     * for Basic, or a parsed NtlmMessage for the NTLM response round.
     */
    public final boolean handleAuthChallenge(Object[] authState) throws IOException
    {
        // Only a 401 is handled, and only when at least one scheme is permitted; any other status
        // ends authentication and the response is delivered as is.
        if (this.connection.getResponseCode() == 401 && this.authFlags != 0) {   // http unauthorized
            boolean firstTry = false;

            // A scheme is chosen only once per instance; firstTry marks the round in which it was
            // chosen from the WWW-Authenticate header.
            if (this.authMethod == 0) {
                Map<String, List<String>> headerFields = this.connection.getHeaderFields();
                List<String> authHeaders = getHeaderValues(headerFields, "WWW-Authenticate");
                firstTry = true;
                if (authHeaders != null) {
                    for (String authHeader : authHeaders) {
                        // Only the scheme token before the first space is compared, and the
                        // comparison is case-sensitive.
                        int delimIndex = authHeader.indexOf(' ');
                        if (delimIndex >= 0) {
                            authHeader = authHeader.substring(0, delimIndex);
                        }
                        // The header order decides between schemes: the first listed scheme that
                        // the flags permit wins and is reported through NativeSetEffectiveAuth.
                        if (authHeader.equals("Negotiate") && (this.authFlags & 0x84) != 0) {
                            this.authMethod = this.authFlags & 0x84;
                            NativeSetEffectiveAuth(this.nativeHandle, this.authMethod);
                            break;
                        }
                        if (authHeader.equals("NTLM") && (this.authFlags & 0x48) != 0) {
                            this.authMethod = this.authFlags & 0x48;
                            NativeSetEffectiveAuth(this.nativeHandle, this.authMethod);
                            break;
                        }
                        if (authHeader.equals("Basic")
                                && (this.authFlags & 1) != 0) {
                            this.authMethod = 1;
                            NativeSetEffectiveAuth(this.nativeHandle, this.authMethod);
                            break;
                        }
                    }
                }
            }
            // A scheme chosen without a user name falls through to false, so the 401 itself is
            // returned.
            if (this.authMethod != 0) {
                if (this.userName != null && !this.userName.isEmpty()) {
                    if (this.authMethod == 1) {
                        // On the first Basic round the request is sent once more with credentials;
                        // a later 401 stores the marker again and returns false, so a rejected
                        // password ends the loop instead of repeating it.
                        if (firstTry && authState[0] == null) {
                            this.reconnect(this.connection.getURL().toString(), true);
                            authState[0] = this;
                            return true;
                        }
                        else {
                            authState[0] = this;
                        }
                    }
                    else {
                        // On the first NTLM or Negotiate round, a resend lets
                        // addAuthorizationHeader send the initial message while authState[0] is
                        // still null.
                        if (firstTry) {
                            this.reconnect(this.connection.getURL().toString(), true);
                            return true;
                        }
                        else {
                            // Later rounds expect the server's challenge token after the scheme
                            // name; entries without a space, such as a bare scheme name, are
                            // skipped.
                            Map<String, List<String>> headerFields = this.connection.getHeaderFields();
                            List<String> authHeaders = getHeaderValues(headerFields, "WWW-Authenticate");

                            if (authHeaders != null) {
                                for (String authHeader: authHeaders) {
                                    int delimIndex = authHeader.indexOf(' ');

                                    if (delimIndex == -1) {
                                        continue;
                                    }
                                    byte[] challengeData = Base64.decode(authHeader.substring(delimIndex+1),
                                            Base64.DEFAULT);
                                    NtlmMessage message = new NtlmMessage();
                                    NtlmFields fields = new NtlmFields();

                                    // Eleven slots let the target-info type numbers 1 to 10 be
                                    // used directly as indexes; slot 0 stays empty.
                                    fields.values = new Object[11];
                                    message.fields = fields;
                                    ByteArrayInputStream stream = new ByteArrayInputStream(challengeData);

                                    // The first twelve bytes must be the signature and message
                                    // type 2; anything else aborts the exchange with an
                                    // IOException.
                                    long signature = readLong(stream);
                                    int type = readInt(stream);

                                    // "NTLMSSP\0" signature, challenge message
                                    if (signature != 22609615381091406L || type != 2) {
                                        throw new IOException();
                                    }
                                    // The domain buffer header occupies bytes 12 to 19; the flags,
                                    // the 8-byte server challenge and 8 reserved bytes follow up
                                    // to byte 39.
                                    int domainLength = readShort(stream);
                                    readShort(stream); // maxDomainLength
                                    int domainOffset = readInt(stream);
                                    if (domainLength > 0) {
                                        new String(challengeData, domainOffset, domainLength,
                                                StandardCharsets.UTF_16LE);
                                    }
                                    int flags = readInt(stream);
                                    message.challenge = readLong(stream);
                                    readLong(stream); // reserved

                                    int targetOffset = 0;

                                    // When flag 0x00800000 is set, bytes 40 to 47 hold the
                                    // target-info buffer header; only its offset is used
                                    // afterwards.
                                    if ((flags & 0x00800000) != 0) {
                                        readShort(stream); // targetLength
                                        readShort(stream); // maxTargetLength
                                        targetOffset = readInt(stream);
                                    }
                                    // The optional 8-byte version field is skipped here, but
                                    // parsing does not read further from this stream after it.
                                    if ((flags & 0x02000000) != 0) {
                                        readLong(stream); // version
                                    }
                                    if ((flags & 0x00800000) != 0) {
                                        // The target info is read from its own offset to the end
                                        // of the message, as type, length and value records.
                                        stream = new ByteArrayInputStream(challengeData, targetOffset,
                                                challengeData.length - targetOffset);
                                        while (true) {
                                            // A record of type 0 ends the list; running out of
                                            // bytes before it makes readShort throw.
                                            int fieldType = readShort(stream);

                                            if (fieldType == 0) {
                                                break;
                                            }
                                            int fieldLength = readShort(stream);
                                            byte[] fieldData = new byte[fieldLength];

                                            stream.read(fieldData);

                                            Object[] values = fields.values;
                                            switch (fieldType) {
                                                case 1:
                                                case 2:
                                                case 3:
                                                case 4:
                                                case 5:
                                                case 9:
                                                    // Name records are decoded as UTF-16LE strings, the
                                                    // timestamp as a little-endian long, flags as an
                                                    // int, and the remaining kinds are kept as raw
                                                    // bytes.
                                                    values[fieldType] = new String(
                                                            fieldData, StandardCharsets.UTF_16LE);
                                                    break;
                                                case 7: // MsvAvTimestamp
                                                    ByteBuffer buffer = ByteBuffer.wrap(fieldData);
                                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                                    values[fieldType] = buffer.getLong();
                                                    break;
                                                case 6: // MsvAvFlags
                                                    buffer = ByteBuffer.wrap(fieldData);
                                                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                                                    values[fieldType] = buffer.getInt();
                                                    break;
                                                case 8: // MsvAvSingleHost
                                                case 10: // MsvAvChannelBindings
                                                    values[fieldType] = fieldData;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    // The parsed challenge is kept so that the next
                                    // addAuthorizationHeader call answers with buildNtlmResponse;
                                    // only the first header carrying a token is processed.
                                    authState[0] = message;
                                    this.reconnect(this.connection.getURL().toString(), true);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public static native void NativeCalcMD4(byte[] src, byte[] digest);

    /**
     * Builds the final NTLM message answering the parsed challenge; it requires userName and
     * password to be set, as addAuthorizationHeader ensures for userName.
     */
    public final byte[] buildNtlmResponse(NtlmMessage message) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException
    {
        // Eight random client bytes go into both the long response blob and the short response.
        SecureRandom random = new SecureRandom();
        byte[] nonce = new byte[8];

        random.nextBytes(nonce);

        String domain = message.fields.getString(2);
        String userName = this.userName;
        int index = userName.indexOf('\\');

        if (index != -1) {
            domain = userName.substring(0, index).toUpperCase();
            userName = userName.substring(index + 1);
        }
        else {
            index = userName.lastIndexOf('@');
            if (index != -1) {
                domain = userName.substring(index + 1).toUpperCase();
                userName = userName.substring(0, index);
            }
        }
        // The 16-byte result of NativeCalcMD4 over the UTF-16LE password keys the first HMAC-MD5.
        byte[] key = new byte[16];

        NativeCalcMD4(this.password.getBytes(StandardCharsets.UTF_16LE), key);

        Mac mac = Mac.getInstance("HmacMD5");
        SecretKeySpec spec = new SecretKeySpec(key, mac.getAlgorithm());

        mac.init(spec);

        // Only the user name is uppercased here; the domain is used as it arrived, either already
        // uppercased above or as supplied by the challenge.
        key = mac.doFinal((userName.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));

        spec = new SecretKeySpec(key, mac.getAlgorithm());
        mac.init(spec);

        // Converts the current time in milliseconds by adding a fixed millisecond offset and then
        // scaling by 10000, which gives 100-nanosecond units.
        long timeStamp = (System.currentTimeMillis() + 11644473600000L) * 10000;
        Object[] avValues = new Object[11];

        // Target info values taken over from the challenge
        avValues[3] = message.fields.getString(3);
        // Only the name records and the timestamp are copied from the challenge; slots 6, 8, 9 and
        // 10 stay null and are omitted from the blob.
        avValues[4] = message.fields.getString(4);
        avValues[1] = message.fields.getString(1);
        avValues[2] = message.fields.getString(2);
        avValues[5] = message.fields.getString(5);
        Object serverTimeStamp = message.fields.values[7];
        // An absent server timestamp becomes 0, so a timestamp record is always written.
        avValues[7] = serverTimeStamp == null ? 0L : ((Long)serverTimeStamp).longValue();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Records are emitted in ascending type order, each as a 2-byte type, a 2-byte length and
        // then the value.
        for (int j = 0; j < 11; j++) {
            if (avValues[j] != null) {
                writeShort(stream, j);
                switch (j) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 9:
                        byte[] valueBytes = ((String)avValues[j]).getBytes(StandardCharsets.UTF_16LE);
                        writeShort(stream, valueBytes.length);
                        stream.write(valueBytes);
                        break;
                    case 7:
                        writeShort(stream, 8);
                        writeInt(stream, (int)((Long)avValues[j] & 0xFFFFFFFFL));
                        writeInt(stream, (int)(((Long)avValues[j] >> 32) & 0xFFFFFFFFL));
                        break;
                    case 6:
                        writeShort(stream, 4);
                        writeInt(stream, (Integer)avValues[j]);
                        break;
                    case 8:
                    case 10:
                        writeShort(stream, ((byte[])avValues[j]).length);
                        stream.write((byte[])avValues[j]);
                        break;
                    default:
                }
            }
        }
        // Four zero bytes form the terminating record: type 0 with length 0.
        writeInt(stream, 0);
        stream.close();
        byte[] blob = stream.toByteArray();
        // The blob header is two Integers, the 8-byte timestamp, the nonce and a 4-byte zero,
        // followed by the records and a final 4-byte zero.
        byte[] allBlob = packData(0x00000101, 0, timeStamp, nonce, 0, blob, 0);

        // The HMAC over the server challenge followed by the blob gives a 16-byte proof, and the
        // proof prefixed to the blob forms the long response.
        byte[] result = mac.doFinal(packData(message.challenge, allBlob));

        result = packData(result, allBlob);
        mac.reset();
        // The short response is the HMAC of the challenge and nonce followed by the nonce, which
        // makes it 16 + 8 = 24 bytes.
        byte[] lmResult = mac.doFinal(packData(message.challenge, nonce));
        lmResult = packData(lmResult, nonce);

        byte[] bDomain = domain.getBytes(StandardCharsets.UTF_16LE);
        byte[] bUserName = userName.getBytes(StandardCharsets.UTF_16LE);
        // A fixed workstation name is sent for every request.
        byte[] bHostName = "WORKSTATION".getBytes(StandardCharsets.UTF_16LE);

        // The header takes 64 bytes: the 8-byte signature, the 4-byte type, five 8-byte buffer
        // descriptors, 8 zero bytes and 4 flag bytes. Payload offsets therefore start at 64; with
        // a 24-byte short response the long response begins at 88. The Short casts make the length
        // fields 2 bytes, while the offsets stay 4-byte Integers.
        return packData(22609615381091406L, 3,
                (short)lmResult.length, (short)lmResult.length, 64,
                (short)result.length, (short)result.length, 64 + lmResult.length,
                (short)bDomain.length, (short)bDomain.length, 64 + lmResult.length + result.length,
                (short)bUserName.length, (short)bUserName.length, 64 + lmResult.length + result.length + bDomain.length,
                (short)bHostName.length, (short)bHostName.length, 64 + lmResult.length + result.length
                        + bDomain.length + bUserName.length,
                0L, 0x00088205, lmResult, result,
                bDomain,
                bUserName,
                bHostName);
    }

    public final void openConnection(String url) throws IOException
    {
        // Redirects are turned off here so that followRedirect can count them and resend the body
        // itself.
        this.connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setDefaultUseCaches(false);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setDoInput(true);
    }
    
    public final void addAuthorizationHeader(Object[] authState)
    {
        // The header stays unsent when there is no user name or no chosen scheme, as before the
        // first 401.
        String authHeader = "";

        /*
         * Adding the authorization HTTP header if authorization info provided.
         */
        if (this.userName != null && !this.userName.isEmpty() && this.authMethod != 0) {
            // A null password is treated as empty for Basic, which encodes "user:password" with
            // the platform default charset.
            String password = this.password == null ? "" : this.password;

            if (this.authMethod == 1) {
                this.connection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                        (this.userName + ":" + password).getBytes(), Base64.NO_WRAP));
            }
            else if ((this.authMethod & 0xcc) != 0) {

                // Set Negotiate and NTLM headers
                if ((this.authMethod & 0x84) != 0) {
                    // Negotiate bits take precedence over NTLM bits; both token kinds are built by
                    // the same NTLM code below.
                    authHeader = "Negotiate";
                }
                else {
                    authHeader = "NTLM";
                }
                try {
                    byte[] message;

                    // With no challenge yet, a 32-byte initial message is sent: the signature,
                    // type 1, flags and two empty 8-byte buffer descriptors.
                    if (authState[0] == null) {
                        // Negotiate message
                        message = packData(22609615381091406L, 1,
                                0x00088207, 0L, 0L);
                    }
                    else {
                        message = this.buildNtlmResponse((NtlmMessage)authState[0]);
                    }
                    // The Base64 token follows the scheme name after one space, which is the form
                    // handleAuthChallenge parses on the way back.
                    authHeader = authHeader + " " + Base64.encodeToString(message, Base64.NO_WRAP);
                    this.connection.addRequestProperty("Authorization", authHeader);
                }
                catch (Exception ex) {
                    // A failure while building the token only logs it; the request then goes out
                    // without an Authorization header.
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Only HTTPS connections are configured; for plain HTTP this returns null and sendRequest
     * skips the native-handle bookkeeping.
     */
    public final SslCacheEntry configureSsl(byte[] certData, String certAlias, boolean internalStore,
            boolean bNoDefaultCerts, byte[][] arServerCerts, byte[][] arJavaCerts)
            throws NoSuchAlgorithmException, KeyManagementException
    {
        SslCacheEntry sslEntry = null;

        if (this.connection instanceof HttpsURLConnection) {
            String cacheKey;

            // The cache key digests every setting that changes the socket factory, so identical
            // settings on different requests reuse one SSLContext.
            MessageDigest md5Builder = MessageDigest.getInstance("MD5");

            if (certData != null) {
                md5Builder.update(certData);
            }
            if (certAlias != null) {
                md5Builder.update(certAlias.getBytes(StandardCharsets.UTF_8));
            }
            // The two flags are hashed as single bytes so that, for example, true/false and
            // false/true produce different keys.
            md5Builder.update((byte)(internalStore ? 1 : 0));
            md5Builder.update((byte)(bNoDefaultCerts ? 1 : 0));

            if (arServerCerts != null) {
                for (byte[] cert : arServerCerts) {
                    if (cert != null) {
                        md5Builder.update(cert);
                    }
                }
            }
            cacheKey = Base64.encodeToString(md5Builder.digest(), Base64.NO_WRAP);

            sslEntry = HTTPConnectionImpl.sslCache.get(cacheKey);
            if (sslEntry == null) {
                sslEntry = new SslCacheEntry();
                // Supplying explicit server certificates forces default certificates off for the
                // new trust manager; the key was already computed from the caller's flag.
                if (arServerCerts != null) {
                    bNoDefaultCerts = true;
                }
                SSLContext context = SSLContext.getInstance("TLS");
                // The key manager receives the new entry, and the trust manager receives the entry
                // it exposes, so both can work with the same cached state.
                ClientKeyManager keyManager = new ClientKeyManager(certData, certAlias, internalStore, sslEntry);
                ServerTrustManager trustManager = new ServerTrustManager(arJavaCerts, arServerCerts,
                        bNoDefaultCerts, keyManager.cacheEntry);

                // A null SecureRandom makes SSLContext use its default source.
                context.init(new KeyManager[] {keyManager}, new TrustManager[] {trustManager}, null);
                sslEntry.socketFactory = context.getSocketFactory();
                HTTPConnectionImpl.sslCache.put(cacheKey, sslEntry);
            }
            // Refreshing the timestamp before the sweep keeps the current entry, since its age
            // compared with itself is zero.
            sslEntry.lastUsed = System.currentTimeMillis();
            Iterator<Map.Entry<String, SslCacheEntry>> iter = HTTPConnectionImpl.sslCache.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<String, SslCacheEntry> entry = iter.next();
                long maxLifetime = 1800000L; // в миллисекундах, полчаса

                // Entries last used more than 30 minutes before this entry are dropped. For
                // example, an entry stamped at 10:00 is removed by a call at 10:31, but not by one
                // at 10:29.
                if (sslEntry.lastUsed - entry.getValue().lastUsed > maxLifetime) {
                    iter.remove();
                }
            }
            HttpsURLConnection sslConnection = (HttpsURLConnection)this.connection;

            // A verifier is installed only when the cache entry carries one; otherwise the
            // connection keeps its default.
            if (sslEntry.hostnameVerifier != null) {
                sslConnection.setHostnameVerifier(sslEntry.hostnameVerifier);
            }
            sslConnection.setSSLSocketFactory(sslEntry.socketFactory);
        }
        return sslEntry;
    }

    public final void applyConnectionSettings() throws ProtocolException
    {
        // Must run on each new connection before it connects, because HttpURLConnection rejects
        // these settings once the request has been sent.
        this.connection.setRequestMethod(this.method);
        this.connection.setConnectTimeout(this.timeout > 0 ? this.timeout : 1000000);
        this.connection.setReadTimeout(this.timeout > 0 ? this.timeout : 1000000);
        if (!this.requestHeaders.isEmpty()) {
            // Reads the flat list two entries at a time as name and value; addRequestProperty
            // keeps repeated names as separate values.
            for (int i = 0; i < this.requestHeaders.size(); i += 2) {
                this.connection.addRequestProperty(this.requestHeaders.get(i),
                        this.requestHeaders.get(i + 1));
            }
        }
    }

    public final void readResponseBody(int respCode) throws IOException
    {
        // The Connection header is read before the body so that the ProtocolException handler
        // below can consult it.
        String connectionHeader = this.connection.getHeaderField("Connection");

        InputStream stream = null;

        try {
            try {
                stream = this.connection.getInputStream();
            }
            catch (IOException e) {
                // Error responses deliver their body on the error stream, while a failing 2xx
                // stream is a real error and is rethrown.
                if (respCode < 200 || respCode >= 300) {
                    stream = this.connection.getErrorStream();
                }
                else {
                    throw e;
                }
            }

            if (stream != null) {
                // Data is passed to native code while it accepts it
                boolean bHasData = true;

                try {
                    synchronized (HTTPConnectionImpl.lock) {
                        for (;;) {
                            // Reading continues to the end even after native code stops accepting
                            // data, so the response is always consumed completely.
                            int readSize = stream.read(HTTPConnectionImpl.buffer, 0, HTTPConnectionImpl.buffer.length);

                            if (readSize == -1) {
                                break;
                            }
                            if (bHasData) {
                                // Once NativeWriteResult returns false, later chunks are discarded
                                // rather than passed on.
                                bHasData = NativeWriteResult(this.nativeHandle, HTTPConnectionImpl.buffer, readSize);
                            }
                        }
                    }
                }
                catch (ProtocolException pe) {

                    /*
                     * For responses with 'Connection: close' the ProtocolException is reported
                     * to native code as a one-byte marker.
                     */
                    if ("close".equals(connectionHeader)) {
                        if (bHasData) {
                            // Only sent while native code still accepts data; a ProtocolException
                            // on a response without "close" (compared case-sensitively) propagates
                            // to handleException.
                            HTTPConnectionImpl.buffer[0] = 2; // ProtocolException
                            NativeWriteResult(this.nativeHandle, HTTPConnectionImpl.buffer, 1);
                        }
                    }
                    else {
                        throw pe;
                    }
                }
            }
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ioe) {

                    // Do nothing
                }
            }
        }
    }

    public final void forwardResponseHeaders()
    {
        Map<String, List<String>> headers = this.connection.getHeaderFields();

        if (!headers.isEmpty()) {
            for (String key : headers.keySet()) {
                List<String> values = headers.get(key);
                // Each value of a repeated header is forwarded as its own "Name: value" line.
                if (key != null && values != null) { // the null key holds the status line
                    for (String value : values) {
                        String header = key + ": " + value;
                        NativeAddResponseHeader(this.nativeHandle, header);
                    }
                }
            }
        }
    }

    public final void writeRequestBody() throws IOException
    {
        // getDoOutput is checked because setBody and reconnect enable output only when a body
        // exists.
        if (this.bodyStream != null && this.connection.getDoOutput()) {

            try (OutputStream stream = this.connection.getOutputStream()) {

                synchronized (HTTPConnectionImpl.lock) {
                    int readSize;

                    // The copy runs under the shared lock because it uses the static buffer;
                    // closing the stream afterwards completes the request body.
                    while ((readSize = this.bodyStream.read(HTTPConnectionImpl.buffer)) != -1) {
                        stream.write(HTTPConnectionImpl.buffer, 0, readSize);
                    }
                    stream.flush();
                }
            }
        }
    }

    public static native void NativeError(long nativeHandle, String reason, int errorCode);
    
    public static native void NativeResultStatus(long nativeHandle, int resultCode);
        
    public static native void NativeSetEffectiveAuth(long nativeHandle, int effectiveAuthMethod);

    public static native void NativeAddResponseHeader(long nativeHandle, String headerName);
        
    public static native boolean NativeWriteResult(long nativeHandle, byte[] buffer, int length);

    /**
     * Single use: whatever happens, the connection is disconnected and set to null at the end, so
     * a second call does nothing.
     */
    public void sendRequest(byte[] certData, String certAlias, boolean internalStore, boolean bNoDefaultCerts,
            byte[][] arServerCerts, byte[][] arJavaCerts)
    {
        if (this.connection != null) {
            SslCacheEntry sslEntry = null;

            // Sending a request
            
            try {
                // The outer loop starts over for each redirect with fresh authentication state;
                // the inner loop covers retries and authentication rounds at one URL.
                requestLoop:
                for (;;) {
                    Object[] authState = new Object[1];

                    for (int retries = 0;;) {
                        // Each pass runs on a connection just opened by reconnect or by the
                        // constructor, so headers, authentication, TLS and body must all be
                        // applied again, in this order, before getResponseCode sends the request.
                        this.applyConnectionSettings();
                        this.addAuthorizationHeader(authState);
                        sslEntry = this.configureSsl(certData, certAlias, internalStore, bNoDefaultCerts, arServerCerts,
                                arJavaCerts);

                        // The shared cache entry refers to this request's native handle only while
                        // the request runs; the finally block clears it.
                        if (sslEntry != null) {
                            sslEntry.nativeHandle = this.nativeHandle;
                        }
                        this.writeRequestBody();

                        try {
                            // Sends the request and waits for the status line; failures are sorted
                            // below.
                            this.connection.getResponseCode();
                        }
                        catch (ConnectException e) {
                            throw e;
                        }
                        catch (SocketTimeoutException e) {
                            throw e;
                        }
                        catch (IOException e) {
                            // Other IOExceptions are retried on a fresh connection up to three
                            // times, so four attempts in total; connection refusals and timeouts
                            // fail at once.
                            if (retries == 3) {
                                throw e;
                            }
                            else {
                                // Retry on a new connection
                                //
                                retries++;
                                this.reconnect(this.connection.getURL().toString(), false);
                                continue;
                            }
                        }
                        // An authentication round loops without resetting authState, so progress
                        // carries into the next attempt.
                        if (this.handleAuthChallenge(authState)) {
                            // Repeat the request with authorization data
                            continue;
                        }
                        else if (this.followRedirect()) {
                            // Start over with the new location
                            continue requestLoop;
                        }
                        else {

                            // Processing connection result
                            //
                            // Get the return code
                            //
                            int responseCode = this.connection.getResponseCode();
                            // The status is reported before the headers and the body, which is the
                            // order native code receives them in.
                            NativeResultStatus(this.nativeHandle, responseCode);

                            // Get the headers
                            //
                            this.forwardResponseHeaders();

                            this.readResponseBody(responseCode);
                            // Body is fully processed
                            break requestLoop;
                        }
                    } // End of the attempts at this location (retries and auth rounds)
                }
            }
            catch (Exception e) {
                // Every failure, including exhausted retries and NTLM parse errors, ends up as a
                // single NativeError call.
                this.handleException(e);
            }
            finally {
                if (sslEntry != null) {
                    // Clears the handle so that the cached entry, which later requests may share,
                    // no longer points at this request.
                    sslEntry.nativeHandle = 0;
                }
                if (this.connection != null) {
                    this.connection.disconnect();
                    this.connection = null;
                }
            }
        }
    }

    public void setAuth(int authFlags, int authMethod, String userName, String password)
    {
        this.authFlags = authFlags;
        this.authMethod = authMethod;
        this.userName = userName;
        this.password = password;
    }

    public void setBody(byte[] body)
    {
        if (this.connection != null && body != null) {
            this.bodyStream = new ByteArrayInputStream(body);
            this.connection.setDoOutput(true);
            long length = body.length;
            // Bodies of at least 1024 bytes stream with a fixed length; smaller ones are buffered
            // by the connection, which computes the length itself.
            if (length >= 1024L) {
                this.connection.setFixedLengthStreamingMode(length);
            }
        }
    }

    public void setBodyFromFile(NativeFileInputStream stream, long length)
    {
        if (this.connection != null) {
            this.bodyStream = stream;
            this.connection.setDoOutput(true);
            // The caller-supplied length sets the fixed streaming size, so it must match the bytes
            // the stream actually yields.
            if (length >= 1024L) {
                this.connection.setFixedLengthStreamingMode(length);
            }
        }
    }

    public void setRedirectsNum(int redirects)
    {
        this.redirects = redirects;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

}
