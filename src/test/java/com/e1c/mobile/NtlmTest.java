/*
 * Plays the server side of an NTLM handshake over HTTP. A type 1 message gets a 401 carrying a
 * type 2 challenge with a random 8-byte server challenge and target info. A type 3 message gets
 * 200 only if its NTLMv2 response verifies. Verification recomputes the NT hash of PASSWORD,
 * derives the response key from the upper-cased user and the domain, checks the HMAC proof over
 * the challenge and the client blob, and checks the blob's timestamp. A request without a usable
 * message gets a 401 that offers both NTLM and Negotiate.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import engine.NativeEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.junit.Before;
import org.junit.Test;

// A server that plays NTLM: it checks the NTLMv2 response against the known password
public class NtlmTest extends ServerTestBase
{
    private static final String PASSWORD = "Pa55word";
    /**
     * Filled anew for each test. The same bytes go into the challenge message and into the proof
     * check, so the two always agree.
     */
    private final byte[] challenge = new byte[8];
    private String base;

    @Before
    public void startServer() throws Exception
    {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()); // Robolectric's clock starts near 0
        new SecureRandom().nextBytes(challenge);
        base = start("/", (exchange, request) -> {
            String auth = request.headers.getFirst("Authorization");
            // The client's scheme, NTLM or Negotiate, is echoed in the challenge, which lets both
            // schemes share one handler.
            String scheme = auth == null ? "NTLM" : auth.substring(0, auth.indexOf(' '));
            byte[] message = auth == null ? null : Base64.getDecoder().decode(auth.substring(scheme.length() + 1));
            // Byte 8 is the message type, which follows the 8-byte NTLMSSP signature.
            if (message != null && message[8] == 1) {
                respond(exchange, 401, "", "WWW-Authenticate", scheme + " "
                        + Base64.getEncoder().encodeToString(challengeMessage()));
            }
            else if (message != null && message[8] == 3 && accepted(message)) {
                respond(exchange, 200, "signed in");
            }
            else {
                // Two WWW-Authenticate headers, so the client may pick either scheme.
                respond(exchange, 401, "", "WWW-Authenticate", "NTLM", "WWW-Authenticate", "Negotiate");
            }
        });
    }

    private static byte[] utf16(String text)
    {
        return text.getBytes(StandardCharsets.UTF_16LE);
    }

    private byte[] challengeMessage()
    {
        byte[] targetName = utf16("SERVERDOM");
        // 100 bytes is enough: the pairs take 4+18, 4+12 and 4+8 bytes, plus a 4-byte end marker,
        // for 54 in all.
        ByteBuffer info = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        // AV pair ids 2 and 1 carry the domain and computer names; id 7 carries the timestamp.
        info.putShort((short)2).putShort((short)targetName.length).put(targetName);
        info.putShort((short)1).putShort((short)utf16("SERVER").length).put(utf16("SERVER"));
        info.putShort((short)7).putShort((short)8).putLong(now());
        // Id 0 with length 0 ends the list, and one zero int writes both shorts.
        info.putInt(0);
        int infoLength = info.position();
        // A 56-byte fixed header, the target name at offset 56, and the target info right after
        // it: with the 54-byte info that makes 56+18+54 = 128 bytes.
        ByteBuffer message = ByteBuffer.allocate(56 + targetName.length + infoLength).order(ByteOrder.LITTLE_ENDIAN);
        // Fixed layout: name fields at 12, flags at 20, challenge at 24, reserved at 32, target
        // info fields at 40, version at 48, payload at 56.
        message.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
        message.putShort((short)targetName.length).putShort((short)targetName.length).putInt(56);
        message.putInt(0x00800000 | 0x02000000 | 0x00008000 | 0x00000200 | 0x00000001);
        message.put(challenge).putLong(0);
        message.putShort((short)infoLength).putShort((short)infoLength).putInt(56 + targetName.length);
        // The version field is left as zeros.
        message.putLong(0);
        message.put(targetName).put(info.array(), 0, infoLength);
        return message.array();
    }

    // Windows time: 100 ns ticks since 1601
    private static long now()
    {
        // The constant is the gap between the two epochs in milliseconds; multiplying by 10000
        // turns milliseconds into 100 ns ticks.
        return (Instant.now().toEpochMilli() + 11644473600000L) * 10000;
    }

    private static byte[] field(ByteBuffer message, int offset)
    {
        // Security buffer layout: a 2-byte length, a 2-byte maximum length, then a 4-byte offset
        // from the start of the message.
        int length = message.getShort(offset) & 0xFFFF;
        int start = message.getInt(offset + 4);
        return Arrays.copyOfRange(message.array(), start, start + length);
    }

    private boolean accepted(byte[] bytes)
    {
        try {
            ByteBuffer message = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // In the type 3 message the NT response fields sit at 20, the domain at 28 and the
            // user at 36.
            byte[] ntResponse = field(message, 20);
            String domain = new String(field(message, 28), StandardCharsets.UTF_16LE);
            String user = new String(field(message, 36), StandardCharsets.UTF_16LE);

            byte[] passwordHash = new byte[16];
            MD4Digest md4 = new MD4Digest();
            md4.update(utf16(PASSWORD), 0, utf16(PASSWORD).length);
            md4.doFinal(passwordHash, 0);
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(passwordHash, "HmacMD5"));
            // NTLMv2 response key: HMAC-MD5 keyed by the NT hash, taken over the upper-cased user
            // followed by the domain as sent.
            byte[] responseKey = mac.doFinal(utf16(user.toUpperCase() + domain));
            mac.init(new SecretKeySpec(responseKey, "HmacMD5"));
            mac.update(challenge);
            // The proof covers the server challenge and the client blob, which is everything after
            // the 16-byte proof at the start of the NT response.
            mac.update(ntResponse, 16, ntResponse.length - 16);
            byte[] proof = mac.doFinal();

            // The blob starts with 8 bytes of type and reserved fields, so its timestamp sits at
            // offset 24 of the NT response.
            long clientTime = ByteBuffer.wrap(ntResponse).order(ByteOrder.LITTLE_ENDIAN).getLong(24);

            // The user@domain test expects success, so the client must send that domain as DOMAIN.
            return user.equals("user") && domain.equals("DOMAIN")
                    && Math.abs(now() - clientTime) < 36_000_000_000L // within an hour
                    && MessageDigest.isEqual(proof, Arrays.copyOf(ntResponse, 16));
        }
        catch (Exception ex) {
            // Any malformed field, such as an offset outside the message, counts as a rejected
            // login instead of a server error.
            return false;
        }
    }

    private NativeEngine.Result sendAs(int authFlags, String user, String password)
    {
        HTTPConnectionImpl connection = create(base + "/private", "GET");
        connection.setAuth(authFlags, 0, user, password);
        return send(connection);
    }

    @Test
    public void ntlmResponseIsAcceptedByTheServer()
    {
        NativeEngine.Result result = sendAs(0x48, "DOMAIN\\user", PASSWORD);

        assertEquals(result.error, 200, result.status);
        assertEquals(0x48, result.effectiveAuth);
        assertEquals("signed in", text(result));
    }

    @Test
    public void negotiateWithUserAtDomainIsAccepted()
    {
        // With 0x84 the client names Negotiate, and the server echoes that scheme in its
        // challenge.
        NativeEngine.Result result = sendAs(0x84, "user@domain", PASSWORD);

        assertEquals(result.error, 200, result.status);
        assertEquals(0x84, result.effectiveAuth);
    }

    @Test
    public void wrongPasswordGivesTheUnauthorizedResponse()
    {
        // A failed proof falls to the last branch, and that 401 is what the caller gets.
        assertEquals(401, sendAs(0x48, "DOMAIN\\user", "wrong").status);
    }
}
