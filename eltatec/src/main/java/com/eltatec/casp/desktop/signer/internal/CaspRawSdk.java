/*
 * Implements the participant side of a request/response protocol with a signing server. Each flow
 * (activation, joining a vault, joining an admin quorum, joining a policy vault, approving,
 * declining) is split into create, update and finalize calls that share a caller-held context map;
 * update handles a server response and flags finished stages in that map. One eagerly built
 * instance keeps the participant's state in memory: activation flag, participant id, server keys,
 * and maps from vault id to decrypted share bytes or policy vaults. init reloads this state from
 * CaspStorage, and several calls write it back. Encrypted material is opened in two steps: the AES
 * key goes through CaspKeyManager's callback, which the update calls await with a latch, and the
 * payload is then decrypted with AES.
 */
package com.eltatec.casp.desktop.signer.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.eltatec.casp.desktop.signer.CaspKeyManager;
import com.eltatec.casp.desktop.signer.CaspLog;
import com.eltatec.casp.desktop.signer.CaspOperation;
import com.eltatec.casp.desktop.signer.CaspParticipant;
import com.eltatec.casp.desktop.signer.CaspSdk;
import com.eltatec.casp.desktop.signer.CaspStatus;
import com.eltatec.casp.desktop.signer.CaspStorage;
import com.eltatec.casp.desktop.signer.CaspVault;
import com.eltatec.casp.desktop.signer.crypto.CryptoUtils;
import com.eltatec.casp.desktop.signer.crypto.NativeCrypto;
import com.eltatec.casp.desktop.signer.crypto.Party;
import com.eltatec.casp.desktop.signer.errors.CryptoException;
import com.eltatec.casp.desktop.signer.errors.NativeCryptoException;
import com.eltatec.casp.desktop.signer.errors.StorageException;
import com.eltatec.utils.Base64Converter;
import com.eltatec.utils.Pair;
import com.eltatec.utils.Sha3;
import com.eltatec.utils.Utils;
import com.eltatec.utils.errors.JsonParsingExecption;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaspRawSdk {

    private static final String TAG = CaspRawSdk.class.getSimpleName();

    /**
     * Context key that carries the participant id from createActivationRequest to
     * updateActivationResponse; updateActivationResponse rejects a context without it as being in
     * the wrong state.
     */
    private static final String PARTICIPANT_ID = "PARTICIPANT_ID";
    public static final String PARTICIPANT_PUSH_TOKEN = "PARTICIPANT_PUSH_TOKEN";
    /**
     * Context keys for the offline server keys; createActivationRequest fills them only for an
     * offline participant, and updateActivationResponse copies them into fields and storage.
     */
    public static final String SERVER_ENCRYPT_KEY = "SERVER_ENCRYPT_KEY";
    public static final String SERVER_SIGN_KEY = "SERVER_SIGN_KEY";
    public static final String IS_OFFLINE = "IS_OFFLINE";
    /**
     * Stage markers for the two-pass update handlers; only their presence is tested, and the
     * stored value ("done" or "true") is never read.
     */
    private static final String JOIN_VAULT_STAGE_1_DONE = "JOIN_VAULT_STAGE_1_DONE";
    private static final String JOIN_VAULT_STAGE_2_DONE = "JOIN_VAULT_STAGE_2_DONE";
    private static final String JOIN_ADMIN_QUORUM_STAGE_1_DONE = "JOIN_ADMIN_QUORUM_STAGE_1_DONE";
    private static final String JOIN_ADMIN_QUORUM_STAGE_2_DONE = "JOIN_ADMIN_QUORUM_STAGE_2_DONE";
    /**
     * Context key for the vault that createApprovalRequest selected; updateApprovalResponse fails
     * its first pass without it.
     */
    private static final String VAULT_ID = "VAULT_ID";
    private static final String APPROVE_STAGE_1_DONE = "APPROVE_STAGE_1_DONE";
    private static final String APPROVE_STAGE_2_DONE = "APPROVE_STAGE_2_DONE";
    /**
     * Storage keys for the activation record, read back by init. Only the presence of "activated"
     * counts, while "isoffline" goes through Boolean.parseBoolean, so a missing key or any value
     * other than a case-insensitive "true" means online.
     */
    public static final String STORAGE_PREFIX_ACTIVATED = "activated";
    public static final String STORAGE_PREFIX_IS_OFFLINE = "isoffline";
    public static final String STORAGE_PREFIX_PARTICIPANT_ID = "participant.id";
    public static final String STORAGE_PREFIX_PARTICIPANT_PUSH_TOKEN = "participant.push.token";
    public static final String STORAGE_PREFIX_OFFLINE_ENC_KEY = "offline.enc.key";
    public static final String STORAGE_PREFIX_OFFLINE_SIGN_KEY = "offline.sign.key";
    public static final String STORAGE_PREFIX_RESPONSE_SIGN_KEY = "response.sign.key";
    public static final String SPLIT_PARTY = "SPLIT_PARTY";
    /**
     * NEW_VAULT holds the serialized PolicyVault and NEW_VAULT_ID its id between the first update
     * pass, which builds the vault, and the second pass, which persists it. POLICY_ID is set by
     * createApprovalRequest and selects a policy share during approval.
     */
    public static final String NEW_VAULT = "NEW_VAULT";
    public static final String NEW_VAULT_ID = "NEW_VAULT_ID";
    public static final String JOIN_POLICY_VAULT_STAGE_1_DONE = "JOIN_POLICY_VAULT_STAGE_1_DONE";
    public static final String JOIN_POLICY_VAULT_STAGE_2_DONE = "JOIN_POLICY_VAULT_STAGE_2_DONE";
    public static final String POLICY_ID = "POLICY_ID";

    public enum CaspHashAlg {
        IGNORE,
        PLAIN,
        SHA256,
        DOUBLE_SHA256,
        SHA3_256
    }

    /**
     * Created during class initialization, so every caller of instance() shares one in-memory
     * state; release is the only other assignment.
     */
    private static CaspRawSdk instance = new CaspRawSdk();
    /**
     * Gate checked by many public methods; set from storage by init or by a successful
     * updateActivationResponse.
     */
    private boolean activated = false;

    /**
     * Comes from the activation context or from storage; createActivationRequest also assigns it
     * before the server has answered.
     */
    private String participantId;
    /**
     * Vault id to decrypted share bytes for ordinary vaults, mirrored in storage as base64 under
     * STORAGE_CONST_VAULT_PREFIX plus the id.
     */
    private Map<String, byte[]> parties = new HashMap<>();
    /**
     * Same layout as parties but for split shares under STORAGE_CONST_SPLIT_SHARE_PREFIX; approval
     * answers these with Party.response instead of Party.partyResults.
     */
    private Map<String, byte[]> splitParties = new HashMap<>();
    /**
     * Policy vaults by vault id; each one is stored serialized under the policy vault prefix plus
     * its id.
     */
    private Map<String, PolicyVault> policyVaultMap = new HashMap<>();

    /**
     * True only for a participant activated as offline; gates the file-based parseOperations
     * overload.
     */
    public boolean isOffline = false;

    /**
     * Hex-encoded key that the offline parseOperations uses to check the server's DER signature;
     * it is null until offline activation sets it or init loads it from storage.
     */
    private String serverSignKey;
    public String serverEncryptionKey;

    private CaspKeyManager caspKeyManager;
    private CaspStorage caspStorage;
    /**
     * Present only when the activation response or storage carried a responseSignKey.
     */
    private Optional<String> responseSignKey = Optional.empty();

    /**
     * Storage key prefixes; the rest of the key is the vault id, so an ordinary share of vault
     * "v1" is stored under "vault.v1".
     */
    public static final String STORAGE_CONST_VAULT_PREFIX = "vault.";
    public static final String STORAGE_CONST_SPLIT_SHARE_PREFIX = "split.share.";
    private static final String STORAGE_CONST_POLICY_VAULT_PREFIX = "policyvault.";

    /**
     * Groups the parts of a sign request so they can be reduced to one fixed-layout byte string
     * that data collectors sign as part of their unique data.
     */
    private static class SignRequest {
        public List<String> publicKeys = new ArrayList<>();
        public List<String> dataToSign = new ArrayList<>();
        public List<String> rawTxs = new ArrayList<>();
        public Optional<String> details = Optional.empty();

        public SignRequest(List<String> publicKeys, List<String> dataToSign, List<String> rawTxs , Optional<String> details) {
            this.publicKeys = publicKeys;
            this.dataToSign = dataToSign;
            this.rawTxs = rawTxs;
            this.details = details;
        }

        /**
         * Concatenates four SHA3-256 digests in a fixed order: comma-joined public keys, data to
         * sign, raw transactions, then details. For example publicKeys ["k1","k2"] is hashed as
         * the UTF-8 bytes of "k1,k2", and an empty list joins to an empty string. When details is
         * absent, the digest of zero bytes takes its slot, so the layout is the same either way.
         */
        public byte[] encode(){
            byte[] encodedEmptyString = Sha3.sha3_256(new String().getBytes(), Sha3.NIST_PADDING);
            return Utils.concat(Sha3.sha3_256(String.join(",", publicKeys).getBytes(UTF_8), Sha3.NIST_PADDING),
                             Sha3.sha3_256(String.join(",", dataToSign).getBytes(UTF_8), Sha3.NIST_PADDING),
                             Sha3.sha3_256(String.join(",", rawTxs).getBytes(UTF_8), Sha3.NIST_PADDING),
                             details
                                     .map(detailsStr -> Sha3.sha3_256(detailsStr.getBytes(UTF_8), Sha3.NIST_PADDING))
                                     .orElse(encodedEmptyString));
        }
    }

    /**
     * One data collector's entry from an approval response, together with the context it was
     * signed against; createDataCollectorUniqueData fills it field by field.
     */
    private static class DataCollectorUniqueData {
        public String operationId;
        public SignRequest signRequest;
        public String signedVaultDeclaration;
        public Map<String, String> collectedData = new HashMap<>();
        public String dataCollectorId, dcAuthenticationKey, signedUniqueData;

        public DataCollectorUniqueData() {}

        /**
         * Rebuilds the byte string the collector signed: digests of its id, the operation id, the
         * sign request encoding, the whole signed vault declaration JWS, and the collected data.
         * Collected entries are sorted by key and flattened as key.value joined by dots, so {b=2,
         * a=1} becomes "a.1.b.2" whatever the HashMap order.
         */
        public byte[] encode(){
            return Utils.concat(Sha3.sha3_256(dataCollectorId.getBytes(UTF_8), Sha3.NIST_PADDING),
                    Sha3.sha3_256(operationId.getBytes(UTF_8), Sha3.NIST_PADDING),
                    signRequest.encode(),
                    Sha3.sha3_256(signedVaultDeclaration.getBytes(UTF_8), Sha3.NIST_PADDING),
                    Sha3.sha3_256(
                            collectedData.entrySet().stream()
                                    .sorted(Map.Entry.comparingByKey())
                                    .map(entry -> entry.getKey() + "." + entry.getValue())
                                    .collect(Collectors.joining(".")).getBytes(UTF_8),
                        Sha3.NIST_PADDING));
        }

        /**
         * Runs two checks in order. First, the collector's authentication key must equal the key
         * the signed declaration lists for its id. Only then is signedUniqueData (base64) checked
         * as an ECDSA signature over encode() with that hex key. Either failure is logged and
         * gives false, while decoding errors are thrown.
         */
        public boolean verify(SignedVaultDeclaration signedVaultDeclaration) throws Exception {
            if(!signedVaultDeclaration.verifyDataCollectorAuthenticationKey(dataCollectorId, dcAuthenticationKey)) {
                CaspLog.e(TAG, String.format("data collector authentication key verification failed. Data collector ID: '%s', Data collector authentication key: '%s'.", dataCollectorId, dcAuthenticationKey));
                return false;
            }
            if (!Utils.verifyEcdsaSignature(encode(),
                    Base64Converter.fromBase64(signedUniqueData),
                    Utils.hexToBytes(dcAuthenticationKey))) {
                CaspLog.e(TAG, String.format("data collector signed unique data item verification failed. Data collector ID: '%s'.", dataCollectorId));
                return false;
            }
            return true;
        }
    }

    /**
     * Wraps a JWS vault declaration together with the admin quorum key it must verify against, and
     * indexes the data collectors it lists by id.
     */
    private static class SignedVaultDeclaration {
        private String signedVaultDeclarationJws;
        private String adminQuorumPublicKey;
        private String signedVaultDeclarationPayload;
        private Map<String, String> dataCollectorAuthenticationKeys;

        /**
         * Payload extraction and the collector index are built here, so parse errors come out of
         * the constructor rather than out of verify.
         */
        public SignedVaultDeclaration(String signedVaultDeclaration, String adminQuorumPublicKey) throws ParseException, JsonProcessingException {
            this.signedVaultDeclarationJws = signedVaultDeclaration;
            this.adminQuorumPublicKey = adminQuorumPublicKey;
            this.signedVaultDeclarationPayload = Utils.getJwsPayload(signedVaultDeclaration).toString();
            this.dataCollectorAuthenticationKeys = this.createDataCollectorAuthenticationKeys();
        }

        /**
         * Walks payload.dataCollectorsGroups.dataCollectorsGroups[i].dataCollectors[j] and maps
         * each collector's id to its authenticationKey as text; if an id repeats, the last key
         * seen wins. The outer field must exist because get returns null for a missing field,
         * while withArray creates a missing inner array as empty, which adds no entries.
         */
        private Map<String, String> createDataCollectorAuthenticationKeys() throws JsonProcessingException {
            Map<String, String> dcAuthenticationKeys = new HashMap<>();
            JsonNode signedVaultDeclarationJson = Utils.getMapper().readTree(this.signedVaultDeclarationPayload);
            ArrayNode dataCollectorsGroups = signedVaultDeclarationJson.get("dataCollectorsGroups").withArray("dataCollectorsGroups");
            for(int i = 0; i < dataCollectorsGroups.size(); i++) {
                ArrayNode dataCollectorsInGroup = dataCollectorsGroups.get(i).withArray("dataCollectors");
                for (int j = 0; j < dataCollectorsInGroup.size(); j++) {
                    String dcId = dataCollectorsInGroup.get(j).get("id").asText();
                    String authenticationKey = dataCollectorsInGroup.get(j).get("authenticationKey").asText();
                    dcAuthenticationKeys.put(dcId, authenticationKey);
                }
            }
            return dcAuthenticationKeys;
        }

        /**
         * The only signature check on the declaration itself; building the object verifies
         * nothing.
         */
        public boolean verify() throws Exception {
            return Utils.verifyJws(this.signedVaultDeclarationJws, this.adminQuorumPublicKey);
        }

        /**
         * An unknown id gives false; otherwise the strings must match exactly, so hex keys that
         * differ only in letter case do not match.
         */
        public boolean verifyDataCollectorAuthenticationKey(String dcId, String dcAuthenticationKey) {
            if(this.dataCollectorAuthenticationKeys.get(dcId) == null) {
                return false;
            }
            return this.dataCollectorAuthenticationKeys.get(dcId).equals(dcAuthenticationKey);
        }
    }

    /**
     * Starts the join-policy-vault flow with an empty body and a fresh context; all the work
     * happens in the update calls.
     */
    public CaspRequest createJoinPolicyVaultRequest(String operationId) {
        Map<String, String> context = new HashMap<>();
        return new CaspRequest("", CaspStatus.constructSucceed(), context);
    }

    /**
     * Two-pass handler keyed on JOIN_POLICY_VAULT_STAGE_1_DONE. The first pass decrypts the
     * response's spare parties into policies of a PolicyVault, parks the serialized vault in the
     * context and asks for another round. The second pass ignores responseBody, persists that
     * vault, marks stage 2 and puts the vault into the in-memory map.
     */
    public CaspRequestUpdate updateJoinPolicyVaultRequest(String responseBody, Map<String, String> context) {
        if (!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return new CaspRequestUpdate(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
        }

        try {
            if (context.containsKey(JOIN_POLICY_VAULT_STAGE_1_DONE)) {
                // Storage is written before the marker and the map, so if storeData throws, the
                // call fails with the map unchanged and stage 2 unmarked.
                caspStorage.storeData(STORAGE_CONST_POLICY_VAULT_PREFIX + context.get(NEW_VAULT_ID), context.get(NEW_VAULT));
                context.put(JOIN_POLICY_VAULT_STAGE_2_DONE, "done");

                // Add newly joined vault to policy vaults map
                policyVaultMap.put(context.get(NEW_VAULT_ID), PolicyVault.deserialize(context.get(NEW_VAULT)));

                return new CaspRequestUpdate(CaspStatus.constructSucceed(), "", false); // no more requests needed
            }

            JSONObject response = new JSONObject(responseBody);
            String vaultId = response.getString("vaultID");
            // The value is discarded; getString throws JSONException when operationID is missing,
            // which ends the call as a failure.
            response.getString("operationID");

            // Create policy vault wrapper.
            // Policies will be added to the policy vault.
            PolicyVault policyVault = policyVaultMap.getOrDefault(vaultId, new PolicyVault(vaultId));

            // Set the admin quorum public key and verify the signed vault declaration.
            if (response.has("adminQuorumPublicKey")) {
                // For a vault already in the map, getOrDefault returned the mapped instance
                // itself, so this check and the policies added below act on it directly; a new
                // vault reaches the map only in the second pass.
                boolean match = policyVault.setAndCheckAdminQuorumPublicKey(response.getString("adminQuorumPublicKey"));
                if (!match) {
                    return new CaspRequestUpdate(CaspStatus.constructFailed("admin quorum public key cannot change"));
                }

                // Runs only when the response also has adminQuorumPublicKey; an absent or empty
                // declaration is skipped. The declaration is a compact JWS
                // (header.payload.signature): the URL-safe base64 signature is checked over the
                // SHA-256 of the first two segments exactly as received, using the hex admin
                // quorum key.
                if (response.has("signedVaultDeclaration") && !response.getString("signedVaultDeclaration").isEmpty()) {
                    String[] jws = response.getString("signedVaultDeclaration").split("\\.");
                    byte[] data = (jws[0]+"."+jws[1]).getBytes(UTF_8);
                    byte[] sigBn = Utils.fromUrlSafeBase64(jws[2]);
                    boolean res = NativeCrypto.verify(Utils.hexToBytes(response.getString("adminQuorumPublicKey")), Utils.sha256(data), sigBn);
                    if (!res) return new CaspRequestUpdate(CaspStatus.constructFailed("failed to verify signed vault declaration"));
                }
            }

            // Decrypt spare parties (each of them is a policy)
            JSONArray spareParties = response.getJSONArray("spareParties");
            // One flag for the whole response, so every policy built from it is marked split or
            // not alike.
            boolean splitParty = response.has("splitParty") && response.getBoolean("splitParty");

            // Spare parties are handled one at a time, each waiting for its own key decryption.
            // The first failure returns without asking for more, and leaves the context without a
            // stage marker so finalize fails.
            for (int i = 0; i < spareParties.length(); i ++){
                JSONObject spareParty = spareParties.getJSONObject(i);

                byte[] encryptedAesKey = Base64Converter.fromBase64(spareParty.getString("key"));

                // Decrypt AES key used for encrypting the spare party
                CaspStatus[] result = new CaspStatus[1];
                // The key manager answers through a callback. result is a one-element array
                // because the lambda can only capture effectively final locals, and the latch
                // holds this method until the callback has stored an outcome. Each handled path in
                // the callback counts down once.
                CountDownLatch latch = new CountDownLatch(1);
                caspKeyManager.decryptWithEncryptionKey(encryptedAesKey, (status, cleartextAesKey) -> {
                    if(status.getCode() != CaspStatus.DY_SUCCESS) {
                        CaspLog.e(TAG, "failed to decrypt with encryption key");
                        result[0] = status;
                        latch.countDown();
                        return;
                    }
                    try {
                        // The spare party carries iv, tag and ciphertext as separate base64
                        // fields, and decryptAes takes them separately along with the decrypted
                        // key.
                        byte[] iv = Base64Converter.fromBase64(spareParty.getString("iv"));
                        byte[] tag = Base64Converter.fromBase64(spareParty.getString("tag"));
                        byte[] encryptedParty = Base64Converter.fromBase64(spareParty.getString("party"));

                        // Decrypt the spare party using the given AES key
                        byte[] cleartextParty = CryptoUtils.decryptAes(cleartextAesKey, iv, tag, encryptedParty);
                        String quorumId = spareParty.getString("quorumId");

                        // Create policy with the spare party
                        Policy policy = new Policy(quorumId, cleartextParty, splitParty);
                        // Add the policy to policy vault
                        policyVault.addPolicy(policy);

                        result[0] = CaspStatus.constructSucceed();
                        latch.countDown();
                    } catch (JSONException | CryptoException e1) {
                        CaspLog.e(TAG, e1.getMessage(), e1);
                        result[0] = CaspStatus.constructFailed(e1);
                        latch.countDown();
                    }
                });
                // Blocks the calling thread until the callback counts down, so the key manager
                // must invoke the callback for this call to return.
                latch.await();
                if(result[0].getCode() != CaspStatus.DY_SUCCESS) {
                    return new CaspRequestUpdate(result[0], "", false);
                }
            }
            // Stage 1 output: the vault travels in the context until the next update persists it,
            // so nothing has been written to storage yet.
            context.put(NEW_VAULT, policyVault.serialize());
            context.put(NEW_VAULT_ID, policyVault.getVaultId());
            context.put(JOIN_POLICY_VAULT_STAGE_1_DONE, "done");
            // true, the opposite of the second pass's "no more requests needed", asks the caller
            // for another round.
            return new CaspRequestUpdate(CaspStatus.constructSucceed(), "", true);
        } catch (JSONException | StorageException | InterruptedException | IOException e) {
            return new CaspRequestUpdate(CaspStatus.constructFailed(e));
        }
    }

    /**
     * Succeeds only when both stage markers are present; the context is cleared in either case.
     */
    public CaspStatus finalizeJoinPolicyVaultRequest(Map<String, String> context) {
        if (!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return CaspStatus.constructByValue(CaspStatus.DY_EINIT);
        }
        if (context.containsKey(JOIN_POLICY_VAULT_STAGE_2_DONE) && context.containsKey(JOIN_POLICY_VAULT_STAGE_1_DONE)) {
            context.clear();
            return CaspStatus.constructSucceed();
        }
        context.clear();
        return CaspStatus.constructFailed();
    }

    /**
     * Starts the join-admin-quorum flow with an empty body and a fresh context.
     */
    public CaspRequest createJoinAdminQuorumRequest(String operationId) {
        Map<String, String> context = new HashMap<>();
        return new CaspRequest("", CaspStatus.constructSucceed(), context);
    }

    private static Charset UTF_8 = StandardCharsets.UTF_8;
    /**
     * Accepts only padded standard base64 made of whole 4-character groups: "QUJD" and "QUI="
     * match, while "QUI", an empty string, and the URL-safe characters '-' and '_' do not.
     */
    public static final String validBase64Regex = "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{4})$";

    /**
     * Same two-pass shape as updateJoinPolicyVaultRequest, but for one spare party that becomes
     * the vault's admin quorum. Here the parsing of the decrypted party, the key and declaration
     * checks, and the context writes all happen inside the key manager callback. The first pass
     * may also return a body that carries the quorum's approval of bnToApprove.
     */
    public CaspRequestUpdate updateJoinAdminQuorumRequest(String responseBody, Map<String, String> context) {
        if (!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return new CaspRequestUpdate(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
        }
        try {
            if (context.containsKey(JOIN_ADMIN_QUORUM_STAGE_1_DONE)) {
                // Second pass: persist the vault built in the first pass, then mark stage 2 and
                // replace the in-memory entry.
                caspStorage.storeData(STORAGE_CONST_POLICY_VAULT_PREFIX + context.get(NEW_VAULT_ID), context.get(NEW_VAULT));
                context.put(JOIN_ADMIN_QUORUM_STAGE_2_DONE, "done");

                // Replace old policy vault of this policy vault or add new one (if doesn't exist)
                policyVaultMap.put(context.get(NEW_VAULT_ID), PolicyVault.deserialize(context.get(NEW_VAULT)));

                return new CaspRequestUpdate(CaspStatus.constructSucceed(), "", false); // no more requests needed
            }

            JsonNode response = Utils.getMapper().readTree(responseBody);
            JsonNode spareParty = response.get("spareParty");

            // Only the encrypted AES key is read before the callback; iv, tag and party are
            // decoded inside it once the key is available.
            byte[] encryptedAesKey = Base64Converter.fromBase64(spareParty.get("key").asText());

            // Decrypt AES key used for encrypting the spare party
            String[] nextRequest = new String[1];

            // The callback writes result and nextRequest; nextRequest stays null when the callback
            // stops early on an error.
            CaspStatus[] result = new CaspStatus[1];
            CountDownLatch latch = new CountDownLatch(1);
            caspKeyManager.decryptWithEncryptionKey(encryptedAesKey, (status, cleartextAesKey) -> {
                try {
                    if(status.getCode() != CaspStatus.DY_SUCCESS) {
                        CaspLog.e(TAG, "failed to decrypt with encryption key");
                        result[0] = status;
                        latch.countDown();
                        return;
                    }
                    byte[] iv = Base64Converter.fromBase64(spareParty.get("iv").asText());
                    byte[] tag = Base64Converter.fromBase64(spareParty.get("tag").asText());
                    byte[] encryptedParty = Base64Converter.fromBase64(spareParty.get("party").asText());

                    // Decrypt the spare party using the given AES key
                    byte[] cleartextParty = CryptoUtils.decryptAes(cleartextAesKey, iv, tag, encryptedParty);
                    String vaultId = response.get("vaultID").asText();
                    // path returns a missing node for an absent field, and asBoolean(false) turns
                    // that into false.
                    boolean splitParty = response.path("splitParty").asBoolean(false);

                    // Create admin quorum with the spare party
                    AdminQuorum adminQuorum = new AdminQuorum(cleartextParty, splitParty);
                    // Create policy vault wrapper
                    // Admin quorum will be used in policy vault
                    PolicyVault policyVault = policyVaultMap.getOrDefault(vaultId, new PolicyVault(vaultId));

                    // Set the admin quorum public key.
                    if (response.has("adminQuorumPublicKey")) {
                        // As in the policy flow, an existing vault is the mapped instance itself;
                        // a mismatch ends the call before any admin quorum is attached.
                        boolean match = policyVault.setAndCheckAdminQuorumPublicKey(response.get("adminQuorumPublicKey").asText());
                        if (!match) {
                            result[0] = CaspStatus.constructFailed("admin quorum public key cannot change");
                            latch.countDown();
                            return;
                        }

                        // Same JWS check as the policy flow: SHA-256 of header.payload against the
                        // URL-safe base64 signature with the hex quorum key, skipped when the
                        // declaration is empty.
                        if (response.has("signedVaultDeclaration") && !response.get("signedVaultDeclaration").asText().isEmpty()) {
                            String[] jws = response.get("signedVaultDeclaration").asText().split("\\.");
                            byte[] data = (jws[0]+"."+jws[1]).getBytes(UTF_8);
                            byte[] sigBn = Utils.fromUrlSafeBase64(jws[2]);
                            boolean res = NativeCrypto.verify(Utils.hexToBytes(response.get("adminQuorumPublicKey").asText()), Utils.sha256(data), sigBn);
                            if (!res) {
                                result[0] = CaspStatus.constructFailed("failed to verify signed vault declaration");
                                latch.countDown();
                                return;
                            }
                            System.out.println(res);
                        }
                    }

                    // The quorum is attached only after both the key check and the declaration
                    // check have passed.
                    policyVault.setAdminQuorum(adminQuorum);
                    // Let the admin quorum approve to the response BN that is in the request
                    if(response.has("bnToApprove")){
                        String bnToApprove = response.get("bnToApprove").asText();
                        String approved = Base64Converter.toBase64(adminQuorum.approve(Base64Converter.fromBase64(bnToApprove)));
                        nextRequest[0] = new JSONObject().put("approvedBn", approved).toString();
                    } else {
                        nextRequest[0] = "";
                    }

                    // Keep the policy vault in the context; it is stored on the next update
                    context.put(NEW_VAULT, policyVault.serialize());
                    context.put(NEW_VAULT_ID, policyVault.getVaultId());
                    // The stage 1 marker is set only after the vault is serialized into the
                    // context; a failure at any earlier step leaves no marker.
                    context.put(JOIN_ADMIN_QUORUM_STAGE_1_DONE, "done");
                    result[0] = CaspStatus.constructSucceed();
                    latch.countDown();
                } catch (JSONException | NativeCryptoException | CryptoException e1) {
                    CaspLog.e(TAG, "failed to update join admin quorum request " + e1.getMessage());
                    result[0] = CaspStatus.constructFailed(e1);
                    latch.countDown();
                }
            });
            latch.await();
            // The status carries any failure; the body is whatever the callback stored, or null if
            // the callback failed before choosing one.
            return new CaspRequestUpdate(result[0], nextRequest[0], true);
        } catch (StorageException | InterruptedException | IOException e) {
            return new CaspRequestUpdate(CaspStatus.constructFailed(e));
        }
    }

    /**
     * Succeeds only with both stage markers; the context is cleared in either case.
     */
    public CaspStatus finalizeJoinAdminQuorumRequest(Map<String, String> context) {
        if (!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return CaspStatus.constructByValue(CaspStatus.DY_EINIT);
        }
        if (context.containsKey(JOIN_ADMIN_QUORUM_STAGE_1_DONE) && context.containsKey(JOIN_ADMIN_QUORUM_STAGE_2_DONE)) {
            context.clear();
            return CaspStatus.constructSucceed();
        }
        context.clear();
        return CaspStatus.constructFailed();
    }

    /**
     * Returns null instead of a status when not activated; malformed JSON reaches the caller as
     * JSONException.
     */
    public CaspAuthenticationRequest parseAuthenticationRequestFromResponse(String responseBody) throws JSONException {
        if (!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return null;
        }

        JSONObject response = new JSONObject(responseBody);

        CaspAuthenticationRequest request = new CaspAuthenticationRequest(response);
        CaspLog.d(TAG, "successfully parsed authentication request");

        return request;
    }

    public Optional<String> getResponseSignKey() {
        return this.responseSignKey;
    }

    public static CaspRawSdk instance(){
        return instance;
    }

    /**
     * The field is static and is assigned only here and at initialization, so after this call
     * instance() returns null for the rest of the process.
     */
    public static void release(){
        if(instance != null){
            instance = null;
        }
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * Throws IllegalStateException rather than returning null before activation.
     */
    public String getParticipantId() {
        if(!activated)
            throw new IllegalStateException("Activate SDK before use");
        return participantId;
    }

    /**
     * Binds the storage and key manager, wipes all in-memory state, and rebuilds it from storage.
     * Every stored key is loaded into a map first. Activation depends only on the presence of the
     * "activated" key, and shares and policy vaults are restored only for an activated
     * participant. Any exception returns the "bad init data" status, and fields set before the
     * failure keep their values.
     */
    public CaspStatus init(CaspStorage caspStorage, CaspKeyManager caspKeyManager) {
        this.caspKeyManager = caspKeyManager;
        this.caspStorage = caspStorage;
        // start from what the storage holds, not from an earlier participant's state
        parties.clear();
        splitParties.clear();
        policyVaultMap.clear();
        // The chained assignment nulls all three; they are filled in below only when storage holds
        // them.
        participantId = serverSignKey = serverEncryptionKey = null;
        responseSignKey = Optional.empty();

        try {
            // Load all keys and data from storage
            List<String> keys = caspStorage.listKeys();
            Map<String, String> storageContent = new HashMap<>();
            for(String key : keys) {
                storageContent.put(key, caspStorage.loadData(key));
            }

            activated = storageContent.containsKey(STORAGE_PREFIX_ACTIVATED);
            // Boolean.parseBoolean returns false for a missing (null) value, so a participant with
            // no stored flag counts as online.
            isOffline = Boolean.parseBoolean(storageContent.get(STORAGE_PREFIX_IS_OFFLINE));
            // Empty storage means nothing to restore: everything stays cleared and the call still
            // succeeds.
            if(storageContent.size() != 0){
                // Load the offline server keys
                if (storageContent.containsKey(STORAGE_PREFIX_OFFLINE_ENC_KEY))
                    serverEncryptionKey  = storageContent.get(STORAGE_PREFIX_OFFLINE_ENC_KEY);
                if (storageContent.containsKey(STORAGE_PREFIX_OFFLINE_SIGN_KEY))
                    serverSignKey = storageContent.get(STORAGE_PREFIX_OFFLINE_SIGN_KEY);
                if(storageContent.containsKey(STORAGE_PREFIX_RESPONSE_SIGN_KEY))
                    responseSignKey = Optional.of(storageContent.get(STORAGE_PREFIX_RESPONSE_SIGN_KEY));
                if (activated) {
                    participantId = storageContent.get(STORAGE_PREFIX_PARTICIPANT_ID);
                    // Routes keys by their shape. Any key containing "policyvault." holds a
                    // serialized PolicyVault, which is filed under the id it carries rather than
                    // under the key. Keys starting with "vault." or "split.share." hold base64
                    // shares whose vault id is the key without its prefix, so "split.share.v7"
                    // restores splitParties["v7"]. Activation records match none of these
                    // branches.
                    for(String key : keys) {
                        if (key.contains(STORAGE_CONST_POLICY_VAULT_PREFIX)) {
                            String serializedData = caspStorage.loadData(key);
                            PolicyVault vault = PolicyVault.deserialize(serializedData);
                            policyVaultMap.put(vault.getVaultId(), vault);
                        } else if(key.startsWith(STORAGE_CONST_VAULT_PREFIX)) {
                            parties.put(key.replace(STORAGE_CONST_VAULT_PREFIX, ""),
                                    Base64Converter.fromBase64(caspStorage.loadData(key)));
                        } else if(key.startsWith(STORAGE_CONST_SPLIT_SHARE_PREFIX)) {
                            splitParties.put(key.replace(STORAGE_CONST_SPLIT_SHARE_PREFIX, ""),
                                    Base64Converter.fromBase64(caspStorage.loadData(key)));
                        }
                    }
                }
            }

            CaspLog.i(TAG, "CASP SDK successfully initialized");
        } catch(Exception e) {
            e.printStackTrace();
            return new CaspStatus("bad init data");
        }

        return CaspStatus.constructSucceed();
    }

    /**
     * Builds the activation body from the given keys and access code, plus a context carrying what
     * updateActivationResponse must persist. It has no activation check, and it sets participantId
     * on the instance at once.
     */
    public CaspRequest createActivationRequest(String participantId,
                                               String encryptionKey,
                                               String authKey,
                                               String activationCode,
                                               String pushToken,
                                               CaspSdk.DeviceType deviceType,
                                               boolean isOffline,
                                               Optional<String> serverEncryptKey,
                                               Optional<String> serverSignKey)
    {
        Map<String, String> context = new HashMap<>();
        try {
            JSONObject body = new JSONObject()
                    .put("accessCode", activationCode)
                    .put("authenticationKey", authKey)
                    .put("encryptionKey", encryptionKey)
                    .put("cryptoMechanism", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
                    .put("deviceType", deviceType.toString())
                    ;

            // A null or empty push token is left out of the body, but an empty one still goes into
            // the context below, where updateActivationResponse skips it.
            if(pushToken != null && !pushToken.equals("")) {
                body.put("pushToken", pushToken);
            }

            this.participantId = participantId;
            context.put(PARTICIPANT_ID, participantId);
            context.put(IS_OFFLINE, String.valueOf(isOffline));
            // Offline activation needs both server keys; if either is missing, the
            // IllegalArgumentException is turned by the catch into a failed request with a null
            // body.
            if(isOffline){
                if(!serverEncryptKey.isPresent() || !serverSignKey.isPresent()) {
                    throw new IllegalArgumentException();
                }
                context.put(SERVER_ENCRYPT_KEY, serverEncryptKey.get());
                context.put(SERVER_SIGN_KEY, serverSignKey.get());
            }

            if(pushToken != null){
                context.put(PARTICIPANT_PUSH_TOKEN, pushToken);
            }

            return new CaspRequest(body.toString(), CaspStatus.constructSucceed(), context);
        } catch (Throwable e) {
            return new CaspRequest(null, CaspStatus.constructFailed(e), context);
        }
    }

    /**
     * Persists the activation and then sets the in-memory flag. It needs the context from
     * createActivationRequest but no prior activation. Storage is written in order: push token,
     * activated flag, participant id, offline flag, offline keys, then the optional
     * responseSignKey from the response. If a write or the JSON parse fails, the call fails and
     * activated stays false in memory, while storage keeps whatever was already written.
     */
    public CaspRequestUpdate updateActivationResponse(String responseText, Map<String, String> context) {
        if (!context.containsKey(PARTICIPANT_ID)) {
            CaspLog.e(TAG, "wrong state");
            return new CaspRequestUpdate(CaspStatus.constructFailed("wrong state"));
        }
        participantId = context.get(PARTICIPANT_ID);
        try {
            if (context.get(PARTICIPANT_PUSH_TOKEN) != null && !context.get(PARTICIPANT_PUSH_TOKEN).isEmpty())
                caspStorage.storeData(STORAGE_PREFIX_PARTICIPANT_PUSH_TOKEN, context.get(PARTICIPANT_PUSH_TOKEN));
            caspStorage.storeData(STORAGE_PREFIX_ACTIVATED, "true");
            caspStorage.storeData(STORAGE_PREFIX_PARTICIPANT_ID, participantId);
            caspStorage.storeData(STORAGE_PREFIX_IS_OFFLINE, context.get(IS_OFFLINE));
            if(Boolean.parseBoolean(context.get(IS_OFFLINE))){
                isOffline = true;
                serverEncryptionKey = context.get(SERVER_ENCRYPT_KEY);
                serverSignKey = context.get(SERVER_SIGN_KEY);
                caspStorage.storeData(STORAGE_PREFIX_OFFLINE_ENC_KEY, context.get(SERVER_ENCRYPT_KEY));
                caspStorage.storeData(STORAGE_PREFIX_OFFLINE_SIGN_KEY, context.get(SERVER_SIGN_KEY));
            }
            JsonNode response = Utils.getMapper().readTree(responseText);
            // The response sign key is optional, and both the field and storage are updated only
            // when the response names one.
            if(response.has("responseSignKey")){
                String key = response.get("responseSignKey").asText();
                this.responseSignKey = Optional.of(key);
                caspStorage.storeData(STORAGE_PREFIX_RESPONSE_SIGN_KEY, key);
            }
        } catch (Exception e) {
            CaspLog.e(TAG, "failed to activate participant", e);
            return new CaspRequestUpdate(CaspStatus.constructFailed(e), null, false);
        }
        this.activated = true;
        return new CaspRequestUpdate(CaspStatus.constructSucceed(), null, false);
    }

    /**
     * Only clears the context; unlike the other finalize calls it checks neither activation nor
     * any stage marker.
     */
    public CaspStatus finalizeActivation(Map<String, String> context) {
        context.clear();
        return CaspStatus.constructSucceed();
    }

    /**
     * Starts the vault-join flow with an empty body and a fresh context.
     */
    public CaspRequest createVaultPartyRequest(String operationId) {
        Map<String, String> context = new HashMap<>();
        return new CaspRequest("", CaspStatus.constructSucceed(), context);
    }

    /**
     * Two-pass handler for joining an ordinary or split vault. Unlike the policy flows, the first
     * pass both decrypts the share and persists it, to the map and to storage, so the second pass
     * only marks stage 2. A share arriving for a vault id already held replaces the earlier one.
     */
    public CaspRequestUpdate updateVaultPartyResponse(String responseBody, Map<String, String> context) {
        if (!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return new CaspRequestUpdate(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
        }
        if (context.containsKey(JOIN_VAULT_STAGE_1_DONE)) {
            context.put(JOIN_VAULT_STAGE_2_DONE, "done");
            return new CaspRequestUpdate(CaspStatus.constructSucceed(), "", false); // no more requests needed
        }

        try {
            JSONObject response = new JSONObject(responseBody);

            byte[] encryptedAesKey = Base64Converter.fromBase64(response.getString("key"));
            CaspStatus[] result = new CaspStatus[1];
            CountDownLatch latch = new CountDownLatch(1);
            caspKeyManager.decryptWithEncryptionKey(encryptedAesKey, (status, cleartextAesKey) -> {
                try {
                    if(status.getCode() != CaspStatus.DY_SUCCESS) {
                        CaspLog.e(TAG, "failed to decrypt with encryption key");
                        result[0] = status;
                        latch.countDown();
                        return;
                    }
                    byte[] iv = Base64Converter.fromBase64(response.getString("iv"));
                    byte[] tag = Base64Converter.fromBase64(response.getString("tag"));
                    byte[] encryptedParty = Base64Converter.fromBase64(response.getString("party"));
                    byte[] cleartextParty = CryptoUtils.decryptAes(cleartextAesKey, iv, tag, encryptedParty);

                    String vaultId = response.getString("vaultID");
                    boolean splitParty = response.has("splitParty") && response.getBoolean("splitParty");

                    // The splitParty flag chooses both the map and the storage prefix; storage
                    // holds base64, which init decodes back into the same map.
                    if(splitParty) {
                        splitParties.put(vaultId, cleartextParty);
                        caspStorage.storeData(STORAGE_CONST_SPLIT_SHARE_PREFIX + vaultId,
                                             Base64Converter.toBase64(cleartextParty));
                    } else {
                        parties.put(vaultId, cleartextParty);
                        caspStorage.storeData(STORAGE_CONST_VAULT_PREFIX + vaultId,
                                             Base64Converter.toBase64(cleartextParty));
                    }
                    // Marked inside the callback after the share is stored; a decryption or
                    // storage failure leaves no marker and finalizeVaultParty then fails.
                    context.put(JOIN_VAULT_STAGE_1_DONE, "done");
                    result[0] = CaspStatus.constructSucceed();
                    latch.countDown();
                } catch (JSONException | StorageException | CryptoException e1) {
                    CaspLog.e(TAG, "failed to update join admin quorum request " + e1.getMessage());
                    result[0] = CaspStatus.constructFailed(e1);
                    latch.countDown();
                }
            });
            // Waits for the callback, so this call returns only after the share has been stored or
            // the attempt has failed.
            latch.await();
            return new CaspRequestUpdate(result[0], "", true);
        } catch (JSONException | InterruptedException e) {
            return new CaspRequestUpdate(CaspStatus.constructFailed(e));
        }
    }

    public CaspStatus finalizeVaultParty(Map<String, String> context) {
        if (!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return CaspStatus.constructByValue(CaspStatus.DY_EINIT);
        }
        if (context.containsKey(JOIN_VAULT_STAGE_1_DONE) && context.containsKey(JOIN_VAULT_STAGE_2_DONE)) {
            context.clear();
            return CaspStatus.constructSucceed();
        }
        context.clear();
        return CaspStatus.constructFailed();
    }

    /**
     * Picks how the approval will be answered by checking, in order: a policy vault with a
     * non-empty policyId, a policy vault, an ordinary share, and a split share;
     * updateApprovalResponse follows the same order. A known policy vault with policyId "p1" gets
     * VAULT_ID and POLICY_ID, while the same vault with policyId "" gets only VAULT_ID and is
     * answered by its admin quorum. A vault in none of the maps fails with "did not enroll in
     * vault".
     */
    public CaspRequest createApprovalRequest(CaspOperation operation) {
        if(!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return new CaspRequest(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
        }
        Map<String, String> context = new HashMap<>();

        if (policyVaultMap.containsKey(operation.vaultId) && !operation.policyId.equals("")) {
            context.put(VAULT_ID, operation.vaultId);
            context.put(POLICY_ID, operation.policyId);
            return new CaspRequest("", CaspStatus.constructSucceed(), context);
        } else if (policyVaultMap.containsKey(operation.vaultId)) {
            context.put(VAULT_ID, operation.vaultId);
            return new CaspRequest("", CaspStatus.constructSucceed(), context);
        } else if (parties.containsKey(operation.vaultId)) {
            context.put(VAULT_ID, operation.vaultId);
            return new CaspRequest("", CaspStatus.constructSucceed(), context);
        } else if (splitParties.containsKey(operation.vaultId)) {
            context.put(VAULT_ID, operation.vaultId);
            return new CaspRequest("", CaspStatus.constructSucceed(), context);
        }

        CaspLog.e(TAG, "did not enroll in vault");
        return new CaspRequest(CaspStatus.constructFailed("did not enroll in vault"));
    }

    /**
     * Rebuilds the sign request from the response's publicKeys, dataToSign, rawTransactions and
     * optional details. It then checks every entry under
     * collectedDataGroups.dataCollectionGroups[i].collectedData[j] against that request and the
     * declaration. Returns false at the first failing entry, and true when all pass, including
     * when there are no groups.
     */
    private boolean validateCollectedDataGroups(JsonNode responseJson, SignedVaultDeclaration signedVaultDeclaration) throws Exception {
        SignRequest signRequest = new SignRequest(
                Utils.getMapper().convertValue(responseJson.get("publicKeys"), new TypeReference<List<String>>(){}),
                Utils.getMapper().convertValue(responseJson.get("dataToSign"), new TypeReference<List<String>>(){}),
                Utils.getMapper().convertValue(responseJson.get("rawTransactions"), new TypeReference<List<String>>(){}),
                Optional.ofNullable(responseJson.has("details") ? responseJson.get("details").asText() : null));

        ArrayNode dataCollectionGroups = responseJson.get("collectedDataGroups").withArray("dataCollectionGroups");
        for (int i = 0; i < dataCollectionGroups.size(); i++) {
            ArrayNode groupCollectedData = dataCollectionGroups.get(i).withArray("collectedData");

            for (int j = 0; j < groupCollectedData.size(); j++) {
                DataCollectorUniqueData dataCollectorUniqueData = createDataCollectorUniqueData(groupCollectedData.get(j),
                                                    responseJson.get("operationId").asText(),
                                                    signedVaultDeclaration.signedVaultDeclarationJws,
                                                    signRequest);
                if(!dataCollectorUniqueData.verify(signedVaultDeclaration)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies one entry's data map, dataCollectorDetails id and authenticationKey, and
     * signedUniqueData, together with the shared operation id, declaration JWS and sign request,
     * into the object whose encode() the collector's signature covers.
     */
    private DataCollectorUniqueData createDataCollectorUniqueData(JsonNode dcCollectedData,
                                                                  String operationId,
                                                                  String signedVaultDeclaration,
                                                                  SignRequest signRequest) {
        DataCollectorUniqueData dataCollectorUniqueData = new DataCollectorUniqueData();
        dataCollectorUniqueData.operationId = operationId;
        dataCollectorUniqueData.signRequest = signRequest;
        dataCollectorUniqueData.signedVaultDeclaration = signedVaultDeclaration;
        dataCollectorUniqueData.collectedData = Utils.fromJson(dcCollectedData.get("data").toString(), new TypeReference<Map<String, String>>(){});
        dataCollectorUniqueData.dataCollectorId = dcCollectedData.get("dataCollectorDetails").get("id").asText();
        dataCollectorUniqueData.dcAuthenticationKey = dcCollectedData.get("dataCollectorDetails").get("authenticationKey").asText();
        dataCollectorUniqueData.signedUniqueData = dcCollectedData.get("signedUniqueData").asText();
        return dataCollectorUniqueData;
    }

    /**
     * First pass: if the vault has a known admin quorum key, the signed vault declaration must
     * verify, and any collected data must verify too. Each base64 entry of data is then answered
     * by the chosen share, and the answers come back as {"signResults":[...]} in the same order,
     * with another round requested. The second pass ignores the body and only marks stage 2.
     */
    public CaspRequestUpdate updateApprovalResponse(String responseBody, Map<String, String> context) {
        if(!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use " + responseBody);
            return new CaspRequestUpdate(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
        }
        if (context.containsKey(APPROVE_STAGE_1_DONE)) {
            context.put(APPROVE_STAGE_2_DONE, "true");
            return new CaspRequestUpdate(CaspStatus.constructSucceed(), null, false);
        }
        if(!context.containsKey(VAULT_ID)) {
            return new CaspRequestUpdate(CaspStatus.constructFailed("bad state. missing vault vaultId"));
        }

        try {
            String vaultId = context.get(VAULT_ID);
            JsonNode responseBodyJson = Utils.getMapper().readTree(responseBody);

            // Vaults without a stored admin quorum key, which includes every ordinary and split
            // share, skip the declaration and collected-data checks entirely.
            Optional<String> adminQuorumPublicKey = getAdminQuorumPublicKey(vaultId);

            if(adminQuorumPublicKey.isPresent()) {
                Optional<SignedVaultDeclaration> signedVaultDeclaration = createAndVerifySignedVaultDeclaration(adminQuorumPublicKey.get(), responseBodyJson);
                if(!signedVaultDeclaration.isPresent()) {
                    return new CaspRequestUpdate(CaspStatus.constructFailed("signed vault declaration verification failed."));
                }

                if (responseBodyJson.has("collectedDataGroups") && !validateCollectedDataGroups(responseBodyJson, signedVaultDeclaration.get())) {
                    return new CaspRequestUpdate(CaspStatus.constructFailed("collected data verification failed."));
                }
            }

            JSONObject response = new JSONObject(responseBody);
            JSONArray data = response.getJSONArray("data");
            JSONArray results = new JSONArray();
            for(int i = 0; i < data.length(); i ++) {
                byte[] encBn = Base64Converter.fromBase64(data.getString(i));
                byte[] partyResult;
                // Same precedence as createApprovalRequest. A policy vault without an admin quorum
                // fails with more set to true, and stage 1 stays unmarked.
                if (context.containsKey(POLICY_ID)) {
                    partyResult = policyVaultMap.get(vaultId).getPolicy(context.get(POLICY_ID)).approve(encBn);
                } else if (policyVaultMap.containsKey(vaultId)) {
                    PolicyVault policyVault = policyVaultMap.get(vaultId);
                    if (!policyVault.getAdminQuorum().isPresent()) {
                        return new CaspRequestUpdate(CaspStatus.constructFailed("participant is not admin in vault " + vaultId), null, true);
                    }
                    partyResult = policyVault.getAdminQuorum().get().approve(encBn);
                } else if (parties.containsKey(vaultId)) {
                    byte[] party = parties.get(vaultId);
                    // Ordinary shares are answered through Party.partyResults and split shares
                    // through Party.response.
                    partyResult = Party.partyResults(party, encBn);
                } else if (splitParties.containsKey(vaultId)) {
                    byte[] splitParty = splitParties.get(vaultId);
                    partyResult = Party.response(splitParty, encBn);
                } else {
                    return new CaspRequestUpdate(CaspStatus.constructFailed("participant is not a member of vault " + vaultId), null, true);
                }
                results.put(Base64Converter.toBase64(partyResult));
            }
            JSONObject postBody = new JSONObject().put("signResults", results);
            // Marked only after every entry has been answered; any failure above returns before
            // this point.
            context.put(APPROVE_STAGE_1_DONE, "true");
            return new CaspRequestUpdate(CaspStatus.constructSucceed(), postBody.toString(), true);
        } catch (JSONException | NativeCryptoException e) {
            return new CaspRequestUpdate(CaspStatus.constructFailed(e));
        } catch (Exception e) {
            return new CaspRequestUpdate(CaspStatus.constructFailed(e));
        }
    }

    /**
     * Empty when the vault is not a policy vault or when its policy vault holds no admin quorum
     * key.
     */
    private Optional<String> getAdminQuorumPublicKey(String vaultId) {
        Optional<String> adminQuorumPublicKey = Optional.empty();
        if(policyVaultMap.containsKey(vaultId)
                && policyVaultMap.get(vaultId).getAdminQuorumPublicKey().isPresent()) {
            adminQuorumPublicKey = Optional.of(policyVaultMap.get(vaultId).getAdminQuorumPublicKey().get());
        }
        return adminQuorumPublicKey;
    }

    /**
     * Empty when the JWS cannot be parsed or its signature fails against the stored admin quorum
     * key. Other construction errors, such as a payload that is not JSON, are thrown, and
     * updateApprovalResponse turns them into a failed status.
     */
    private Optional<SignedVaultDeclaration> createAndVerifySignedVaultDeclaration(String adminQuorumPublicKey, JsonNode responseBodyJson) throws Exception {
        SignedVaultDeclaration signedVaultDeclaration;
        try {
            signedVaultDeclaration = new SignedVaultDeclaration(responseBodyJson.get("signedVaultDeclaration").asText(), adminQuorumPublicKey);
        } catch (ParseException e) {
            CaspLog.e(TAG, "Signed vault declaration parsing failed. " + responseBodyJson.get("signedVaultDeclaration").asText());
            return Optional.empty();
        }

        if (!signedVaultDeclaration.verify()) {
            CaspLog.e(TAG, "Signed vault declaration verification failed. " + responseBodyJson.get("signedVaultDeclaration").asText());
            return Optional.empty();
        }
        return Optional.of(signedVaultDeclaration);
    }

    /**
     * Looks only for APPROVE_STAGE_2_DONE, which updateApprovalResponse sets only after a first
     * pass that marked stage 1.
     */
    public CaspStatus finalizeApproval(Map<String, String> context) {
        if (!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return CaspStatus.constructByValue(CaspStatus.DY_EINIT);
        }
        if (context.containsKey(APPROVE_STAGE_2_DONE)) {
            context.clear();
            return CaspStatus.constructSucceed();
        }
        context.clear();
        return CaspStatus.constructFailed();
    }

    /**
     * Declining carries no data: an empty body and an empty context, behind only the activation
     * gate.
     */
    public CaspRequest createDeclineRequest(CaspOperation operation){
        Map<String, String> context = new HashMap<>();
        if(!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return new CaspRequest(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
        }
        return new CaspRequest("", CaspStatus.constructSucceed(), context);
    }

    public CaspRequestUpdate updateDeclineResponse(String responseBody) {
        if(!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return new CaspRequestUpdate(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
        }
        return new CaspRequestUpdate(CaspStatus.constructSucceed(), "", false);
    }

    public CaspStatus finalizeDecline() {
        if(!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return CaspStatus.constructByValue(CaspStatus.DY_EINIT);
        } else {
            CaspLog.d(TAG, "successfully declined operation");
            return CaspStatus.constructSucceed();
        }
    }

    /**
     * Builds a CaspVault from the response. For a vault held as a policy vault, it also records
     * the admin quorum key the response carries and writes the vault to storage. That write
     * happens after the key check and before the declaration is verified; an empty declaration
     * skips the verification.
     */
    public Pair<CaspStatus, CaspVault> parseVaultInfo(String responseBody) {
        if(!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return Pair.of(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
        }

        try {
            JSONObject response = new JSONObject(responseBody);
            CaspVault vault = new CaspVault(response);

            if (policyVaultMap.containsKey(vault.id)) {
                PolicyVault policyVault = policyVaultMap.get(vault.id);
                // Set the admin quorum public key.
                if (response.has("adminQuorumPublicKey")) {
                    boolean match = policyVault.setAndCheckAdminQuorumPublicKey(response.getString("adminQuorumPublicKey"));
                    if (!match) {
                        return Pair.of(CaspStatus.constructFailed("admin quorum public key cannot change"), null);
                    }

                    caspStorage.storeData(STORAGE_CONST_POLICY_VAULT_PREFIX + policyVault.getVaultId(), policyVault.serialize());

                    if (response.has("signedVaultDeclaration")) {
                        String signedVaultDeclaration = response.getString("signedVaultDeclaration");
                        if (!signedVaultDeclaration.isEmpty()) {
                            String[] jws = signedVaultDeclaration.split("\\.");
                            byte[] data = (jws[0] + "." + jws[1]).getBytes(UTF_8);
                            byte[] sigBn = Utils.fromUrlSafeBase64(jws[2]);
                            boolean res = NativeCrypto.verify(Utils.hexToBytes(response.getString("adminQuorumPublicKey")), Utils.sha256(data), sigBn);
                            if (!res)
                                return Pair.of(CaspStatus.constructFailed("failed to verify signed vault declaration"), null);
                        }
                    }
                }
            }

            CaspLog.d(TAG, "successfully parsed vault info");
            return Pair.of(CaspStatus.constructSucceed(), vault);
        } catch (Exception e) {
            return Pair.of(CaspStatus.constructFailed(e), null);
        }
    }

    /**
     * Keeps the server's order but drops entries whose status is exactly "DEACTIVATED"; the
     * constant-first equals treats a null status as active.
     */
    public Pair<CaspStatus, List<CaspVault>> parseVaultsInfo(String responseBody) {
        if (!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return Pair.of(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
        }

        List<CaspVault> vaults = new ArrayList<>();
        try {
            JSONArray response = new JSONArray(responseBody);

            for (int i = 0; i < response.length(); i++) {
                CaspVault caspVault = new CaspVault(response.getJSONObject(i));
                //	Filter out deactivated vaults
                if (!"DEACTIVATED".equals(caspVault.status)) {
                    vaults.add(caspVault);
                }

            }

            CaspLog.d(TAG, "successfully parsed vaults info");
            return Pair.of(CaspStatus.constructSucceed(), vaults);
        } catch (JSONException e) {
            return Pair.of(CaspStatus.constructFailed(e), null);
        }
    }

    /**
     * Wraps the response in a CaspParticipant; malformed JSON gives a failed status and a null
     * participant.
     */
    public Pair<CaspStatus, CaspParticipant> parseParticipantInfo(String responseBody) {
        if (!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return Pair.of(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
        }

        try {
            JSONObject response = new JSONObject(responseBody);
            CaspParticipant participant = new CaspParticipant(response);

            CaspLog.d(TAG, "successfully parsed participant info");
            return Pair.of(CaspStatus.constructSucceed(), participant);
        } catch (JSONException e) {
            return Pair.of(CaspStatus.constructFailed(e), null);
        }
    }

    /**
     * Keeps the server's order, and any malformed element fails the whole list.
     */
    public Pair<CaspStatus, List<CaspOperation>> parseOperations(String responseBody) {
        if(!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return Pair.of(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
        }

        try {
            JSONArray response = new JSONArray(responseBody);

            List<CaspOperation> operations = new ArrayList<>(response.length());
            for (int i = 0; i < response.length(); i++) {
                operations.add(new CaspOperation(response.getJSONObject(i)));
            }

            return Pair.of(CaspStatus.constructSucceed(), operations);
        } catch (JSONException e) {
            return Pair.of(CaspStatus.constructFailed(e), null);
        }
    }

    /**
     * Reads an offline participant's operations from an encrypted file instead of the server; it
     * needs isOffline but not the activation flag. The file must carry strict padded base64 data,
     * iv, tag, key and sig, plus a participantId equal to this participant's id ignoring case. The
     * server's DER signature over the SHA-256 of the encrypted data is checked before anything is
     * decrypted. Results reach the listener from the key manager callback, and this method does
     * not wait for them.
     */
    public void parseOperations(String operationsRequestString, CaspSdk.OperationsLoadedListener listener) {

        if(!isOffline) {
            String err = "Online participant lists operations directly from server. No need for offline operations file";
            CaspLog.e(TAG, err);
            listener.done(new CaspStatus(CaspStatus.DY_EINIT, err), null);
            return;
        }

        CaspSdk.OfflineParticipantsEncryptedOperationsRequest request;
        try {
            request = Utils.fromJson(operationsRequestString, CaspSdk.OfflineParticipantsEncryptedOperationsRequest.class);
        }
        catch (JsonParsingExecption j) {
            CaspLog.e(TAG, "operations file malformed");
            listener.done(CaspStatus.constructFailed(j), null);
            return;
        }
        // Each field check starts with a null test, so a missing field fails the format check
        // instead of throwing; a key written in URL-safe base64 is also rejected as malformed.
        if((request.data != null && request.data.matches(validBase64Regex)) &&

            (request.iv != null && request.iv.matches(validBase64Regex)) &&
                (request.tag != null && request.tag.matches(validBase64Regex)) &&
                (request.key != null && request.key.matches(validBase64Regex)) &&
                (request.participantId != null) &&
                (request.sig != null && request.sig.matches(validBase64Regex))
        ) {

            if(!participantId.equalsIgnoreCase(request.participantId)) {
                System.out.println("Participant ID does not match");
                listener.done(CaspStatus.constructFailed("Participant ID does not match"), null);
               return;
            }

            byte[] key = Utils.hexToBytes(serverSignKey);
            byte[] encryptedData = Base64Converter.fromBase64(request.data);
            byte[] encryptedDataSig = Base64Converter.fromBase64(request.sig);
            // The signature covers the ciphertext, so a file whose data was altered is rejected
            // before the AES key is decrypted.
            if (!NativeCrypto.verifySignDer(key, Utils.sha256(encryptedData), encryptedDataSig)) {
                CaspLog.e(TAG, "failed to verify CASP server signature");
                listener.done(CaspStatus.constructFailed("failed to verify CASP server signature"), null);
                return;
            }

            // Unlike the update handlers, there is no latch here; every outcome, success or
            // failure, is reported through listener.done with a null list on failure.
            caspKeyManager.decryptWithEncryptionKey(Base64Converter.fromBase64(request.key), (CaspStatus status, byte[] cleartextAesKey) -> {
                try {
                    if (status.getCode() != CaspStatus.DY_SUCCESS) {
                        CaspLog.e(TAG, "failed to decrypt data from the server. Check the command and then try again");
                        listener.done(CaspStatus.constructFailed("failed to decrypt data from the server. Check the command and then try again"), null);
                        return;
                    }
                    byte[] iv = Base64Converter.fromBase64(request.iv);
                    byte[] tag = Base64Converter.fromBase64(request.tag);
                    byte[] encryptedOperations = Base64Converter.fromBase64(request.data);

                    byte[] decryptedOperations;
                    try {
                        decryptedOperations = CryptoUtils.decryptAes(cleartextAesKey, iv, tag, encryptedOperations);
                    } catch (CryptoException e) {
                        CaspLog.e(TAG, "failed to decrypt with encryption key");
                        listener.done(CaspStatus.constructFailed("failed to decrypt with encryption key"), null);
                        return;
                    }

                    String clearTextOperations = new String(decryptedOperations, StandardCharsets.UTF_8);

                    List<CaspOperation> results = new ArrayList<>();
                    JSONArray operations = new JSONArray(clearTextOperations);
                    // Classifies each decrypted entry by its fields, in this order: spareParty
                    // marks an admin quorum join, spareParties a policy vault join,
                    // operationsInformation with operationsData a regular operation, and tag, iv,
                    // party and key a vault share join. An entry with both spareParty and tag is
                    // therefore an admin quorum join. For the join kinds, the entry gets an
                    // operationKind and an empty description, and its own JSON with those two
                    // fields becomes the operation data. An unrecognized entry fails the whole
                    // file.
                    for (int i = 0; i < operations.length(); i++) {
                        JSONObject operation = operations.getJSONObject(i);
                        if (operation.has("spareParty")) {
                            //Admin quorum operations
                            operation.put("operationKind", CaspOperation.Kind.JOIN_ADMIN_QUORUM.toString());
                            operation.put("operationDescription", "");
                            CaspOperation caspOperation = new CaspOperation(operation, operation.toString(0)); //constructed from data portion
                            results.add(caspOperation);
                        } else if (operation.has("spareParties")) {
                            //Policies operations
                            operation.put("operationKind", CaspOperation.Kind.JOIN_POLICY_VAULT.toString());
                            operation.put("operationDescription", "");
                            CaspOperation caspOperation = new CaspOperation(operation, operation.toString(0)); //constructed from data portion
                            results.add(caspOperation);
                        } else if (operation.has("operationsInformation") && operation.has("operationsData")) {
                            CaspOperation caspOperation = new CaspOperation(operation.getJSONObject("operationsInformation"), operation.getJSONObject("operationsData").toString());
                            results.add(caspOperation);
                        } else if (operation.has("tag") && operation.has("iv") && operation.has("party") && operation.has("key")) {
                            //regular vault share operations
                            operation.put("operationKind", CaspOperation.Kind.JOIN_VAULT.toString());
                            operation.put("operationDescription", "");
                            CaspOperation caspOperation = new CaspOperation(operation, operation.toString(0)); //constructed from data portion
                            results.add(caspOperation);
                        } else {
                            CaspLog.e(TAG, "failed to parse operations from server");
                            listener.done(CaspStatus.constructFailed("failed to parse operations from server"), null);
                            return;
                        }
                    }
                    // An empty decrypted array still succeeds, with an empty list.
                    listener.done(CaspStatus.constructSucceed(), results);
                } catch (Exception e) {
                    listener.done(CaspStatus.constructFailed(e), null);
                }
            });
        }
        else {
            CaspLog.e(TAG, "operations file malformed");
            listener.done(CaspStatus.constructFailed("operations file malformed"), null);
        }

    }

    /**
     * Before activation the count is null; malformed JSON or a missing count gives -1 with a
     * failed status.
     */
    public Pair<CaspStatus, Integer> parseOperationsCount(String responseBody){
        if(!activated) {
            CaspLog.e(TAG, "The participant is not activated. Please activate before use");
            return Pair.of(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
        }
        try {
            JSONObject response = new JSONObject(responseBody);

            int count = response.getInt("count");
            return Pair.of(CaspStatus.constructSucceed(), count);
        } catch (JSONException e) {
            return Pair.of(CaspStatus.constructFailed(), -1);
        }

    }

    /**
     * Needs no activation. Returns the response's version string, or a failed status with "" for a
     * null body or a response whose version cannot be read.
     */
    public Pair<CaspStatus, String> parseDetailedServerStatus(String responseBody) {
        if(responseBody != null)
        {
            try {
                JSONObject response = new JSONObject(responseBody);
                String version = response.getString("version");
                if (version != null){
                    return new Pair<CaspStatus, String>(CaspStatus.constructSucceed(), version);
                }
                else{
                    return new Pair<CaspStatus, String>(CaspStatus.constructFailed(), "");
                }
            } catch (JSONException e) {
                return new Pair<CaspStatus, String>(CaspStatus.constructFailed(), "");
            }
        }
        return new Pair<CaspStatus, String>(CaspStatus.constructFailed(), "");
    }

    /**
     * True when the vault id is in any of the three maps that createApprovalRequest accepts, and
     * false before activation.
     */
    public boolean isPartyExists(String vaultId){

        if(!activated) {
            CaspLog.e(TAG, "The participant is not activated.");
            return false;
        }
        try{

            if (policyVaultMap.containsKey(vaultId)) {
                return true;
            } else if (parties.containsKey(vaultId)) {
                return true;
            } else if (splitParties.containsKey(vaultId)) {
                return true;
            }
            return false;
        }catch (Exception e){
            CaspLog.e(TAG, "The vault " + vaultId + " is not active.", e);
            return false;
        }

    }
}
