package com.eltatec.utils;

import java.util.Base64;

/**
 * Standard Base64 with padding.
 */
public class Base64Converter {

    public static String toBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Text that is not Base64 gives an empty array rather than an exception, so callers can fall
     * back to the raw text.
     */
    public static byte[] fromBase64(String data) {
        try {
            return Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
