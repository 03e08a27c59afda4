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
 *   and a sign operation "<vault>-sign" (operationsInformation + operationsData with the BNs);
 *   a test may give its own entries instead, with parties wrapped by wrapped().
 * - readApproval(): checks the SDK's {data, sig} with the registered authentication key and
 *   decrypts data (ECIES, as above) to the results JSON.
 * It takes no part in the multi-party signing maths.
 */
package com.eltatec.casp.stub;

import static com.eltatec.casp.stub.CaspServerStub.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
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
                .put(wrapped(party).put("operationID", vaultId + "-join").put("vaultID", vaultId))
                .put(new JSONObject().put("operationsInformation", new JSONObject().put("operationID", vaultId + "-sign")
                                .put("vaultID", vaultId).put("operationKind", "QUORUM_SIGN").put("operationDescription", "sign in " + vaultId))
                        .put("operationsData", new JSONObject().put("data", data)));
        return operationsFile(participantId, operations);
    }

    /** A file with these operations, as the array entries of a join or sign operation are. */
    public String operationsFile(String participantId, JSONArray operations) throws Exception {
        JSONObject file = wrap(operations.toString().getBytes(StandardCharsets.UTF_8), participantEncryptionKey);
        byte[] ciphertext = Base64.getDecoder().decode((String) file.remove("party"));
        return file.put("data", b64(ciphertext)).put("sig", b64(sign(signingKey, ciphertext, "SHA256withECDSA")))
                .put("participantId", participantId).toString();
    }

    /** A party wrapped to the participant's encryption key: key, iv, tag and party. */
    public JSONObject wrapped(byte[] party) throws Exception {
        return wrap(party, participantEncryptionKey);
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
        if (!verify(participantAuthenticationKey, data, Base64.getDecoder().decode(json.getString("sig")))) {
            throw new SignatureException("the approval signature does not verify");
        }
        return new JSONObject(new String(decryptEcies(data), StandardCharsets.UTF_8));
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
}
