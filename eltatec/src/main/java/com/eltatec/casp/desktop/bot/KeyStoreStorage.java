/*
 * Keeps the signer's two key pairs and its string data in a single PKCS#12 file named after the
 * participant, and fills both the storage and key manager roles from that one store. The
 * constructor either loads the existing file or starts an empty store and copies keys and data
 * across from the older JKS and JCEKS files. Each mutating call changes the in-memory KeyStore and
 * then rewrites the whole file with the same password, so a successful call leaves memory and file
 * in step. Data entries share the alias space with the keys, which is why listing skips the two
 * key aliases and clearing removes both kinds.
 */
package com.eltatec.casp.desktop.bot;

import com.eltatec.casp.desktop.signer.AuthenticationStrength;
import com.eltatec.casp.desktop.signer.CaspKeyManager;
import com.eltatec.casp.desktop.signer.CaspLog;
import com.eltatec.casp.desktop.signer.CaspStatus;
import com.eltatec.casp.desktop.signer.CaspStorage;
import com.eltatec.casp.desktop.signer.DataReadyListener;
import com.eltatec.casp.desktop.signer.KeyReadyListener;
import com.eltatec.casp.desktop.signer.errors.CryptoException;
import com.eltatec.casp.desktop.signer.errors.StorageException;
import com.eltatec.utils.Base64Converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

import sun.security.tools.keytool.CertAndKeyGen;

public class KeyStoreStorage implements CaspStorage, CaspKeyManager {
    private static final String TAG = KeyStoreStorage.class.getSimpleName();
    /**
     * Relative path, resolved against the process working directory.
     */
    private File keyStoreFile;
    private KeyStore keyStore;
    /**
     * One password protects the file and every entry in it, keys and data alike.
     */
    private String password;

    /**
     * Whether the .p12 file exists decides the path. If present, it is loaded and no migration
     * runs; if absent, migration is attempted. Any failure, including a wrong password or a
     * migration error, ends in StorageException.
     */
    public KeyStoreStorage(String participantId, String password) throws StorageException {
        try {
            this.password = password;

            keyStoreFile = new File(participantId + ".p12");
            keyStore = KeyStore.getInstance(CryptoConstants.KEY_STORE_TYPE);

            if(keyStoreFile.exists())  {
                try (FileInputStream in = new FileInputStream(keyStoreFile)) {
                    keyStore.load(in, password.toCharArray());
                }
            } else {
                // load(null) initialises an empty store, which is required before any entry can be
                // set.
                keyStore.load(null);
                migrateFrom1810(participantId, password);
            }
        } catch (Exception e) {
            CaspLog.e(TAG, "failed to init keystore ", e);
            throw new StorageException(e);
        }
    }

