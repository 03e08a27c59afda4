/*
 * Converts between key and signature encodings: raw ECDSA r||s signatures to DER, X.509-encoded EC
 * public keys to SEC1 compressed or uncompressed points, and hex EdDSA keys to and from a fixed
 * DER prefix. integerToBytes gives each point coordinate a fixed 32-byte width, and the hex
 * overloads convert through Utils before and after the byte work. Checked exceptions are rethrown
 * as RuntimeException.
 */
package com.eltatec.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class ByteArrayUtils {

    /**
     * Hex prefix prepended and stripped by the EdDSA methods; startsWith compares
     * case-sensitively, so the same prefix in lowercase is not recognised.
     */
    public static final String DER_EDDSA_PUBLIC_PREFIX = "302A300506032B6570032100";

    /**
     * Returns x as an unsigned big-endian array of exactly length bytes: for 255 and length 1,
     * toByteArray gives 00 FF, the sign byte is dropped and FF is returned; for length 32, a
     * 31-byte value gets one leading zero.
     */
    public static byte[] integerToBytes(BigInteger x, int length) {
        byte[] a = x.toByteArray();
        if (a.length == length + 1 && a[0] == 0) {
            return Arrays.copyOfRange(a, 1, a.length);
        }
        // Values needing more than length bytes, beyond a single leading sign byte, are rejected.
        if (a.length > length) {
            throw new RuntimeException("Integer is too long");
        }
        if (a.length == length) {
            return a;
        }
        byte[] r = new byte[length];
        System.arraycopy(a, 0, r, length - a.length, a.length);
        return r;
    }

    /*
     * Convert an ECDSA public key to a Compressed format, both in Hex encoding
     */
    public static String toCompressedPublicKey(String publicKey) {

        return Utils.bytesToHex(toCompressedPublicKey(Utils.hexToBytes(publicKey)));
    }


    public static byte[] ecdsaSigBnToDer(byte[] signature) {    
        try {
            // The signature is split in half into r and s; signum 1 keeps both positive, so
            // toByteArray adds a leading 00 when the top bit is set, as a DER INTEGER requires.
            BigInteger r = new BigInteger(1,Arrays.copyOfRange(signature, 0, signature.length/2));
            BigInteger s = new BigInteger(1,Arrays.copyOfRange(signature, signature.length/2, signature.length));
            
            byte[] bytesR = r.toByteArray();
            ByteArrayOutputStream encodedRByteStream = new ByteArrayOutputStream(bytesR.length + 2);
            encodedRByteStream.write(2);//add the ASN.1 INTEGER tag
            encodedRByteStream.write(bytesR.length);
            encodedRByteStream.write(bytesR);
            byte[] encodedR = encodedRByteStream.toByteArray();
            
            byte[] bytesS = s.toByteArray();
            ByteArrayOutputStream encodedSByteStream = new ByteArrayOutputStream(bytesS.length + 2);
            encodedSByteStream.write(2);//add the ASN.1 INTEGER tag
            encodedSByteStream.write(bytesS.length);
            encodedSByteStream.write(bytesS);
            byte[] encodedS = encodedSByteStream.toByteArray();
            
            ByteArrayOutputStream derSig = new ByteArrayOutputStream(2 + encodedR.length + encodedS.length);
            derSig.write(0x30);
            // Example: a 64-byte input whose r has its top bit set gives INTEGERs of 35 and 34
            // bytes, 69 in total, written as one length byte; from 128 up, the 0x81 long-form
            // marker precedes the single length byte.
            if((encodedR.length + encodedS.length)>=128)
            {
                //need to handle the size unsigned byte
                derSig.write(0x81);    
            }
            derSig.write(encodedR.length + encodedS.length);
            derSig.write(encodedR);
            derSig.write(encodedS);
            return derSig.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /*
     * Convert an ECDSA public key to a Compressed format, both in Raw Bytes
     */
    public static byte[] toCompressedPublicKey(byte[] publicKey) {

        try {
            KeyFactory kf = KeyFactory.getInstance("EC");
            X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKey);
            ECPublicKey ecPubKey = (ECPublicKey) kf.generatePublic(spec);
            ECPoint point = ecPubKey.getW();
            byte prefix;
            // SEC1 compression keeps X and encodes the parity of Y in the prefix, 03 for odd and
            // 02 for even, giving 33 bytes.
            if (point.getAffineY().testBit(0)) {
                prefix = 0x03;
            }else{
                prefix = 0x02;
            }
            byte[] x = integerToBytes(point.getAffineX(), 32);
            byte[] compressedKey = new byte[x.length+1];
            compressedKey[0] = prefix;
            System.arraycopy(x, 0, compressedKey, 1, x.length);

            return compressedKey;

        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    /*
     * Convert an ECDSA public key to an Uncompressed format, Returns in Hex encoding
     */
    public static String toUncompressedPublicKey(String publicKey) {

        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(Utils.hexToBytes(publicKey));
            KeyFactory kf = KeyFactory.getInstance("EC");
            ECPublicKey ecPubKey = (ECPublicKey) kf.generatePublic(spec);
            ECPoint point = ecPubKey.getW();
            // The uncompressed point is 04 followed by X and Y at 32 bytes each, 65 bytes in all;
            // coordinates longer than 32 bytes make integerToBytes throw.
            byte[] prefix = { 0x4 };
            return Utils.bytesToHex(Utils.concat(prefix, integerToBytes(point.getAffineX(), 32),
                    integerToBytes(point.getAffineY(), 32)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The input is not checked, so any hex string is prefixed as given.
     */
    public static String eddsaPublicKeyToDer(String publicKey) {
       return DER_EDDSA_PUBLIC_PREFIX + publicKey;
    }

    public static String removeDerEncodingForEddsaKey(String publicKey) {
        if (publicKey.startsWith(DER_EDDSA_PUBLIC_PREFIX)) {
            return publicKey.substring(DER_EDDSA_PUBLIC_PREFIX.length());
        }
        throw new IllegalArgumentException(publicKey + "is not a valid DER encoded EdDSA public key");

    }

}
