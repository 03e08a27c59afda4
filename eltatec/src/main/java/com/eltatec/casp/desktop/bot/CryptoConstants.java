package com.eltatec.casp.desktop.bot;

import java.io.IOException;

import sun.security.x509.X500Name;

public class CryptoConstants {
    /**
     * Encryption key algorithm type.
     */
    public static final String ENC_KEY_TYPE = "RSA";

    /**
     * Encryption key certificate signing algorithm.
     */
    public static final String ENCR_KEY_CERT_SIG = "SHA256WithRSA";

    /**
     * Encryption key reference.
     * Will be used when querying the key store for the key.
     * Allows retrieving the key for signing or decryption operations.
     */
    public static final String ENC_KEY_ALIAS = "key.enc";

    /**
     * Encryption key bit size.
     */
    public static final int ENC_KEY_SIZE = 2048;

    /**
     * Authentication key algorithm type.
     */
    public static final String AUTH_KEY_TYPE = "EC";

    /**
     * Authentication key certificate signing algorithm.
     */
    public static final String AUTH_KEY_CERT_SIG = "SHA256WithECDSA";

    /**
     * Authentication key reference.
     * Will be used when querying the key store for the key.
     * Allows retrieving the key for signing or decryption operations.
     */
    public static final String AUTH_KEY_ALIAS = "key.auth";

    /**
     * Authentication key bit size.
     */
    public static final int AUTH_KEY_SIZE = 256;

    /**
     * Number of seconds in five years.
     * used to define the validity of generated keys.
     */
    public static final long FIVE_YEARS_IN_SECONDS = 160000000;

    /**
     * The Keystore type used to wrap our keys.
     */
    public static final String KEY_STORE_TYPE = "PKCS12";

    /**
     * Suffix appended to the participant id for the encryption key in the old KeyStore
     */
    public final static String OLD_ENC_KEY_SUFFIX = "encryptionkey";

    /**
     * Suffix appended to the participant id for the authentication key in the old KeyStore
     */
    public final static String OLD_AUTH_KEY_SUFFIX = "authkey";

    /**
     * Creates an X500 name to use when generating application keys.
     * @return X500Name
     * @throws IOException
     */
    public static X500Name getX500Name() throws IOException {
        return new X500Name("CN=Unbound");
    }

}
