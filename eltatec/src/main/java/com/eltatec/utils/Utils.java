package com.eltatec.utils;

import com.eltatec.utils.errors.JsonParsingExecption;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON, hex, hash and signature helpers shared by the SDKs and the transaction handlers. Hex is
 * written in lower case and read in either case.
 */
public class Utils {

    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static String toJson(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new JsonParsingExecption(e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new JsonParsingExecption(e);
        }
    }

    public static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new JsonParsingExecption(e);
        }
    }

    public static byte[] concat(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            out.write(array, 0, array.length);
        }
        return out.toByteArray();
    }

    /**
     * Throws IllegalArgumentException for an odd length or a character that is not hex.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string");
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static byte[] sha256(byte[] data) {
        return digest("SHA-256", data);
    }

    /**
     * The first 32 bytes of SHA-512.
     */
    public static byte[] sha512Half(byte[] data) {
        return Arrays.copyOf(digest("SHA-512", data), 32);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares in time that depends on the lengths only, not on where the arrays differ.
     */
    public static boolean timeAttackSafeIsEqual(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }

    public static <T> Predicate<T> not(Predicate<T> predicate) {
        return predicate.negate();
    }

    public static Logger getTraceLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    public static byte[] fromUrlSafeBase64(String data) {
        return Base64.getUrlDecoder().decode(data);
    }

    /**
     * The decoded payload of a compact JWS, as a JSON tree.
     * @throws ParseException when the JWS does not have three parts or the payload is not JSON
     */
    public static JsonNode getJwsPayload(String jws) throws ParseException {
        String[] parts = jws.split("\\.");
        if (parts.length != 3) {
            throw new ParseException("a compact JWS has three parts", 0);
        }
        try {
            return mapper.readTree(new String(fromUrlSafeBase64(parts[1]), StandardCharsets.UTF_8));
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new ParseException("malformed JWS payload: " + e.getMessage(), parts[0].length() + 1);
        }
    }

    /**
     * Checks the ES256 signature (raw r||s) of a compact JWS with the hex X.509 public key.
     */
    public static boolean verifyJws(String jws, String publicKeyHex) throws Exception {
        String[] parts = jws.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        byte[] signingInput = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8);
        return verifyEcdsaSignature(signingInput, ByteArrayUtils.ecdsaSigBnToDer(fromUrlSafeBase64(parts[2])), hexToBytes(publicKeyHex));
    }

    /**
     * SHA256withECDSA check of a DER signature with an X.509 encoded EC public key.
     */
    public static boolean verifyEcdsaSignature(byte[] data, byte[] derSignature, byte[] publicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        try {
            return verifier.verify(derSignature);
        } catch (java.security.SignatureException e) {
            return false;
        }
    }
}