    /**
     * Copies the older layout into the new store and stops quietly at the first missing piece.
     * That piece may be keys.jks, either old key entry, the participant's .jks vault file, its
     * secret entry, an empty payload or an inactive record. Nothing is written unless both old
     * keys exist.
     */
    private void migrateFrom1810(String participantId, String password) throws Exception {
        CaspLog.d(TAG, "migrating from older type of storage");
        File keysFile = new File("keys.jks");
        if(!keysFile.exists()) {
            CaspLog.d(TAG, "old keys.jks does nto exist");
            return;
        }

        // The old key file and its entries are opened with a fixed password, while the copied
        // entries are protected with this instance's password.
        KeyStore oldKeysKeystore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keysFile)) {
            oldKeysKeystore.load(in, "123456".toCharArray());
        }

        // Old aliases are the participant id with a suffix appended; for example, participant p1
        // gives p1encryptionkey and p1authkey.
        KeyStore.PrivateKeyEntry oldEncKey = (KeyStore.PrivateKeyEntry)oldKeysKeystore.getEntry(participantId + CryptoConstants.OLD_ENC_KEY_SUFFIX, new KeyStore.PasswordProtection("123456".toCharArray()));
        KeyStore.PrivateKeyEntry oldAuthKey = (KeyStore.PrivateKeyEntry)oldKeysKeystore.getEntry(participantId + CryptoConstants.OLD_AUTH_KEY_SUFFIX, new KeyStore.PasswordProtection("123456".toCharArray()));

        if(oldEncKey == null || oldAuthKey == null) {
            CaspLog.d(TAG, "enc/auth do not exist");
            return;
        }

        keyStore.setKeyEntry(CryptoConstants.ENC_KEY_ALIAS, oldEncKey.getPrivateKey(), this.password.toCharArray(), oldEncKey.getCertificateChain());
        keyStore.setKeyEntry(CryptoConstants.AUTH_KEY_ALIAS, oldAuthKey.getPrivateKey(), this.password.toCharArray(), oldAuthKey.getCertificateChain());

        // The keys are saved before the vault data is read. If a later step throws, the .p12 file
        // already exists, so the next start loads it and the migration is not retried.
        saveKeystoreToDisk();

        CaspLog.d(TAG, "successfully move auth and enc keys to new KS");

        File vaultsFile = new File(participantId+".jks");

        if(!vaultsFile.exists()) {
            CaspLog.d(TAG, "old vault keystore does not exist");
            return;
        }

        // The vault file is JCEKS and is opened with the caller's password, not the fixed one used
        // for keys.jks.
        KeyStore oldVaultsKeyStore = KeyStore.getInstance("JCEKS");
        try (FileInputStream in = new FileInputStream(vaultsFile)) {
            oldVaultsKeyStore.load(in, password.toCharArray());
        }
        KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(password.toCharArray());
        KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry)oldVaultsKeyStore.getEntry("alias", keyStorePP);

        if(ske == null) {
            CaspLog.d(TAG, "no vaults in old keystore");
            return;
        }

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
        // The old record was stored as a PBE secret; its password characters are decoded with
        // Base64Converter.fromBase64 into JSON bytes.
        PBEKeySpec keySpec = (PBEKeySpec)factory.getKeySpec(ske.getSecretKey(), PBEKeySpec.class);
        byte[] bytes = Base64Converter.fromBase64(new String(keySpec.getPassword()));

        if(bytes == null || bytes.length == 0) {
            CaspLog.d(TAG, "successfully migrated from old KS storage");
            return;
        }

        JSONObject root = new JSONObject(new String(bytes));
        boolean activated = root.getBoolean("activated");
        if (!activated) {
            CaspLog.d(TAG, "successfully migrated from old KS storage");
            return;
        }
        // Each value goes through storeData, so it is sanitised and the file is rewritten once per
        // entry.
        storeData("activated", "true");

        root.getString("participantId");
        // The stored participant.id is the constructor argument. The getString call above only
        // requires that the old record has a participantId field, since org.json throws when it is
        // absent.
        storeData("participant.id", participantId);

        if(!root.has("parties")) {
            CaspLog.d(TAG, "successfully migrated from old KS storage");
            return;
        }

        JSONObject partiesJson = root.getJSONObject("parties");
        Iterator<String> keysItr = partiesJson.keys();

        // Each party maps a vault id to a string and becomes an entry named vault plus that id;
        // for example, parties {"v7":"x"} yields alias vault.v7 holding x.
        while (keysItr.hasNext()) {
            String vaultId = keysItr.next();
            String value = partiesJson.getString(vaultId);
            storeData("vault." + vaultId, value);
        }

        CaspLog.d(TAG, "successfully migrated from old KS storage");
    }

    /**
     * Values are stored as PBE secret keys whose password characters carry the text, and only
     * ASCII survives. Line breaks are removed first. NFD then splits accented letters into a base
     * letter plus a combining mark, and the mark is dropped, so "café\n" becomes "cafe". A value
     * that ends up empty deletes the key instead. An existing key is replaced, and a null value or
     * any store error is thrown as StorageException.
     */
    @Override
    public void storeData(String key, String value) throws StorageException {
        try {
            value = value.replaceAll("(\\r|\\n)", "");
            String convertedString = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

            if (convertedString.isEmpty()) {
                // PKCS#12 cannot load an empty secret back: an empty value leaves no entry
                keyStore.deleteEntry(key);
                saveKeystoreToDisk();
                return;
            }
            // The PBE key spec's char array is the stored payload; loadData reverses this with
            // getKeySpec.
            SecretKey secretKey = SecretKeyFactory.getInstance("PBE").generateSecret(new PBEKeySpec(convertedString.toCharArray()));
            keyStore.setEntry(key, new KeyStore.SecretKeyEntry(secretKey), getKeyStorePP());

            saveKeystoreToDisk();
        } catch (Exception e) {
            CaspLog.e(TAG, "failed to store data in keystore", e);
            throw new StorageException(e);
        }
    }

    private KeyStore.ProtectionParameter getKeyStorePP() {
        return new KeyStore.PasswordProtection(password.toCharArray());
    }

    /**
     * Returns the text in the sanitised form produced by storeData. A missing key raises
     * StorageException inside the try, which is caught and wrapped again, so callers receive a
     * StorageException whose cause is the first one.
     */
    @Override
    public String loadData(String key) throws StorageException {
        try {
            KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry)keyStore.getEntry(key, getKeyStorePP());
            if(ske == null)  {
                throw new StorageException("failed to load key \"" + key + "\" from storage");
            }

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
            PBEKeySpec keySpec = (PBEKeySpec)factory.getKeySpec(ske.getSecretKey(), PBEKeySpec.class);
            return new String(keySpec.getPassword());
        } catch (Exception e) {
            CaspLog.e(TAG, "failed to store data in keystore", e);
            throw new StorageException(e);
        }
    }

    @Override
    public List<String> listKeys() throws StorageException {
        try {
            Enumeration<String> keyNames = keyStore.aliases();
            List<String> result = new ArrayList<String>();
            String keystoreEntry;
            while (keyNames.hasMoreElements()) {
                keystoreEntry = keyNames.nextElement();
                if(!keystoreEntry.equals(CryptoConstants.AUTH_KEY_ALIAS) && !keystoreEntry.equals(CryptoConstants.ENC_KEY_ALIAS)) {
                    result.add(keystoreEntry);
                }
            }

            return result;
        } catch (Exception e) {
            CaspLog.e(TAG, "failed to list key names", e);
            throw new StorageException(e);
        }
    }

    /**
     * The new pair is written to disk before success is reported. If the save throws, the listener
     * gets DY_EFAIL even though the in-memory store already holds the new entry, which has
     * replaced any earlier one.
     */
    @Override
    public void generateEncryptionKey(KeyReadyListener keyReadyListener) {
        try {
            CertAndKeyGen certGen = new CertAndKeyGen(CryptoConstants.ENC_KEY_TYPE, CryptoConstants.ENCR_KEY_CERT_SIG);
            certGen.generate(CryptoConstants.ENC_KEY_SIZE);
            X509Certificate cert = certGen.getSelfCertificate(CryptoConstants.getX500Name(), CryptoConstants.FIVE_YEARS_IN_SECONDS);
            keyStore.setKeyEntry(CryptoConstants.ENC_KEY_ALIAS, certGen.getPrivateKey(), password.toCharArray(), new X509Certificate[] {cert});

            saveKeystoreToDisk();

            keyReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_SUCCESS), Base64Converter.toBase64(certGen.getPublicKey().getEncoded()));
        } catch (Exception e) {
            CaspLog.e(TAG, "failed to create encryption key", e);
            keyReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_EFAIL), null);
        }
    }

    /**
     * Rewrites the whole file from the in-memory store using the shared password.
     */
    private void saveKeystoreToDisk() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
            keyStore.store(out, password.toCharArray());
        }
    }

    /**
     * Same flow as generateEncryptionKey, using the EC parameters and AUTH_KEY_ALIAS.
     */
    @Override
    public void generateAuthenticationKey(KeyReadyListener keyReadyListener) {
        try {
            CertAndKeyGen certGen = new CertAndKeyGen(CryptoConstants.AUTH_KEY_TYPE, CryptoConstants.AUTH_KEY_CERT_SIG);
            certGen.generate(CryptoConstants.AUTH_KEY_SIZE);
            X509Certificate cert = certGen.getSelfCertificate(CryptoConstants.getX500Name(), CryptoConstants.FIVE_YEARS_IN_SECONDS);
            keyStore.setKeyEntry(CryptoConstants.AUTH_KEY_ALIAS, certGen.getPrivateKey(), password.toCharArray(), new X509Certificate[] {cert});

            saveKeystoreToDisk();

            keyReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_SUCCESS), Base64Converter.toBase64(certGen.getPublicKey().getEncoded()));
        } catch (Exception e) {
            CaspLog.e(TAG, "failed to create authentication key", e);
            keyReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_EFAIL), null);
        }
    }

    @Override
    public void signWithAuthenticationKey(AuthenticationStrength authenticationStrength, byte[] dataToSign, String message, DataReadyListener dataReadyListener) {
        try {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(CryptoConstants.AUTH_KEY_ALIAS, getKeyStorePP());
            if(entry == null) {
                CaspLog.e(TAG, "auth key is missing");
                throw new CryptoException("authentication key missing");
            }

            // No provider is named, so the JCA provider order picks the SHA256withECDSA
            // implementation. Any failure is reported as DY_EUSER_NOT_AUTHENTICATED.
            Signature ecdsaSign = Signature.getInstance("SHA256withECDSA");
            ecdsaSign.initSign(entry.getPrivateKey());
            ecdsaSign.update(dataToSign);

            dataReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_SUCCESS), ecdsaSign.sign());
        } catch (Exception e) {
            dataReadyListener.done(CaspStatus.constructByValue(CaspStatus.DY_EUSER_NOT_AUTHENTICATED), null);
            CaspLog.e(TAG, "failed to sign with auth key", e);
        }
    }

    @Override
    public void decryptWithEncryptionKey(byte[] cypherText, DataReadyListener dataReadyListener) {
        try {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(CryptoConstants.ENC_KEY_ALIAS, getKeyStorePP());
            if(entry == null) {
                CaspLog.e(TAG, "encryption key is missing");
                throw new CryptoException("encryption key missing");
            }

            byte[] clearText;
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPwithSHA-256andMGF1Padding");
                cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
                clearText = cipher.doFinal(cypherText);
            } catch (BadPaddingException e) {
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

    /**
     * Clears application keys and data from storage.
     * @return CaspStatus result
     */
    @Override
    public CaspStatus deleteKeys() {
        return clear();
    }

    /**
     * Removes every alias, keys and data alike, then saves, so deleteKeys and clearData have the
     * same effect. Errors come back as a failed status, and entries deleted before the error stay
     * deleted in memory.
     */
    private CaspStatus clear() {
        try {
            // copy the aliases so entries can be deleted while iterating
            Enumeration<String> aliases = Collections.enumeration(Collections.list(keyStore.aliases()));

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                keyStore.deleteEntry(alias);
            }
            // One save after all deletions writes the now empty store to the file.
            saveKeystoreToDisk();
            return CaspStatus.constructSucceed();
        } catch (Exception e) {
            return CaspStatus.constructFailed(e);
        }
    }

    @Override
    public CaspStatus clearData() {
        return clear();
    }
}
