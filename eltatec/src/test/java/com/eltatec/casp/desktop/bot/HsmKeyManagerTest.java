/*
 * Tests HsmKeyManager through a SunPKCS11 provider that initToken sets up once on a freshly
 * initialised softhsm2 token. Keys are generated on the token, then checked in software: the
 * signature is verified and data encrypted with the returned public keys is decrypted back. After
 * deleteKeys, a new manager must report both keys missing. The key and result helpers read the
 * listener's values right after the call, so the manager must invoke the listener before
 * returning. The wrong-PIN test depends on the provider's login state, so it logs out first.
 */
package com.eltatec.casp.desktop.bot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltatec.casp.desktop.signer.AuthenticationStrength;
import com.eltatec.casp.desktop.signer.CaspStatus;
import com.eltatec.casp.desktop.signer.DataReadyListener;
import com.eltatec.casp.desktop.signer.KeyReadyListener;
import com.eltatec.casp.desktop.signer.errors.CryptoException;
import com.eltatec.utils.Base64Converter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against a SoftHSM2 token standing in for the HSM. The test JVM gets SOFTHSM2_CONF from
 * surefire (eltatec/pom.xml); this class writes that file, with a token folder under target/,
 * and initialises a fresh token there with softhsm2-util.
 */
class HsmKeyManagerTest {
    /**
     * User PIN given to softhsm2-util at token initialisation and to every HsmKeyManager; the
     * security-officer PIN passed at initialisation is not used again.
     */
    private static final String PIN = "1234";
    /**
     * Configured once and registered with Security, so HsmKeyManager can look it up by the name
     * passed to its constructor.
     */
    private static AuthProvider provider;

    @BeforeAll
    static void initToken() throws Exception {
        // SOFTHSM2_CONF must be set, or Path.of throws before any token work starts.
        Path conf = Path.of(System.getenv("SOFTHSM2_CONF")).toAbsolutePath();
        Path tokens = conf.resolveSibling("softhsm-tokens");
        if (Files.exists(tokens)) {
            try (Stream<Path> s = Files.walk(tokens)) {
                // Reverse path order deletes each file before its folder, because File.delete
                // cannot remove a non-empty directory; tokens left by an earlier run are wiped, so
                // slot 0 holds only the new token.
                s.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(tokens);
        Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        // --free picks the first uninitialised slot, which over an emptied token folder is the one
        // reached by slotListIndex 0 below.
        ProcessBuilder init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "casp-test",
                "--so-pin", "5678", "--pin", PIN).redirectErrorStream(true);
        // The child process gets the absolute path of the file just written.
        init.environment().put("SOFTHSM2_CONF", conf.toString());
        Process process = init.start();
        String output = new String(process.getInputStream().readAllBytes());
        // A non-zero exit fails setup, and the tool's merged stdout and stderr become the
        // assertion message.
        assertEquals(0, process.waitFor(), output);

        Path lib = Path.of("/usr/lib/softhsm/libsofthsm2.so");
        if (!Files.exists(lib)) { // multiarch location, e.g. /usr/lib/aarch64-linux-gnu/softhsm/
            try (Stream<Path> s = Files.list(Path.of("/usr/lib"))) {
                // orElseThrow fails setup when no /usr/lib subfolder holds softhsm/libsofthsm2.so.
                lib = s.map(d -> d.resolve("softhsm/libsofthsm2.so")).filter(Files::exists).findFirst().orElseThrow();
            }
        }
        // A configuration string starting with -- is read inline rather than as a file name; the
        // cast to AuthProvider gives access to logout.
        provider = (AuthProvider) Security.getProvider("SunPKCS11")
                .configure("--name = SoftHSM\nlibrary = " + lib + "\nslotListIndex = 0\n");
        Security.addProvider(provider);
    }

    @Test
    void generatesSignsDecryptsAndDeletesKeysOnTheToken() throws Exception {
        HsmKeyManager manager = new HsmKeyManager(provider.getName(), PIN, true);
        // The Base64 results are parsed as X.509 EC and RSA keys, so a key of the other type fails
        // here.
        PublicKey authKey = key(manager::generateAuthenticationKey, "EC");
        PublicKey encKey = key(manager::generateEncryptionKey, "RSA");

        byte[] data = "transaction to approve".getBytes(StandardCharsets.UTF_8);
        // Verification runs in software with SunEC, so the token must return a DER ECDSA signature
        // over SHA-256 of the data.
        byte[] signature = result(l -> manager.signWithAuthenticationKey(AuthenticationStrength.NONE, data, "approve", l),
                CaspStatus.DY_SUCCESS);
        Signature verifier = Signature.getInstance("SHA256withECDSA", "SunEC");
        verifier.initVerify(authKey);
        verifier.update(data);
        assertTrue(verifier.verify(signature));

        byte[] secret = "wrapped key material".getBytes(StandardCharsets.UTF_8);
        // Encryption uses PKCS#1 v1.5 padding in software, so decryption on the token must remove
        // that padding to give back the same bytes.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE, encKey);
        byte[] encrypted = cipher.doFinal(secret);
        assertArrayEquals(secret, result(l -> manager.decryptWithEncryptionKey(encrypted, l), CaspStatus.DY_SUCCESS));

        assertEquals(CaspStatus.DY_SUCCESS, manager.deleteKeys().getCode());
        // a new manager sees the token itself: both keys are gone, so both calls take the missing-key path
        HsmKeyManager fresh = new HsmKeyManager(provider.getName(), PIN, true);
        // Both calls must report code 32 with null data, since the new manager finds no keys on
        // the token.
        assertNull(result(l -> fresh.signWithAuthenticationKey(AuthenticationStrength.NONE, data, "approve", l), 32));
        assertNull(result(l -> fresh.decryptWithEncryptionKey(encrypted, l), 32));
    }

    @Test
    void wrongPinFailsTheConstructor() throws Exception {
        provider.logout(); // a session logged in by the other test would let any PIN through
        assertThrows(CryptoException.class, () -> new HsmKeyManager(provider.getName(), "0000", true));
    }

    /**
     * Parses a generation call's Base64 result as an X.509 public key; a non-empty key is
     * required, since Base64Converter turns text that is not Base64 into an empty array and
     * generatePublic throws on it.
     */
    private static PublicKey key(Consumer<KeyReadyListener> call, String algorithm) throws Exception {
        // Single-element arrays let the lambda hand values out, because captured locals must be
        // effectively final.
        String[] key = new String[1];
        CaspStatus[] status = new CaspStatus[1];
        call.accept((s, k) -> { status[0] = s; key[0] = k; });
        assertEquals(CaspStatus.DY_SUCCESS, status[0].getCode());
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(Base64Converter.fromBase64(key[0])));
    }

    /**
     * Compares the raw status code, so failure codes can be expected too, and returns the
     * listener's data, which may be null.
     */
    private static byte[] result(Consumer<DataReadyListener> call, int expectedCode) {
        byte[][] bytes = new byte[1][];
        CaspStatus[] status = new CaspStatus[1];
        call.accept((s, b) -> { status[0] = s; bytes[0] = b; });
        assertEquals(expectedCode, status[0].getCode());
        return bytes[0];
    }
}
