package com.eltatec.casp.desktop.signer;

/**
 * The generate, sign and decrypt calls return nothing and deliver their result through the
 * listener. Only deleteKeys() reports back directly, through its CaspStatus. It removes only the
 * encryption and authentication keys; stored data has to be cleared separately through
 * CaspStorage.
 */
public interface CaspKeyManager {

    /**
     * Generates the encryption key
     * @param keyReadyListener - The keyReadyListener is notified when the key is ready
     */
    void generateEncryptionKey(KeyReadyListener keyReadyListener);

    /**
     * Generates the authentication key
     * @param keyReadyListener - The keyReadyListener is notified when the key is ready
     */
    void generateAuthenticationKey(KeyReadyListener keyReadyListener);

    /**
     * Signs the input data with the authentication key.
     * @param authenticationStrength - The strength of the authentication we request in user presence test (WEAK, STRONG, NONE)
     * @param data - Raw data bytes to sign with authentication key
     * @param message - key message (description)
     * @param dataReadyListener - After asking for user presence, return the signature
     */
    void signWithAuthenticationKey(AuthenticationStrength authenticationStrength, byte[] data, String message, DataReadyListener dataReadyListener);

    /**
     * decrypt encrypted data with Encryption key
     * @param encryptedData - The encrypted data we want to decrypt
     * @param dataReadyListener - After asking for user presence, return the decrypted data
     */
    void decryptWithEncryptionKey(byte[] encryptedData, DataReadyListener dataReadyListener);


    /**
     * Delete the keys from the secure element (only encryption and authentication key). Storage is handled externally
     * @return return instance of CaspStatus
     */
    CaspStatus deleteKeys();
}
