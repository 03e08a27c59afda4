/*
 * OfflineParticipantFiles - STAND-IN for the signing service's side of an offline participant,
 * for this project's tests. It is not the service, and it has no HTTP: it makes and reads the
 * files that a user carries between the server and an offline participant.
 *
 * What it does:
 * - Holds the server's signing key and its ECIES key (both P-256).
 * - activationFile(): id?, name?, serverAuthenticationKey and serverEncryptionKey (X.509 hex).
 * - readActivation(): decrypts the SDK's {"encActivationResponse":b64} and registers the
 *   participant's authentication key (EC) and encryption key (RSA) from it. ECIES as
 *   stubs/casp_jni/casp_jni.c writes it: ephemeral point 0x04||X||Y (65 bytes), 12-byte IV,
 *   AES-256-GCM ciphertext, 16-byte tag; AES key = SHA-256 of the ECDH X coordinate; no AAD.
 * - operationsFile(): participantId, data (AES-GCM ciphertext of the JSON array of operations,
 *   without its tag), iv, tag, key (the AES key under RSA/ECB/OAEPwithSHA-256andMGF1Padding to
 *   the registered encryption key), sig (Base64 DER SHA256withECDSA by the signing key over the
 *   ciphertext). The array holds a join vault "<vault>-join" (the party wrapped the same way)
 *   and a sign operation "<vault>-sign" (operationsInformation + operationsData with the BNs).
 * - readApproval(): checks the SDK's {data, sig} with the registered authentication key and
 *   decrypts data (ECIES, as above) to the results JSON.
 * It takes no part in the multi-party signing maths.
 */
package com.eltatec.casp.stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineParticipantFiles {
    private static final int POINT = 65, IV = 12;

    private final SecureRandom random = new SecureRandom();
    private final KeyPair signingKey = newEcKey();
    private final KeyPair encryptionKey = newEcKey();
    /** The participant's keys, set by readActivation. */
    private PublicKey participantAuthenticationKey, participantEncryptionKey;

    /** The activation file; id and name may be null. */
    public String activationFile(String id, String name) {
        return new JSONObject().putOpt("id", id).putOpt("name", name)
                .put("serverAuthenticationKey", hex(signingKey.getPublic().getEncoded()))
                .put("serverEncryptionKey", hex(encryptionKey.getPublic().getEncoded())).toString();
    }

    /** Decrypts the SDK's answer to the activation file, registers its keys and returns the request. */
    public JSONObject readActivation(String answer) throws Exception {
        JSONObject request = new JSONObject(new String(decryptEcies(
                Base64.getDecoder().decode(new JSONObject(answer).getString("encActivationResponse"))), StandardCharsets.UTF_8));
        participantAuthenticationKey = publicKey("EC", request.getString("authenticationKey"));
        participantEncryptionKey = publicKey("RSA", request.getString("encryptionKey"));
        return request;
    }

    /** A file with a join vault that hands over party and a sign operation on the BNs. */
    public String operationsFile(String participantId, String vaultId, byte[] party, byte[]... bns) throws Exception {
        JSONArray data = new JSONArray();
        for (byte[] bn : bns) {
            data.put(b64(bn));
        }
        JSONArray operations = new JSONArray()
                .put(seal(party).put("operationID", vaultId + "-join").put("vaultID", vaultId))
                .put(new JSONObject().put("operationsInformation", new JSONObject().put("operationID", vaultId + "-sign")
                                .put("vaultID", vaultId).put("operationKind", "QUORUM_SIGN").put("operationDescription", "sign in " + vaultId))
                        .put("operationsData", new JSONObject().put("data", data)));
        JSONObject file = seal(operations.toString().getBytes(StandardCharsets.UTF_8));
        byte[] ciphertext = Base64.getDecoder().decode((String) file.remove("party"));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(signingKey.getPrivate());
        signer.update(ciphertext);
        return file.put("data", b64(ciphertext)).put("sig", b64(signer.sign())).put("participantId", participantId).toString();
    }

    /** The same server with another signing key: its files do not verify with the activated key. */
    public OfflineParticipantFiles withOtherSigningKey() {
        OfflineParticipantFiles other = new OfflineParticipantFiles();
        other.participantAuthenticationKey = participantAuthenticationKey;
        other.participantEncryptionKey = participantEncryptionKey;
        return other;
    }

    /** Checks the signature of the SDK's approval answer and returns its decrypted results. */
    public JSONObject readApproval(String answer) throws Exception {
        JSONObject json = new JSONObject(answer);
        byte[] data = Base64.getDecoder().decode(json.getString("data"));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(participantAuthenticationKey);
        verifier.update(data);
        if (!verifier.verify(Base64.getDecoder().decode(json.getString("sig")))) {
            throw new SignatureException("the approval signature does not verify");
        }
        return new JSONObject(new String(decryptEcies(data), StandardCharsets.UTF_8));
    }

    /** key, iv, tag and party (the ciphertext) as the SDK unwraps them. */
    private JSONObject seal(byte[] plain) throws Exception {
        byte[] aesKey = new byte[32], iv = new byte[IV];
        random.nextBytes(aesKey);
        random.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = aes.doFinal(plain);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPwithSHA-256andMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, participantEncryptionKey);
        return new JSONObject().put("key", b64(rsa.doFinal(aesKey))).put("iv", b64(iv))
                .put("tag", b64(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)))
                .put("party", b64(Arrays.copyOf(sealed, sealed.length - 16)));
    }

    private byte[] decryptEcies(byte[] sealed) throws Exception {
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(sealed, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(sealed, 33, POINT)));
        PublicKey ephemeral = KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(point, ((ECPublicKey) encryptionKey.getPublic()).getParams()));
        KeyAgreement ecdh = KeyAgreement.getInstance("ECDH");
        ecdh.init(encryptionKey.getPrivate());
        ecdh.doPhase(ephemeral, true);
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(ecdh.generateSecret());
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, sealed, POINT, IV));
        return aes.doFinal(sealed, POINT + IV, sealed.length - POINT - IV);
    }

    private static KeyPair newEcKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static PublicKey publicKey(String algorithm, String base64) throws Exception {
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
