/*
 * Unit tests for the Utils helpers and their neighbours: Keccak and SHA3 digests against fixed
 * expected values and the JDK, hex and Base64 conversion rules, JSON parsing failures, DER
 * encoding of raw ECDSA signatures, compact JWS verification, and AES-GCM decryption with a
 * detached tag. Each test builds its own input, so the tests share no state and need no order.
 */
package com.eltatec.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.eltatec.casp.desktop.signer.crypto.CryptoUtils;
import com.eltatec.casp.desktop.signer.errors.CryptoException;
import com.eltatec.utils.errors.JsonParsingExecption;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.ParseException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.core.type.TypeReference;
import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void keccakAndSha3DifferOnlyInPadding() {
        byte[] empty = new byte[0];
        assertEquals("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470",
                Utils.bytesToHex(Sha3.calculate(empty, Sha3.KECCAK_PADDING)));
        assertEquals("a7ffc6f8bf1ed76651c14756a061d662f580ff4de43b49fa82d80a4b80f8434a",
                Utils.bytesToHex(Sha3.sha3_256(empty, Sha3.NIST_PADDING)));
        // 135 bytes put the padding byte and the final bit into the same byte of the block
        byte[] block = new byte[135];
        // Compares with the JDK's own SHA3-256, so the expected value is computed rather than
        // fixed.
        assertArrayEquals(Utils.hexToBytes(sha3OfJdk(block)), Sha3.sha3_256(block, Sha3.NIST_PADDING));
    }

    /**
     * Wraps the checked exceptions of MessageDigest.getInstance so the helper can be called inside
     * an assertion expression.
     */
    private static String sha3OfJdk(byte[] data) {
        try {
            return Utils.bytesToHex(java.security.MessageDigest.getInstance("SHA3-256").digest(data));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void hexAndHashRules() {
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, Utils.hexToBytes("0AfF"));
        assertEquals("0aff", Utils.bytesToHex(new byte[] {0x0a, (byte) 0xff}));
        // An odd number of digits cannot form whole bytes, so it is rejected rather than padded.
        assertThrows(IllegalArgumentException.class, () -> Utils.hexToBytes("abc"));
        assertThrows(IllegalArgumentException.class, () -> Utils.hexToBytes("zz"));
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a",
                Utils.bytesToHex(Utils.sha512Half("abc".getBytes(StandardCharsets.US_ASCII))));
        // Invalid Base64 yields an empty array instead of an exception, so callers must check the
        // length.
        assertEquals(0, Base64Converter.fromBase64("not base64!").length);
    }

    @Test
    void jsonFailuresBecomeJsonParsingException() {
        assertEquals(List.of("a", "b"), Utils.fromJson("[\"a\",\"b\"]", new TypeReference<List<String>>() {}));
        // Map.of equals any map with the same entries, so the parsed map matches when the number
        // is read as an Integer.
        assertEquals(Map.of("k", 1), Utils.fromJson("{\"k\":1}", Map.class));
        assertThrows(JsonParsingExecption.class, () -> Utils.fromJson("{", Map.class));
    }

    @Test
    void derEncodingOfRawSignatures() {
        // 64 bytes are r (bytes 0-31) and s (bytes 32-63); r starts with 0x80 and s with 0x01.
        byte[] highBits = new byte[64];
        highBits[0] = (byte) 0x80;
        highBits[32] = 0x01;
        byte[] der = ByteArrayUtils.ecdsaSigBnToDer(highBits);
        assertEquals(0x30, der[0]);
        assertEquals(der.length - 2, der[1]);
        // r's top bit would make a DER INTEGER negative, so a zero byte is prepended: 2+33 for r
        // plus 2+32 for s gives 69 content bytes, written in short form as der[1].
        assertEquals(33, der[3], "a set top bit keeps a leading zero");
        assertEquals(0, der[4]);

        // 132 bytes give two 66-byte values, both with the top bit set, so each becomes 67 bytes.
        byte[] wide = new byte[132];
        wide[0] = (byte) 0x80;
        wide[66] = (byte) 0x80;
        byte[] longForm = ByteArrayUtils.ecdsaSigBnToDer(wide);
        // Content is 2+67+2+67 = 138, over 127, so the length takes long form: 0x81 followed by
        // one length byte; & 0xff is needed because 138 is negative as a Java byte.
        assertEquals((byte) 0x81, longForm[1]);
        assertEquals(longForm.length - 3, longForm[2] & 0xff);
        // 255 needs one byte, so integerToBytes left-pads it with a zero to the requested width of
        // 2.
        assertArrayEquals(new byte[] {0x00, (byte) 0xff}, ByteArrayUtils.integerToBytes(BigInteger.valueOf(255), 2));
    }

    @Test
    void jwsVerifiesOnlyWithItsKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair signer = generator.generateKeyPair();
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String input = url.encodeToString("{\"alg\":\"ES256\"}".getBytes()) + "." + url.encodeToString("{\"a\":1}".getBytes());
        // The P1363 format gives raw r||s, which is how a compact ES256 JWS carries its signature.
        Signature ecdsa = Signature.getInstance("SHA256withECDSAinP1363Format");
        ecdsa.initSign(signer.getPrivate());
        ecdsa.update(input.getBytes(StandardCharsets.UTF_8));
        String jws = input + "." + url.encodeToString(ecdsa.sign());
        String key = Utils.bytesToHex(signer.getPublic().getEncoded());

        assertEquals("{\"a\":1}", Utils.getJwsPayload(jws).toString());
        assertTrue(Utils.verifyJws(jws, key));
        assertFalse(Utils.verifyJws(jws, Utils.bytesToHex(generator.generateKeyPair().getPublic().getEncoded())));
        // Swaps in another payload but keeps the old signature segment, so verification must fail.
        assertFalse(Utils.verifyJws(input + "." + url.encodeToString("{\"a\":2}".getBytes()) + jws.substring(jws.lastIndexOf('.')), key));
        // A compact JWS needs three dot-separated segments; two cannot be parsed.
        assertThrows(ParseException.class, () -> Utils.getJwsPayload("only.two"));
    }

    @Test
    void aesGcmWithSeparateTag() throws Exception {
        byte[] key = new byte[32];
        byte[] iv = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal("party".getBytes());
        // The JCE appends the 128-bit tag to the ciphertext; it is split off because decryptAes
        // takes it as its own argument.
        byte[] body = java.util.Arrays.copyOf(sealed, sealed.length - 16);
        byte[] tag = java.util.Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length);
        assertArrayEquals("party".getBytes(), CryptoUtils.decryptAes(key, iv, tag, body));
        // Flipping one bit of the tag makes GCM authentication fail, which decryptAes reports as
        // CryptoException.
        tag[0] ^= 1;
        assertThrows(CryptoException.class, () -> CryptoUtils.decryptAes(key, iv, tag, body));
    }
}
