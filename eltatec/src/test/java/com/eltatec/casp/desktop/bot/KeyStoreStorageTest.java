/*
 * Tests KeyStoreStorage persistence: keys and data written by one instance must be read back by a
 * new instance opened with the same id and password, deleteKeys clears both, and a wrong password
 * makes the constructor throw. Two tests first write the older keys.jks and per-id JCEKS stores,
 * then check that a new KeyStoreStorage reads their fields and reuses the old authentication key.
 * These files go in the working directory and are removed in finally.
 */
package com.eltatec.casp.desktop.bot;

import static org.junit.jupiter.api.Assertions.*;

import com.eltatec.casp.desktop.signer.AuthenticationStrength;
import com.eltatec.casp.desktop.signer.CaspInitBuilder;
import com.eltatec.casp.desktop.signer.CaspSdk;
import com.eltatec.casp.desktop.signer.network.JavaRestClient;
import com.eltatec.casp.desktop.signer.errors.StorageException;
import com.eltatec.utils.Base64Converter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

import sun.security.tools.keytool.CertAndKeyGen;

class KeyStoreStorageTest {

    /**
     * System.nanoTime gives each test its own id, so its stores do not mix with those of another
     * test.
     */
    private static String newId() {
        return "kss" + System.nanoTime();
    }

