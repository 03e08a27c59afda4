/*
 * Performs key generation, signing and decryption against a PKCS#11 key store reached through a
 * named security provider. The constructor opens the store once. Every later call reads or writes
 * one of the two fixed aliases from CryptoConstants: an RSA pair used for decryption and an EC
 * pair used for signing. The callback operations hand the listener a CaspStatus plus either data
 * or null. deleteKeys returns its status directly. No store() call is made, unlike the file-backed
 * KeyStoreStorage.
 */
package com.eltatec.casp.desktop.bot;

import com.eltatec.casp.desktop.signer.AuthenticationStrength;
import com.eltatec.casp.desktop.signer.CaspKeyManager;
import com.eltatec.casp.desktop.signer.CaspLog;
import com.eltatec.casp.desktop.signer.CaspStatus;
import com.eltatec.casp.desktop.signer.DataReadyListener;
import com.eltatec.casp.desktop.signer.KeyReadyListener;
import com.eltatec.casp.desktop.signer.errors.CryptoException;
import com.eltatec.utils.Base64Converter;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import sun.security.tools.keytool.CertAndKeyGen;

public class HsmKeyManager implements CaspKeyManager {
    public static final String PKCS_11 = "PKCS11";

    private static final String TAG = HsmKeyManager.class.getSimpleName();
    private final KeyStore keyStore;
    /**
     * Provider name used to open the store and again to create the Signature and the first-choice
     * Cipher, so those operations run inside that provider.
     */
    private final String providerName;
    /**
     * One password serves as the store PIN when usePassword is set, and as the protection for
     * every key entry written or read.
     */
    private final String password;

    /**
     * Any failure, such as an unknown provider name or a rejected PIN, is wrapped in
     * CryptoException. The logged provider names have no effect on which store is opened.
     */
    public HsmKeyManager(String providerName, String password, boolean usePassword) throws CryptoException {
        try {
            this.providerName = providerName;
            this.password = password;
            Provider[] providers = Security.getProviders();
            CaspLog.i(TAG, "available providers:");
            for (int i = 0; i < providers.length; i++) {
                CaspLog.i(TAG, providers[i].getName());
            }

            keyStore = KeyStore.getInstance(PKCS_11, providerName);
            if (usePassword) {
                CaspLog.d(TAG, "loading keystore with password");
                // A PKCS#11 store has no backing stream, hence the null input; the password is
                // passed as the token login.
                keyStore.load(null, password.toCharArray());
            } else {
                CaspLog.d(TAG, "loading keystore without password");
                keyStore.load(null, null);
            }
        } catch (Exception e) {
            CaspLog.e(TAG, "failed to init HSM keystore ", e);
            throw new CryptoException(e);
        }
    }

