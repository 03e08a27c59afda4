package com.eltatec.utils;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/**
 * RIPEMD-160, which the JDK does not provide, from BouncyCastle's digest.
 */
public class Ripemd160 {

    public static byte[] getHash(byte[] input) {
        RIPEMD160Digest digest = new RIPEMD160Digest();
        digest.update(input, 0, input.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }
}