    private static PublicKey publicKey(String algorithm, String base64) throws Exception {
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(Base64Converter.fromBase64(base64)));
    }

    /**
     * A non-zero status stores null, which fails assertNotNull, so callers always get a Base64
     * public key.
     */
    private static String generate(KeyStoreStorage storage, boolean encryption) {
        AtomicReference<String> key = new AtomicReference<>();
        if (encryption) {
            storage.generateEncryptionKey((status, k) -> key.set(status.getCode() == 0 ? k : null));
        } else {
            storage.generateAuthenticationKey((status, k) -> key.set(status.getCode() == 0 ? k : null));
        }
        assertNotNull(key.get());
        return key.get();
    }

    /**
     * Signs with WEAK strength and no message; whatever the listener passed is returned, and it is
     * null if the listener never ran or had no signature.
     */
    private static byte[] sign(KeyStoreStorage storage, byte[] data) {
        AtomicReference<byte[]> sig = new AtomicReference<>();
        storage.signWithAuthenticationKey(AuthenticationStrength.WEAK, data, null, (status, s) -> sig.set(s));
        return sig.get();
    }

    private static boolean verifies(String authKey, byte[] data, byte[] sig) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey("EC", authKey));
        verifier.update(data);
        return verifier.verify(sig);
    }

    @Test
    void storesKeysAndDataAcrossRestartsUntilCleared() throws Exception {
        String id = newId();
        KeyStoreStorage storage = new KeyStoreStorage(id, "secret");
        String authKey = generate(storage, false);
        String encKey = generate(storage, true);
        // The value holds a newline, and the restarted instance is expected to return it without
        // one.
        storage.storeData("vault.v1", "party\ndata");
        storage.storeData("participant.id", id);

        // A second instance on the same id and password must see everything the first instance
        // wrote.
        KeyStoreStorage restarted = new KeyStoreStorage(id, "secret");
        assertEquals("partydata", restarted.loadData("vault.v1"));
        // listKeys lists only the two data keys, not the key pairs generated above.
        assertEquals(List.of("participant.id", "vault.v1"), restarted.listKeys().stream().sorted().toList());
        // Reading an absent key throws StorageException rather than returning null.
        assertThrows(StorageException.class, () -> restarted.loadData("missing"));

        byte[] data = "request".getBytes(StandardCharsets.UTF_8);
        assertTrue(verifies(authKey, data, sign(restarted, data)));

        // The decryption must match RSA OAEP with SHA-256 and MGF1, or the recovered bytes differ
        // or decryption fails.
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPwithSHA-256andMGF1Padding");
        oaep.init(Cipher.ENCRYPT_MODE, publicKey("RSA", encKey));
        byte[] aesKey = new byte[32];
        aesKey[0] = 7;
        AtomicReference<byte[]> clear = new AtomicReference<>();
        restarted.decryptWithEncryptionKey(oaep.doFinal(aesKey), (status, c) -> clear.set(c));
        assertArrayEquals(aesKey, clear.get());

        // deleteKeys clears the stored data as well as the key pairs, as the empty listKeys below
        // shows.
        assertEquals(0, restarted.deleteKeys().getCode());
        KeyStoreStorage afterClear = new KeyStoreStorage(id, "secret");
        assertTrue(afterClear.listKeys().isEmpty());
        // With the authentication key gone, signing passes null to the listener.
        assertNull(sign(afterClear, data));
        // Even after clearing, opening the id with a different password throws StorageException.
        assertThrows(StorageException.class, () -> new KeyStoreStorage(id, "wrong"));
    }

    /** Writes the old {@code keys.jks} and {@code <id>.jks} holding this root; returns the old authentication key. */
    private static CertAndKeyGen writeOldStores(String id, String root) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(null);
        // EC 256-bit authentication key and RSA 2048-bit encryption key, each with a self-signed
        // certificate so it can be stored as a key entry.
        CertAndKeyGen auth = new CertAndKeyGen("EC", "SHA256WithECDSA");
        auth.generate(256);
        CertAndKeyGen enc = new CertAndKeyGen("RSA", "SHA256WithRSA");
        enc.generate(2048);
        char[] oldPassword = "123456".toCharArray();
        // Aliases are the id plus the old suffixes from CryptoConstants, which is where the
        // migration looks for the keys.
        keys.setKeyEntry(id + CryptoConstants.OLD_AUTH_KEY_SUFFIX, auth.getPrivateKey(), oldPassword,
                new X509Certificate[] {auth.getSelfCertificate(CryptoConstants.getX500Name(), 1000)});
        keys.setKeyEntry(id + CryptoConstants.OLD_ENC_KEY_SUFFIX, enc.getPrivateKey(), oldPassword,
                new X509Certificate[] {enc.getSelfCertificate(CryptoConstants.getX500Name(), 1000)});

        KeyStore vaults = KeyStore.getInstance("JCEKS");
        vaults.load(null);
        // The root JSON is Base64-encoded and kept as the password of a PBE secret key, protected
        // by the same password the test later passes to KeyStoreStorage.
        char[] encoded = Base64Converter.toBase64(root.getBytes(StandardCharsets.UTF_8)).toCharArray();
        vaults.setEntry("alias", new KeyStore.SecretKeyEntry(SecretKeyFactory.getInstance("PBE").generateSecret(new PBEKeySpec(encoded))),
                new KeyStore.PasswordProtection("secret".toCharArray()));

        try (FileOutputStream out = new FileOutputStream("keys.jks")) {
            keys.store(out, oldPassword);
        }
        try (FileOutputStream out = new FileOutputStream(id + ".jks")) {
            vaults.store(out, "secret".toCharArray());
        }
        return auth;
    }

    @Test
    void migratesTheOldKeysAndVaultStores() throws Exception {
        String id = newId();
        // Root fields map to storage keys: activated to activated, participantId to
        // participant.id, and the parties entry v1 to vault.v1 with its text unchanged.
        CertAndKeyGen auth = writeOldStores(id, "{\"activated\":true,\"participantId\":\"" + id + "\",\"parties\":{\"v1\":\"cGFydHk=\"}}");
        try {
            KeyStoreStorage storage = new KeyStoreStorage(id, "secret");
            assertEquals("true", storage.loadData("activated"));
            assertEquals(id, storage.loadData("participant.id"));
            assertEquals("cGFydHk=", storage.loadData("vault.v1"));
            byte[] data = {1, 2, 3};
            String oldAuthKey = Base64Converter.toBase64(auth.getPublicKey().getEncoded());
            // The signature verifies with the old public key, so the migration kept the old
            // private key rather than generating a new one.
            assertTrue(verifies(oldAuthKey, data, sign(storage, data)));
        } finally {
            // File.delete only returns false if a file is already gone, so cleanup does not fail
            // either way.
            new File("keys.jks").delete();
            new File(id + ".jks").delete();
        }
    }

    @Test
    void migratingANeverActivatedParticipantLeavesItUnactivated() throws Exception {
        String id = newId();
        writeOldStores(id, "{\"activated\":false}");
        try {
            KeyStoreStorage storage = new KeyStoreStorage(id, "secret");
            // init must succeed against an unused local port, and the migrated false flag must
            // leave the SDK unactivated.
            assertEquals(0, new CaspInitBuilder(storage, storage).restClient(new JavaRestClient("http://localhost:1", false, storage, null)).init().getCode());
            assertFalse(CaspSdk.instance().isActivated());
        } finally {
            new File("keys.jks").delete();
            new File(id + ".jks").delete();
        }
    }
}