    @Override
    public void generateEncryptionKey(KeyReadyListener keyReadyListener) {
        try {
            // CertAndKeyGen produces the pair and a self-signed certificate valid for
            // FIVE_YEARS_IN_SECONDS. setKeyEntry then writes them to the store, replacing any
            // entry already under the alias.
            CertAndKeyGen certGen = new CertAndKeyGen(CryptoConstants.ENC_KEY_TYPE, CryptoConstants.ENCR_KEY_CERT_SIG);
            certGen.generate(CryptoConstants.ENC_KEY_SIZE);
            X509Certificate cert = certGen.getSelfCertificate(CryptoConstants.getX500Name(), CryptoConstants.FIVE_YEARS_IN_SECONDS);
            keyStore.setKeyEntry(CryptoConstants.ENC_KEY_ALIAS, certGen.getPrivateKey(), password.toCharArray(), new X509Certificate[] {cert});
            // On success the listener receives the Base64 of the public key's X.509
            // SubjectPublicKeyInfo encoding. Any failure reports DY_EFAIL with a null key.
            keyReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_SUCCESS), Base64Converter.toBase64(certGen.getPublicKey().getEncoded()));
        } catch (Exception e) {
            CaspLog.e(TAG, "failed to create encryption key", e);
            keyReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_EFAIL), null);
        }
    }

    @Override
    public void generateAuthenticationKey(KeyReadyListener keyReadyListener) {
        try {
            // Same flow as the encryption key, but with a 256-bit EC pair signed with
            // SHA256WithECDSA and stored under AUTH_KEY_ALIAS.
            CertAndKeyGen certGen = new CertAndKeyGen(CryptoConstants.AUTH_KEY_TYPE, CryptoConstants.AUTH_KEY_CERT_SIG);
            certGen.generate(CryptoConstants.AUTH_KEY_SIZE);
            X509Certificate cert = certGen.getSelfCertificate(CryptoConstants.getX500Name(), CryptoConstants.FIVE_YEARS_IN_SECONDS);
            keyStore.setKeyEntry(CryptoConstants.AUTH_KEY_ALIAS, certGen.getPrivateKey(), password.toCharArray(), new X509Certificate[] {cert});
            keyReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_SUCCESS), Base64Converter.toBase64(certGen.getPublicKey().getEncoded()));
        } catch (Exception e) {
            CaspLog.e(TAG, "failed to create authentication key", e);
            keyReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_EFAIL), null);
        }
    }

    @Override
    public void signWithAuthenticationKey(AuthenticationStrength authenticationStrength, byte[] data, String message, DataReadyListener dataReadyListener) {
        try {
            // getEntry yields null when the alias is absent, and that is turned into an exception
            // so every failure takes one path. An entry of another type fails the cast and lands
            // in the same catch.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(CryptoConstants.AUTH_KEY_ALIAS, getKeyStorePP());
            if (entry == null) {
                CaspLog.e(TAG, "auth key is missing");
                throw new CryptoException("authentication key missing");
            }

            // The provider hashes the raw data with SHA-256 and signs it with the EC private key
            // held in the store.
            Signature ecdsaSign = Signature.getInstance("SHA256withECDSA", providerName);
            ecdsaSign.initSign(entry.getPrivateKey());
            ecdsaSign.update(data);

            dataReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_SUCCESS), ecdsaSign.sign());
        }catch (Exception e){
            e.printStackTrace();
            // Every failure, whether a missing key, a provider error or a wrong entry type, is
            // reported as DY_EUSER_NOT_AUTHENTICATED with null data. The listener is called before
            // the error is logged.
            dataReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_EUSER_NOT_AUTHENTICATED), null);
            CaspLog.e(TAG, "failed to sign with auth key", e);
        }
    }

    @Override
    public void decryptWithEncryptionKey(byte[] cypherText, DataReadyListener dataReadyListener) {
        try {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(CryptoConstants.ENC_KEY_ALIAS, getKeyStorePP());
            if (entry == null) {
                CaspLog.e(TAG, "encryption key is missing");
                throw new CryptoException("encryption key missing");
            }

            byte[] clearText;
            try {
                // OAEP with SHA-256 is tried first inside the named provider. Any exception from
                // getInstance, init or doFinal triggers a second attempt with PKCS#1 v1.5 padding,
                // whose Cipher is looked up without naming a provider. If that also throws, the
                // outer catch reports DY_EUSER_NOT_AUTHENTICATED.
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPwithSHA-256andMGF1Padding", providerName);
                cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
                clearText = cipher.doFinal(cypherText);
            } catch (Exception e) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
                cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
                clearText = cipher.doFinal(cypherText);
            }
            dataReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_SUCCESS), clearText);
        } catch (Exception e) {
            dataReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_EUSER_NOT_AUTHENTICATED), null);
            CaspLog.e(TAG, "failed to sign with enc key", e);
        }
    }

    @Override
    public CaspStatus deleteKeys() {
        try {
            // The encryption entry is deleted first. If that throws, the authentication entry
            // remains, and the failure is returned as a status rather than thrown.
            keyStore.deleteEntry(CryptoConstants.ENC_KEY_ALIAS);
            keyStore.deleteEntry(CryptoConstants.AUTH_KEY_ALIAS);

            return CaspStatus.constructSucceed();
        } catch (Exception e) {
            return CaspStatus.constructFailed(e);
        }
    }

    private KeyStore.ProtectionParameter getKeyStorePP() {
        // A fresh PasswordProtection is built from the shared password on each call.
        return new KeyStore.PasswordProtection(password.toCharArray());
    }
}
