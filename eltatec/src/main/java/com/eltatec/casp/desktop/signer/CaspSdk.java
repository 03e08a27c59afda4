/*
 * Drives a participant's lifecycle against a REST server: online and file-based offline
 * activation, vault and admin-quorum joins, operation approval and decline, authentication
 * requests, and status and info queries. Most public calls first check the initialized flag that
 * init sets. They then build a request through the shared CaspRawSdk, fetch or post over
 * CaspRestClient, feed the server reply back to CaspRawSdk for one or more update steps and a
 * finalize step, and report through one of the listener interfaces declared at the end. In the
 * online flows the callbacks are nested in the order the steps must run, and a non-success status
 * stops the chain and goes straight to the listener. The offline paths skip the network and hand
 * back ECIES-encrypted, base64 JSON for the caller to carry to the server.
 */
package com.eltatec.casp.desktop.signer;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.eltatec.casp.desktop.SdkVersion;
import com.eltatec.casp.desktop.signer.crypto.NativeCrypto;
import com.eltatec.casp.desktop.signer.errors.StorageException;
import com.eltatec.casp.desktop.signer.internal.CaspAuthenticationRequest;
import com.eltatec.casp.desktop.signer.internal.CaspRawSdk;
import com.eltatec.casp.desktop.signer.internal.CaspRequest;
import com.eltatec.casp.desktop.signer.internal.CaspRequestUpdate;
import com.eltatec.casp.desktop.signer.network.CaspRestClient;
import com.eltatec.utils.Base64Converter;
import com.eltatec.utils.Pair;
import com.eltatec.utils.Utils;
import com.eltatec.utils.errors.JsonParsingExecption;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class which is used to access all of the CASP SDK functionality.
 * To get an instance use
 * <code>
 * CaspSdk sdk =  CaspSdk.instance();
 * </code>
 */
public class CaspSdk {
    /**
     * Log tag passed to the CaspLog calls in this class.
     */
    private static final String TAG = CaspSdk.class.getSimpleName();

    /**
     * Level handed to the rest client through setSdkLevel once init has loaded the native library.
     */
    private static final int PARTICIPANT_SDK_LEVEL = 1;
    /**
     * Fixed at class load from SdkVersion and returned unchanged by sdkVersion().
     */
    private static final String sdkVersion = SdkVersion.SDK_VERSION;

    /**
     * Created eagerly when the class loads; the private constructor means this is the only
     * instance until release() sets the field to null.
     */
    private static CaspSdk instance = new CaspSdk();

    /**
     * Becomes true only at the end of a successful init, after the native library has loaded;
     * guarded methods report DY_EINIT (or an equivalent default) while it is false.
     */
    private boolean initialized = false;

    /**
     * Assigned only in init, together with caspKeyManager and caspStorage, so all three are null
     * until init has run.
     */
    private CaspRestClient restClient;
    private CaspKeyManager caspKeyManager;
    private CaspStorage caspStorage;
    /**
     * Captured once in the constructor; it holds the participant id, activation state and response
     * sign key, and performs the create, update and finalize steps that the flows here chain
     * together.
     */
    private final CaspRawSdk rawSdk;

    private CaspSdk() {
        // The raw SDK singleton is fetched here, so it exists before init supplies storage and
        // keys to it.
        this.rawSdk = CaspRawSdk.instance();
    }

    /**
     * get an instance of the sdk
     * @return CaspSdk instance
     */
    public static CaspSdk instance() {
        // Returns the static field as is, so after release() this yields null.
        return instance;
    }

    /**
     * Releases the raw SDK singleton and drops this instance; later calls to instance() return
     * null.
     */
    public static void release() {
        if (instance != null) {
            // instance() reads the same static field checked above, so this tests the rawSdk
            // captured by the constructor.
            if (instance().rawSdk != null) {
                CaspRawSdk.release();
            }
            instance = null;
        }
    }

    /**
     * Gets the sdk version
     *
     * @return - sdk version
     */
    public String sdkVersion() {
        CaspLog.d(TAG, "sdk version " + CaspSdk.sdkVersion);
        return CaspSdk.sdkVersion;
    }

    /**
     * Resets participant to be unactivated
     * Deletes local storage
     * @return  CaspStatus represents the status of the reset
     */
    public CaspStatus resetLocalData() {
        // reset saved state for this lib-instance
        // delete local storage
        CaspStatus deleteKeysStatus = caspKeyManager.deleteKeys();
        // Keys are deleted before storage is cleared, and the first failure is returned at once,
        // so a key-deletion failure leaves stored data untouched.
        if (deleteKeysStatus.getCode() != CaspStatus.DY_SUCCESS ) {
            CaspLog.d(TAG, "failed to delete keys");
            return deleteKeysStatus;
        }

        // Runs only after the keys are gone; a failure here leaves the keys deleted but storage
        // intact.
        CaspStatus clearStorageStatus = caspStorage.clearData();
        if (clearStorageStatus.getCode() != CaspStatus.DY_SUCCESS ) {
            CaspLog.d(TAG, "failed to delete storage");
            return clearStorageStatus;
        }

        // re-Init now a clean slate
        CaspStatus caspStatus = rawSdk.init(this.caspStorage, this.caspKeyManager);
        // The status reported is that of re-running rawSdk.init on the emptied storage; the
        // initialized flag, rest client and native library state are left as they were.
        if (caspStatus.getCode() == CaspStatus.DY_SUCCESS) {
            CaspLog.d(TAG, "storage successfully cleared");
        } else {
            CaspLog.d(TAG, "failed to re-init after clearing data");
        }

        return caspStatus;
    }

    /**
     * Wires in storage, key manager and an optional rest client, initialises the raw SDK from
     * storage, makes sure the rest client gets the response sign key, loads the native library and
     * only then marks the SDK initialized; any early return leaves initialized false.
     */
    CaspStatus init( CaspStorage caspStorage,
                     CaspKeyManager caspKeyManager,
                     CaspRestClient restClient) {

        // The collaborators are stored before any step can fail, so they stay set even when init
        // returns an error.
        this.caspKeyManager = caspKeyManager;
        this.caspStorage = caspStorage;

        this.restClient = restClient;


        // A raw SDK failure is returned as is; the key lookup and library loading below are then
        // skipped.
        CaspStatus caspStatus = rawSdk.init(caspStorage, caspKeyManager);
        if (caspStatus.getCode() != CaspStatus.DY_SUCCESS) {
            return caspStatus;
        }

        // if the response sign key exists at this point
        if (rawSdk.getResponseSignKey().isPresent()) {
            // set it at rest client, if one was supplied
            if (restClient != null) {
                // A key already known to the raw SDK is handed straight to the rest client, and no
                // request is made.
                restClient.setResponseSignKey(rawSdk.getResponseSignKey().get());
            }
        } else { // if not and we're activated
            // if there a restClient was supplied
            // and raw sdk exists and is activated
            if (restClient != null && rawSdk.isActivated()) {
                // if key doesn't exists, get it from server
                restClient.get(rawSdk.getParticipantId(), AuthenticationStrength.NONE,
                        "/ep/responseSignKey", (status, response) -> {
                            // Without a cached key, an activated participant fetches it
                            // unauthenticated from the server; init does not wait on this outcome,
                            // and a failed request or bad reply leaves the key unset.
                            if (status.getCode() == CaspStatus.DY_SUCCESS) {
                                try {
                                    // Only a reply whose JSON carries responseSignPubKey updates
                                    // the rest client and persists the key; a reply without the
                                    // field is ignored.
                                    JsonNode responseJson = Utils.getMapper().readTree(response);
                                    if (responseJson.has("responseSignPubKey")) {
                                        String key = responseJson.get("responseSignPubKey").asText();
                                        restClient.setResponseSignKey(key);
                                        caspStorage.storeData(CaspRawSdk.STORAGE_PREFIX_RESPONSE_SIGN_KEY, key);
                                    }
                                } catch (Exception parseError) {
                                    // Parse errors and storage errors both land here and are only
                                    // logged, so init still succeeds without the key.
                                    CaspLog.e(TAG, "failed to parse response sign key", parseError);
                                }
                            }
                        });
            }
        }

        // The library name is tried first under casp_jni and then under casp_signer_jni; either
        // name is enough.
        String libraryName = "casp_jni";
        try {
            System.loadLibrary(libraryName);
        } catch (Throwable e) {
            try {
                libraryName = "casp_signer_jni";
                System.loadLibrary(libraryName);
            } catch (Throwable e2) {
                // When both loads fail, the status is built from the first load's error, not the
                // second.
                return CaspStatus.constructFailed(e);
            }
        }

        // Set only after the native library is present, so the guarded methods can rely on native
        // code being loaded.
        initialized = true;
        if (this.restClient != null) {
            // A missing rest client is allowed; only the SDK level call is skipped.
            this.restClient.setSdkLevel(PARTICIPANT_SDK_LEVEL);
        }

        return CaspStatus.constructSucceed();
    }

    /**
     * Checks with the sdk was successfully initialized.
     *
     * @return boolean.
     */
    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Asynchronously activates participant using server activation code
     *
     * @param participantId      - participantId
     * @param activationCode     - CASP admin activation code
     * @param pushToken          - push token for device (optional)
     * @param deviceType         - device type
     * @param completionListener - callback
     */
    public void activateParticipant(
            String participantId,
            String activationCode,
            String pushToken,
            DeviceType deviceType,
            CompletionListener completionListener) {

        // The guard reports DY_EINIT through the listener instead of throwing, so callers always
        // hear back through completionListener.
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            completionListener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
            return;
        }

        try {
            CaspLog.d(TAG, "starting participant activation for participant: " + participantId);
            // Steps run strictly in sequence: encryption key, then authentication key, then the
            // activation request, then the POST, then the response update, finalize, and finally
            // the response sign key hand-off; each failure reports its own status and stops the
            // chain.
            caspKeyManager.generateEncryptionKey((encryptionStatus, encryptionKey) -> {

                if (encryptionStatus.getCode() != CaspStatus.DY_SUCCESS) {
                    CaspLog.e(TAG, "failed generating encryption key " + encryptionStatus.getCode());
                    completionListener.done(encryptionStatus);
                    return;
                }

                // This key is generated only after the encryption key succeeds, and both public
                // keys are needed to build the request.
                caspKeyManager.generateAuthenticationKey((authStatus, authKey) -> {
                    if (authStatus.getCode() != CaspStatus.DY_SUCCESS) {
                        CaspLog.e(TAG, "failed generating authentication key " + authStatus.getCode());
                        completionListener.done(authStatus);
                        return;
                    }

                    // The offline flag is false and both server keys are empty, because online
                    // activation gets the server's keys from the activate reply.
                    CaspRequest request = rawSdk.createActivationRequest(participantId, encryptionKey, authKey, activationCode, pushToken, deviceType,
                            false, Optional.empty(), Optional.empty());

                    if (request.status.getCode() != CaspStatus.DY_SUCCESS) {
                        completionListener.done(request.status);
                        return;
                    }
                    // The participant id goes into the path; for example "p1" posts to
                    // /ep/participants/p1/activate with the raw SDK's request body.
                    restClient.post(String.format("/ep/participants/%s/activate", participantId), request.body,
                            (status, response) -> {
                        if (status.getCode() != CaspStatus.DY_SUCCESS) {
                            completionListener.done(status);
                            return;
                        }

                        // The server reply is merged into the same request.context that
                        // createActivationRequest produced, so both calls share state.
                        CaspRequestUpdate update = rawSdk.updateActivationResponse(response, request.context);
                        if (update.status.getCode() != CaspStatus.DY_SUCCESS) {
                            completionListener.done(update.status);
                            return;
                        }

                        // Finalize must follow a successful update; it is the step after which the
                        // raw SDK counts the participant as activated.
                        CaspStatus finalizeStatus = rawSdk.finalizeActivation(request.context);
                        if (finalizeStatus.getCode() != CaspStatus.DY_SUCCESS) {
                            completionListener.done(finalizeStatus);
                            return;
                        }

                        // After finalize the raw SDK may now hold a response sign key, and when it
                        // does the rest client is given it.
                        rawSdk.getResponseSignKey().ifPresent(restClient::setResponseSignKey);
                        CaspLog.d(TAG, "participant activation successful");
                        completionListener.done(CaspStatus.constructSucceed());
                    });
                });
                });
        } catch (Exception e) {
            // Only exceptions thrown synchronously land here. Failures inside the callbacks are
            // reported by the callbacks themselves.
            completionListener.done(CaspStatus.constructFailed(e));
        }
    }

    /**
     * Asynchronously activates participant using the server activation file
     *
     * @param activationRequestString       - json representation of the activation file
     * @param activationCode                - CASP admin activation code
     * @param participantId                 - participantId
     * @param deviceType                    - device type
     * @param offlineActivationCompletionListener - callback
     */
    public void activateOfflineParticipant(
            String activationRequestString,
            String activationCode,
            String participantId,
            DeviceType deviceType,
            OfflineActivationCompletionListener offlineActivationCompletionListener) throws JSONException {
        // Offline activation sends no push token, so the request is built with null.
        String pushToken = null;
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            offlineActivationCompletionListener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
            return;
        }

        // A participant that is already activated is refused with DY_EINIT before the file is
        // parsed.
        if (rawSdk.isActivated()) {
            CaspLog.e(TAG, "The participant is already activated");
            offlineActivationCompletionListener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
            return;
        }

        OfflineParticipantActivationData offlineParticipantActivationData;
        try {
            // The file JSON is mapped onto OfflineParticipantActivationData; extra fields are
            // ignored, and a parse failure is reported as a malformed file.
            offlineParticipantActivationData = Utils.fromJson(activationRequestString, OfflineParticipantActivationData.class);
        } catch (JsonParsingExecption e) {
            CaspLog.e(TAG, "activation file malformed");
            offlineActivationCompletionListener.done(
                    CaspStatus.constructFailed("activation file content is malformed"), null);
            return;
        }

        // The id check runs only when the file carries an id; a file with no id passes for any
        // participantId.
        if (offlineParticipantActivationData.id != null && !offlineParticipantActivationData.id.equals(participantId)) {
            CaspLog.e(TAG, "incorrect activation file is used. Please use the activation file created during participant creation/reactivation.");
            offlineActivationCompletionListener.done(
                    CaspStatus.constructFailed("incorrect activation file is used. Please use the activation file " +
                            "created during participant creation/reactivation.")
                    , null);
            return;
        }
        // validate offlineActivationRequestBody
        if (offlineParticipantActivationData.serverAuthenticationKey == null
                || offlineParticipantActivationData.serverEncryptionKey == null
                || offlineParticipantActivationData.serverEncryptionKey.length() == 0
                || offlineParticipantActivationData.serverAuthenticationKey.length() == 0
                || !offlineParticipantActivationData.serverAuthenticationKey.matches("^[A-Fa-f0-9]+$")
                || !offlineParticipantActivationData.serverEncryptionKey.matches("^[A-Fa-f0-9]+$")) {
            // Reached when either server key is null, empty, or holds anything but hex digits; for
            // example "0a1B" passes, but "0x1B" fails on the x.
            CaspLog.e(TAG, "activation file malformed");
            offlineActivationCompletionListener.done(CaspStatus.constructFailed("activation file content is malformed"), null);
            return;
        }

        CaspLog.d(TAG, "starting participant activation for offline participant: " + participantId);
        // Key generation mirrors the online flow, but every failure reports a null encrypted
        // response to the listener.
        caspKeyManager.generateEncryptionKey((encryptionStatus, encryptionPublicKey) -> {
            if (encryptionStatus.getCode() != CaspStatus.DY_SUCCESS) {
                CaspLog.e(TAG, "failed generating encryption key " + encryptionStatus.getCode());
                offlineActivationCompletionListener.done(encryptionStatus, null);
                return;
            }

            caspKeyManager.generateAuthenticationKey((authStatus, authenticationPublicKey) -> {
                if (authStatus.getCode() != CaspStatus.DY_SUCCESS) {
                    CaspLog.e(TAG, "failed generating authentication key " + authStatus.getCode());
                    offlineActivationCompletionListener.done(authStatus, null);
                    return;
                }

                // The offline flag is true and both validated server keys are supplied, since no
                // server reply will deliver them.
                CaspRequest request = rawSdk.createActivationRequest(participantId, encryptionPublicKey, authenticationPublicKey,
                        activationCode, pushToken, deviceType, true,
                        Optional.of(offlineParticipantActivationData.serverEncryptionKey),
                        Optional.of(offlineParticipantActivationData.serverAuthenticationKey));

                if (request.status.getCode() != CaspStatus.DY_SUCCESS) {
                    offlineActivationCompletionListener.done(request.status, null);
                    return;
                }

                // encrypt request
                byte[] offlineActivationArr = request.body.getBytes(StandardCharsets.UTF_8);
                // The request body's UTF-8 bytes are ECIES-encrypted to the server encryption key,
                // which is decoded from its hex form; only the server holding the matching private
                // key can read the result.
                byte[] encryptedActivationResponseBytes = NativeCrypto.encryptEcies(
                        Utils.hexToBytes(offlineParticipantActivationData.serverEncryptionKey),
                        offlineActivationArr);

                EncryptedOfflineActivationResponse encryptedOfflineActivationResponse = new EncryptedOfflineActivationResponse();
                // The ciphertext is base64-encoded into the single field that is serialised to
                // JSON at the end.
                encryptedOfflineActivationResponse.encActivationResponse = Base64Converter.toBase64(encryptedActivationResponseBytes);

                // No server reply exists offline, so an empty JSON object "{}" stands in for it in
                // the update step.
                CaspRequestUpdate update = rawSdk.updateActivationResponse(new JSONObject().toString(), request.context);
                if (update.status.getCode() != CaspStatus.DY_SUCCESS) {
                    offlineActivationCompletionListener.done(update.status, null);
                    return;
                }

                // After finalize the participant counts as activated locally, before the server
                // has received the encrypted response.
                CaspStatus finalizeStatus = rawSdk.finalizeActivation(request.context);
                if (finalizeStatus.getCode() != CaspStatus.DY_SUCCESS) {
                    offlineActivationCompletionListener.done(finalizeStatus, null);
                    return;
                }

                // On success the listener receives the JSON of EncryptedOfflineActivationResponse
                // for the caller to deliver; every failure path passes null instead.
                offlineActivationCompletionListener.done(CaspStatus.constructSucceed(),
                        Utils.toJson(encryptedOfflineActivationResponse));
            });
        });
    }

    /**
     * Joins a plain vault in several steps: create the party request, GET the vault data, update,
     * POST a ready notice, update again, then finalize.
     */
    public void epJoinSimpleVault(String operationId, final CompletionListener completionListener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            completionListener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
            return;
        }

        CaspLog.d(TAG, "starting join vault");
        // The operation id goes into the path; for example "op7" becomes
        // /ep/operations/op7/vaultdata.
        String getVaultDataEndpoint = String.format("/ep/operations/%s/vaultdata", operationId);
        // The request is created before any network call, so a raw SDK failure here never touches
        // the server.
        CaspRequest request = rawSdk.createVaultPartyRequest(operationId);
        if (request.status.getCode() != CaspStatus.DY_SUCCESS) {
            completionListener.done(request.status);
            return;
        }

        // The vault data is fetched with WEAK authentication, while the ready notice below uses
        // STRONG.
        restClient.get(rawSdk.getParticipantId(), AuthenticationStrength.WEAK, getVaultDataEndpoint,
                (statusRest, responseBody) -> {
            if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                completionListener.done(statusRest);
                return;
            }

            // The first update consumes the fetched vault data into request.context.
            CaspRequestUpdate update = rawSdk.updateVaultPartyResponse(responseBody, request.context);
            if (update.status.getCode() != CaspStatus.DY_SUCCESS) {
                completionListener.done(update.status);
                return;
            }

            // Notifying server that we have received encrypted data
            String dataReadyEndpoint = String.format("/ep/operations/%s/vaultready", operationId);
            // The ready notice carries an empty body and only tells the server the encrypted data
            // arrived.
            restClient.post(rawSdk.getParticipantId(), AuthenticationStrength.STRONG, dataReadyEndpoint, "",
                    (readyStatus, readyBody) -> {
                if (readyStatus.getCode() != CaspStatus.DY_SUCCESS) {
                    completionListener.done(readyStatus);
                    return;
                }

                // The second update is given the same vault-data body as the first, not readyBody.
                CaspRequestUpdate update2 = rawSdk.updateVaultPartyResponse(responseBody, request.context);
                if (update2.status.getCode() != CaspStatus.DY_SUCCESS) {
                    completionListener.done(update2.status);
                    return;
                }
                // Finalize runs only after both updates succeed, and it closes the party state
                // held in request.context.
                CaspStatus finalize = rawSdk.finalizeVaultParty(request.context);
                if (finalize.getCode() != CaspStatus.DY_SUCCESS) {
                    completionListener.done(finalize);
                    return;
                }

                CaspLog.d(TAG, "successfully joined vault");
                // finalize is known to be a success status at this point, and it is what the
                // listener receives.
                completionListener.done(finalize);
            });
        });
    }

    /**
     * Same step order as the plain vault join, but for policy vaults, using the policyvaultdata
     * and policyvaultready endpoints.
     */
    public void epJoinPolicyVault(CaspOperation operation, final CompletionListener completionListener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            completionListener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
            return;
        }

        CaspLog.d(TAG, "joining vault");
        String getVaultDataEndpoint = String.format("/ep/operations/%s/policyvaultdata", operation.id);
        // The operation id is taken from the CaspOperation, and it names both the request and the
        // two endpoints.
        CaspRequest request = rawSdk.createJoinPolicyVaultRequest(operation.id);
        if (request.status.getCode() != CaspStatus.DY_SUCCESS) {
            completionListener.done(request.status);
            return;
        }

        restClient.get(rawSdk.getParticipantId(), AuthenticationStrength.WEAK, getVaultDataEndpoint,
                (statusRest, responseBody) -> {
            if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                completionListener.done(statusRest);
                return;
            }

            // Besides updating the context, this step yields additionalRequest, which becomes the
            // body of the ready POST.
            CaspRequestUpdate update = rawSdk.updateJoinPolicyVaultRequest(responseBody, request.context);
            if (update.status.getCode() != CaspStatus.DY_SUCCESS) {
                completionListener.done(update.status);
                return;
            }

            // Notifying server that we have received encrypted data
            String dataReadyEndpoint = String.format("/ep/operations/%s/policyvaultready", operation.id);
            // Unlike the plain join, the ready POST carries update.additionalRequest rather than
            // an empty body.
            restClient.post(rawSdk.getParticipantId(), AuthenticationStrength.STRONG, dataReadyEndpoint, update.additionalRequest,
                    (readyStatus, readyBody) -> {
                if (readyStatus.getCode() != CaspStatus.DY_SUCCESS) {
                    completionListener.done(readyStatus);
                    return;
                }

                // The second update reuses the policy-vault data body fetched first.
                CaspRequestUpdate update2 = rawSdk.updateJoinPolicyVaultRequest(responseBody, request.context);
                if (update2.status.getCode() != CaspStatus.DY_SUCCESS) {
                    completionListener.done(update2.status);
                    return;
                }
                // The context is finalized only after both updates have succeeded.
                CaspStatus finalize = rawSdk.finalizeJoinPolicyVaultRequest(request.context);
                if (finalize.getCode() != CaspStatus.DY_SUCCESS) {
                    completionListener.done(finalize);
                    return;
                }

                CaspLog.d(TAG, "successfully joined vault");
                completionListener.done(finalize);
            });
        });
    }

    /**
     * Joins an admin quorum with the same create, GET, update, POST, update and finalize sequence,
     * using the quorumdata and quorumready endpoints.
     */
    public void epJoinAdminQuorumVault(CaspOperation operation, final CompletionListener completionListener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            completionListener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
            return;
        }

        CaspLog.d(TAG, "starting join admin quorum");
        String quorumDataEndpoint = String.format("/ep/operations/%s/quorumdata", operation.id);
        // The request context is created up front and shared by every later step of this join.
        CaspRequest request = rawSdk.createJoinAdminQuorumRequest(operation.id);
        if (request.status.getCode() != CaspStatus.DY_SUCCESS) {
            completionListener.done(request.status);
            return;
        }

        restClient.get(rawSdk.getParticipantId(), AuthenticationStrength.WEAK, quorumDataEndpoint,
                (statusRest, responseBody) -> {
            if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                completionListener.done(statusRest);
                return;
            }

            // This first update produces additionalRequest, which is posted with the ready notice.
            CaspRequestUpdate update = rawSdk.updateJoinAdminQuorumRequest(responseBody, request.context);
            if (update.status.getCode() != CaspStatus.DY_SUCCESS) {
                completionListener.done(update.status);
                return;
            }

            // Notifying server that we have received encrypted data
            String dataReadyEndpoint = String.format("/ep/operations/%s/quorumready", operation.id);
            // The ready POST is sent with STRONG authentication and carries the quorum update's
            // additionalRequest.
            restClient.post(rawSdk.getParticipantId(), AuthenticationStrength.STRONG, dataReadyEndpoint, update.additionalRequest,
                    (readyStatus, readyBody) -> {
                if (readyStatus.getCode() != CaspStatus.DY_SUCCESS) {
                    completionListener.done(readyStatus);
                    return;
                }

                // The second update again consumes the quorum data body from the first GET.
                CaspRequestUpdate update2 = rawSdk.updateJoinAdminQuorumRequest(responseBody, request.context);
                if (update2.status.getCode() != CaspStatus.DY_SUCCESS) {
                    completionListener.done(update2.status);
                    return;
                }
                // Finalize completes the quorum join once both updates have succeeded.
                CaspStatus finalize = rawSdk.finalizeJoinAdminQuorumRequest(request.context);
                if (finalize.getCode() != CaspStatus.DY_SUCCESS) {
                    completionListener.done(finalize);
                    return;
                }

                CaspLog.d(TAG, "successfully joined admin quorum");
                completionListener.done(finalize);
            });
        });
    }

    /**
     * Asynchronously joins a participant into vault
     *
     * @param operation              - vault to join
     * @param completionListener required
     */
    public void joinVault(CaspOperation operation, final CompletionListener completionListener) {
        // Picks the join flow from operation.kind; each target checks initialization itself, so no
        // guard is needed here.
        switch (operation.kind) {
            case JOIN_VAULT:
                epJoinSimpleVault(operation.id, completionListener);
                break;
            case JOIN_ADMIN_QUORUM:
                epJoinAdminQuorumVault(operation, completionListener);
                break;
            case JOIN_POLICY_VAULT:
                epJoinPolicyVault(operation, completionListener);
                break;
            default:
                // No space is inserted, so a QUORUM_SIGN operation reports "Unknown
                // operationQUORUM_SIGN".
                completionListener.done(CaspStatus.constructFailed("Unknown operation" + operation.kind.name()));
                break;
        }
    }

    /**
     * Asynchronously approves the operation
     *
     * @param operation              - to approve
     * @param completionListener required
     */
    public void approveOperation(CaspOperation operation, final CompletionListener completionListener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            completionListener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
            return;
        }

        CaspLog.d(TAG, String.format("starting approval of operation id: %s kind: %s", operation.id, operation.kind));
        // A failed request is passed on as a new failure carrying only its description, so the
        // original status code is not kept.
        CaspRequest request = rawSdk.createApprovalRequest(operation);
        if (request.status.getCode() != CaspStatus.DY_SUCCESS) {
            completionListener.done(CaspStatus.constructFailed(request.status.getDescription()));
            return;
        }

        // The operation data is fetched first, and the results POST further down depends on what
        // it yields.
        String operationDataEndpoint = String.format("/ep/operations/%s/data", operation.id);

        restClient.get(rawSdk.getParticipantId(), AuthenticationStrength.WEAK, operationDataEndpoint,
                (statusRest, responseBody) -> {
            if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                completionListener.done(statusRest);
                return;
            }

            // The update turns the fetched operation data into additionalRequest, which is the
            // body of the results POST.
            CaspRequestUpdate update = rawSdk.updateApprovalResponse(responseBody, request.context);
            if (update.status.getCode() != CaspStatus.DY_SUCCESS) {
                completionListener.done(update.status);
                return;
            }

            String resultsEndpoint = String.format("/ep/operations/%s/results", operation.id);
            // The results POST uses STRONG authentication, while the data GET above uses WEAK.
            restClient.post(rawSdk.getParticipantId(), AuthenticationStrength.STRONG, resultsEndpoint, update.additionalRequest,
                    (resultStatus, resultBody) -> {
                if (resultStatus.getCode() == CaspStatus.DY_SUCCESS) {
                    // Unlike the join flows, the second update consumes the results POST reply
                    // (resultBody), not the data fetched earlier.
                    CaspRequestUpdate secondUpdate = rawSdk.updateApprovalResponse(resultBody, request.context);
                    if (secondUpdate.status.getCode() != CaspStatus.DY_SUCCESS) {
                        completionListener.done(secondUpdate.status);
                        return;
                    }

                    // Finalize runs only after both updates succeed; its status is checked but not
                    // forwarded.
                    CaspStatus finalize = rawSdk.finalizeApproval(request.context);
                    if (finalize.getCode() != CaspStatus.DY_SUCCESS) {
                        completionListener.done(finalize);
                        return;
                    }

                    CaspLog.d(TAG, "successfully approved operation");

                    // A fresh success status is reported here instead of the finalize status.
                    completionListener.done(CaspStatus.constructSucceed());
                } else {
                    completionListener.done(resultStatus);
                }
            });
        });
    }

    /**
     * Asynchronously declines the operation
     *
     * @param operation              - to decline
     * @param completionListener required
     */
    public void declineOperation(CaspOperation operation, final CompletionListener completionListener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            completionListener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
            return;
        }

        CaspLog.d(TAG, String.format("declining operation id: %s kind: %s", operation.id, operation.kind));
        // Building the decline request locally must succeed before anything is posted.
        CaspRequest request = rawSdk.createDeclineRequest(operation);
        if (request.status.getCode() != CaspStatus.DY_SUCCESS) {
            completionListener.done(request.status);
            return;
        }

        String declineOperationEndpoint = String.format("/ep/operations/%s/decline", operation.id);
        // The decline is posted with an empty body under STRONG authentication.
        restClient.post(rawSdk.getParticipantId(), AuthenticationStrength.STRONG, declineOperationEndpoint, "",
                (statusAuth, responseBody) -> {
            if (statusAuth.getCode() != CaspStatus.DY_SUCCESS) {
                completionListener.done(statusAuth);
                return;
            }

            // The reply is parsed without a request context, unlike the approval flow.
            CaspRequestUpdate update = rawSdk.updateDeclineResponse(responseBody);
            if (update.status.getCode() != CaspStatus.DY_SUCCESS) {
                completionListener.done(update.status);
                return;
            }

            // Whatever finalizeDecline returns goes straight to the listener, whether it succeeded
            // or failed.
            CaspStatus finalize = rawSdk.finalizeDecline();
            completionListener.done(finalize);
        });
    }

    /**
     * Asynchronously loads information about the vault
     *
     * @param vaultId                 - vaultId to load
     * @param getVaultListener the callback
     */
    public void loadVaultInfo(String vaultId, GetVaultListener getVaultListener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            getVaultListener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
            return;
        }

        CaspLog.d(TAG, String.format("start loading information about vault vaultId: %s ", vaultId));
        // The vault id is placed straight into the path; for example "v1" becomes /ep/vaults/v1.
        String getVaultEndpoint = String.format("/ep/vaults/%s", vaultId);

        restClient.get(rawSdk.getParticipantId(), AuthenticationStrength.WEAK, getVaultEndpoint, (statusRest, responseBody) -> {
            if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                getVaultListener.done(statusRest, null);
                return;
            }
            CaspLog.d(TAG, "successfully retrieved vault info from server");

            // The parse result decides both arguments, so a parse failure reaches the listener as
            // its status together with whatever vault the pair holds.
            Pair<CaspStatus, CaspVault> res = rawSdk.parseVaultInfo(responseBody);
            getVaultListener.done(res.getFirst(), res.getSecond());
        });
    }

    /**
     * Asynchronously loads information about vaults related to this participant
     *
     * @param listener the callback
     */
    public void quorumVaults(GetVaultsListener listener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            listener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
            return;
        }

        CaspLog.d(TAG, "starting to loading information about all of the participant's vaults ");
        // The list covers the vaults the server returns for this participant's id.
        String getVaultsEndpoint = "/ep/vaults";

        restClient.get(rawSdk.getParticipantId(), AuthenticationStrength.WEAK, getVaultsEndpoint, (statusRest, responseBody) -> {
            if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                listener.done(statusRest, null);
                return;
            }
            CaspLog.d(TAG, "successfully retrieved vaults info");

            Pair<CaspStatus, List<CaspVault>> res = rawSdk.parseVaultsInfo(responseBody);
            listener.done(res.getFirst(), res.getSecond());
        });
    }

    /**
     * Asynchronously loads information about the participant
     *
     * @param listener the callback
     */
    public void participantInfo(GetParticipantListener listener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            listener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
            return;
        }

        CaspLog.d(TAG, "start loading participant info");
        // Participant info is refused before activation, with no server call.
        if (!rawSdk.isActivated()) {
            CaspLog.e(TAG, "participant is not activated yet");
            listener.done(CaspStatus.constructFailed("did not enroll in vault"), null);
            return;
        }

        String getParticipantEndpoint = "/ep/me";

        restClient.get(rawSdk.getParticipantId(), AuthenticationStrength.WEAK, getParticipantEndpoint, (statusRest, responseBody) -> {
            if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                listener.done(statusRest, null);
                return;
            }
            CaspLog.d(TAG, "successfully loaded participant info");

            Pair<CaspStatus, CaspParticipant> res = rawSdk.parseParticipantInfo(responseBody);
            listener.done(res.getFirst(), res.getSecond());
        });
    }

    /**
     * Asynchronously loads the list of all pending operations
     *
     * @param listener - callback
     */
    public void operations(OperationsLoadedListener listener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            listener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
            return;
        }

        // Pending operations are fetched with WEAK authentication and parsed by the raw SDK into a
        // status and list pair.
        restClient.get(rawSdk.getParticipantId(), AuthenticationStrength.WEAK, "/ep/operations",
                (statusRest, body) -> {
            if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                listener.done(statusRest, null);
                return;
            }

            Pair<CaspStatus, List<CaspOperation>> res = rawSdk.parseOperations(body);
            listener.done(res.getFirst(), res.getSecond());
        });
    }

    /**
     * list offline operations
     *
     * @param operationsFileRequest - json string of the operation file request
     * @param listener              - callback
     */
    public void listOfflineOperations(String operationsFileRequest, OperationsLoadedListener listener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            listener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
            return;
        }

        // No network is used: the raw SDK parses the supplied file string and calls the listener
        // itself.
        rawSdk.parseOperations(operationsFileRequest, listener);
    }

    /**
     * Asynchronously gets the amount of pending operations waiting for approval
     * by <code>Participant</code>
     *
     * @param listener - callback
     */
    public void operationsCount(OperationsCountListener listener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            // Not being initialized reports a count of -1, whereas a failed request below reports
            // 0.
            listener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT), -1);
            return;
        }

        CaspLog.d(TAG, "starting operation count retrieval");
        restClient.get(rawSdk.getParticipantId(), AuthenticationStrength.WEAK, "/ep/operations/count",
                (statusRest, body) -> {
            if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                listener.done(statusRest, 0);
                return;
            }
            CaspLog.d(TAG, "successfully retrieved operations count ");

            Pair<CaspStatus, Integer> res = rawSdk.parseOperationsCount(body);
            // The boxed count from the parse pair is unboxed before it is passed on.
            listener.done(res.getFirst(), res.getSecond().intValue());
        });
    }

    /**
     * Asynchronously gets the details of the authentication request
     * The details include authentication data, nonce and description
     *
     * @param listener - callback
     */
    public void getAuthenticationRequest(AuthenticationRequestDetailsListener listener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            listener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
            return;
        }

        CaspLog.d(TAG, "starting authentication request retrieval");
        String authenticationEndpoint = "/ep/authentications";

        restClient.get(rawSdk.getParticipantId(), AuthenticationStrength.WEAK, authenticationEndpoint, (statusRest, responseBody) -> {
            if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                listener.done(statusRest, null);
                return;
            }

            // A reply that cannot be parsed into an authentication request is reported as a
            // failure with no request.
            try {
                CaspAuthenticationRequest authenticationRequest = rawSdk.parseAuthenticationRequestFromResponse(responseBody);
                listener.done(CaspStatus.constructSucceed(), authenticationRequest);
            } catch (JSONException e) {
                listener.done(CaspStatus.constructFailed(e), null);
            }
        });
    }

    /**
     * Asynchronously approves the authentication request
     *
     * @param completionListener - callback
     */
    public void approveAuthenticationRequest(CaspAuthenticationRequest caspAuthenticationRequest, final CompletionListener completionListener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            completionListener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
            return;
        }
        String message;
        byte[] data;
        // A null request is rejected without signing, through the else branch at the end.
        if (null != caspAuthenticationRequest) {
            data = caspAuthenticationRequest.getData();
            if (null != caspAuthenticationRequest.getAuthRequestDescription()) {
                // The request's description is shown as the signing prompt, and a fixed message is
                // used when it has none.
                message = caspAuthenticationRequest.getAuthRequestDescription();
            } else {
                message = "Please, approve authentication request";
            }

            CaspLog.d(TAG, "starting signing request approval");
            // The request data is signed with the authentication key at STRONG strength, which is
            // the approval proof sent to the server.
            caspKeyManager.signWithAuthenticationKey(
                    AuthenticationStrength.STRONG,
                    data,
                    message,
                    (status, signature) -> {
                if (status.getCode() != CaspStatus.DY_SUCCESS) {
                    CaspLog.e(TAG, "failed to sign authentication request approval " + status.getCode());
                    completionListener.done(status);
                    return;
                }

                if (signature != null) {
                    // The body is assembled by hand: a one-entry map prints as
                    // {"signature"="xyz0"}, and the replace turns that into {"signature":"xyz0"}
                    // with a leading space, which is valid JSON.
                    Map<String, String> request = new HashMap<>();
                    String base64String = Base64Converter.toBase64(signature);
                    request.put("\"signature\"", "\"" + base64String + "\"");
                    String stringRequest = request.toString().replace("{\"signature\"=\"", " {\"signature\":\"");
                    String authenticationEndpoint = "/ep/authentications";
                    // The signed approval is posted with WEAK authentication, since the signature
                    // itself carries the strong proof.
                    restClient.post(rawSdk.getParticipantId(),
                            AuthenticationStrength.WEAK,
                            authenticationEndpoint,
                            stringRequest, (statusRest, responseBody) -> {

                if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                    // A failed POST is reported by its code only, and its description is dropped.
                    completionListener.done(CaspStatus.constructByValue(statusRest.getCode()));
                    return;
                }
                CaspLog.d(TAG, "successfully approve authentication request");
                completionListener.done(CaspStatus.constructByValue(CaspStatus.DY_SUCCESS));
                });  } else {
                    // A successful signing that still yields no signature is treated as a failure,
                    // and nothing is posted.
                    completionListener.done(CaspStatus.constructFailed("no signature of the authentication request"));
                }
                });
        } else {
            completionListener.done(CaspStatus.constructFailed("no authentication request"));
        }
    }

    /**
     * Asynchronously declines the authentication request
     *
     * @param completionListener - callback
     */
    public void declineAuthenticationRequest(CaspAuthenticationRequest caspAuthenticationRequest, final CompletionListener completionListener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            completionListener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
            return;
        }

        // A fixed "{}" payload is signed at WEAK strength with an empty prompt before the decline
        // is posted.
        caspKeyManager.signWithAuthenticationKey(
                AuthenticationStrength.WEAK,
                "{}".getBytes(StandardCharsets.UTF_8),
                "",
                (status, signature) -> {
            if (status.getCode() != CaspStatus.DY_SUCCESS) {
                CaspLog.e(TAG, "failed to sign authentication request decline " + status.getCode());
                completionListener.done(status);
                return;
            }

            CaspLog.d(TAG, "starting authentication request decline ");
            String authenticationEndpoint = "/ep/authentications";
            // The decline POST carries the literal body "{}" under STRONG authentication.
            restClient.post(rawSdk.getParticipantId(), AuthenticationStrength.STRONG,
                    authenticationEndpoint, "{}", (statusRest, responseBody) -> {
                if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                    completionListener.done(CaspStatus.constructByValue(statusRest.getCode()));
                    return;
                }
                // On success the REST status is passed through unchanged.
                completionListener.done(statusRest);
            });
        });
    }

    /**
     * Asynchronously gets the status of the server
     *
     * @param serverStatusListener - callback
     */

    public void serverStatus(ServerStatusListener serverStatusListener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            serverStatusListener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT), false);
            return;
        }

        CaspLog.d(TAG, "starting server status retrieval");
        // participantID() is null before activation, so the status check can run for a participant
        // that is not yet activated; NONE asks for no authentication.
        restClient.get(participantID(), AuthenticationStrength.NONE, "/ep/status",
                (statusRest, body) -> {
            if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                serverStatusListener.done(statusRest, false);
                return;
            }
            CaspLog.d(TAG, "successfully retrieved server status");

            // available is true only after the GET succeeds; failures report false together with
            // the REST status.
            serverStatusListener.done(CaspStatus.constructByValue(CaspStatus.DY_SUCCESS), true);
        });
    }

    /**
     * Asynchronously gets the status of the server
     *
     * @param serverStatusWithDetailsListener - callback
     */
    public void serverStatusWithDetails(ServerStatusWithDetailsListener serverStatusWithDetailsListener) {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            serverStatusWithDetailsListener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT), "");
            return;
        }

        CaspLog.d(TAG, "starting server status retrieval");
        String statusEndpoint = "/ep/status?withDetails=true";
        // The detailed status query authenticates WEAK with the raw participant id, unlike the
        // plain status check.
        restClient.get(rawSdk.getParticipantId(), AuthenticationStrength.WEAK, statusEndpoint,
                (statusRest, body) -> {
            if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                serverStatusWithDetailsListener.done(statusRest, "");
                return;
            }
            CaspLog.d(TAG, "successfully retrieved server status");

            // The raw SDK extracts the details string; failures above report an empty string
            // rather than null.
            Pair<CaspStatus, String> res = rawSdk.parseDetailedServerStatus(body);
            serverStatusWithDetailsListener.done(res.getFirst(), res.getSecond());
        });
    }

    /**
     * Checks whether the <code>Participant</code> is enrolled in vault
     *
     * @return true if <code>Participant</code> has already enrolled
     */
    public boolean isActivated() {
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            return false;
        }

        // Activation state is read from the raw SDK, and it changes after an activation finalize
        // or a reset.
        return rawSdk.isActivated();
    }

    /**
     * update the device push notification token to server
     *
     * @param completionListener - callback
     */
    public void updatePushToken(final CompletionListener completionListener) {
        // The token is read from storage, where setDevicePushToken put it, rather than taken as an
        // argument.
        String pushToken = null;
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            // This guard reports a generic failure, not DY_EINIT as the other guards do.
            completionListener.done(CaspStatus.constructFailed());
            return;
        }

        try {
            pushToken = this.caspStorage.loadData(CaspRawSdk.STORAGE_PREFIX_PARTICIPANT_PUSH_TOKEN);
        } catch (StorageException e) {
            CaspLog.e(TAG, "failed to store data");
            completionListener.done(CaspStatus.constructFailed(e));
            return;
        }

        // A missing or empty stored token is reported as a failure before any request is made.
        if (pushToken == null || pushToken.length() == 0) {
            CaspLog.e(TAG, "push token is null or empty");
            completionListener.done(CaspStatus.constructFailed("push token is null or empty"));
            return;
        }

        Map<String, String> request = new HashMap<>();
        // The body is a JSON object holding pushToken and a fixed deviceType of "ANDROID".
        request.put("pushToken", pushToken);
        request.put("deviceType", "ANDROID");

        // The token update is sent as a PUT with STRONG authentication.
        restClient.put(rawSdk.getParticipantId(), AuthenticationStrength.STRONG, "/ep/pushtoken",
                new JSONObject(request).toString(), (statusRest, responseBody) -> {
            if (statusRest.getCode() != CaspStatus.DY_SUCCESS) {
                completionListener.done(CaspStatus.constructByValue(statusRest.getCode()));
                return;
            }

            completionListener.done(CaspStatus.constructSucceed());
        });
    }

    /**
     * Returns participant ID
     *
     * @return - participant ID
     */
    public String participantID() {
        // Returns null before init, before activation, and when the raw SDK has no participant id.
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            return null;
        }

        return rawSdk.isActivated() ? rawSdk.getParticipantId() : null;
    }

    /**
     * caspStorage is assigned only in init, so this needs init to have run; a storage error is
     * printed and not reported to the caller.
     */
    public void setDevicePushToken(String pushToken) {
        try {
            this.caspStorage.storeData(CaspRawSdk.STORAGE_PREFIX_PARTICIPANT_PUSH_TOKEN, pushToken);
        } catch (StorageException e) {
            e.printStackTrace();
        }

    }
    /**
     * A storage error is logged and turned into null, which callers cannot tell apart from a token
     * that was never stored.
     */
    public String devicePushToken() {
        try {
            return this.caspStorage.loadData(CaspRawSdk.STORAGE_PREFIX_PARTICIPANT_PUSH_TOKEN);
        } catch (StorageException e) {
            CaspLog.e(TAG, "Failed to load data ", e);
            return null;
        }
    }

    public boolean isPartyExists(String vaultId) {
        // Delegates straight to the raw SDK with no initialized check.
        return rawSdk.isPartyExists(vaultId);
    }

    /**
     * Approves a batch of offline operations: each is run through the raw SDK with its own
     * context, its result is collected in a JSON object keyed by operation id, and the whole
     * object is ECIES-encrypted to the server key and signed with the authentication key.
     */
    public void approveOfflineOperations(List<CaspOperation> operations, OperationsApprovedListener listener) {
        if (!rawSdk.isOffline) {
            String err = "Participant is an online participant. it cannot approve offline participants";
            CaspLog.e(TAG, err);
            // Only an offline participant may use this path; an online one gets DY_EINIT with an
            // explanatory message.
            listener.done(new CaspStatus(CaspStatus.DY_EINIT, err), null);
            return;
        }

        try {
            JSONObject results = new JSONObject();
            for (CaspOperation operation : operations) {
                // Each operation gets a fresh context, so no step state carries over between
                // operations in the batch.
                Map<String, String> context = new HashMap<>();
                switch (operation.kind) {
                    case JOIN_VAULT:
                        // Varargs are evaluated before batchFailed runs, so both updates and the
                        // finalize all execute even if the first update fails; operation.data is
                        // fed twice, matching the two updates of the online join.
                        if (batchFailed(listener, rawSdk.updateVaultPartyResponse(operation.data, context).status,
                                rawSdk.updateVaultPartyResponse(operation.data, context).status,
                                rawSdk.finalizeVaultParty(context))) {
                            return;
                        }
                        // Join operations record an empty object as their result.
                        results.put(operation.id, new JSONObject());
                        CaspLog.d(TAG, "approved join vault operation");
                        break;
                    case JOIN_ADMIN_QUORUM:
                        // The first update is checked on its own because its additionalRequest is
                        // needed for the result entry before the second update runs.
                        CaspRequestUpdate update = rawSdk.updateJoinAdminQuorumRequest(operation.data, context);
                        if (batchFailed(listener, update.status)) {
                            return;
                        }
                        // An empty additionalRequest is stored as {}; anything else must parse as
                        // a JSON object, or the JSONException reaches the catch at the end.
                        if (update.additionalRequest.equals("")) {
                            results.put(operation.id, new JSONObject());
                        } else {
                            results.put(operation.id, new JSONObject(update.additionalRequest));
                        }
                        // The second update and the finalize both run before either status is
                        // checked.
                        if (batchFailed(listener, rawSdk.updateJoinAdminQuorumRequest(operation.data, context).status,
                                rawSdk.finalizeJoinAdminQuorumRequest(context))) {
                            return;
                        }
                        CaspLog.d(TAG, "approved join admin quorum operation");

                        break;
                    case JOIN_POLICY_VAULT:
                        // The policy-vault join follows the same three-step pattern as JOIN_VAULT
                        // and is evaluated the same way.
                        if (batchFailed(listener, rawSdk.updateJoinPolicyVaultRequest(operation.data, context).status,
                                rawSdk.updateJoinPolicyVaultRequest(operation.data, context).status,
                                rawSdk.finalizeJoinPolicyVaultRequest(context))) {
                            return;
                        }
                        results.put(operation.id, new JSONObject());
                        CaspLog.d(TAG, "approved join policy vault operation");
                        break;
                    case QUORUM_SIGN:
                    case APPROVE_JOIN_VAULT:
                    case ADMIN_QUORUM_APPROVAL:
                        // These approval kinds share one path, in which the result entry is the
                        // first update's additionalRequest parsed as a JSON object.
                        CaspRequest caspRequest = rawSdk.createApprovalRequest(operation);
                        CaspRequestUpdate update1 = rawSdk.updateApprovalResponse(operation.data, caspRequest.context);
                        results.put(operation.id, new JSONObject(update1.additionalRequest));
                        rawSdk.updateApprovalResponse(operation.toString(), caspRequest.context);
                        rawSdk.finalizeApproval(caspRequest.context);
                        CaspLog.d(TAG, "approved operation: " + operation.kind);
                        break;
                    default:
                         // Any other kind aborts the whole batch, so results gathered for earlier
                         // operations are discarded, although their raw SDK steps have already
                         // run.
                         CaspLog.e(TAG, "failed to parse operations from server");
                         listener.done(CaspStatus.constructFailed("failed to parse operations from server"), null);
                         return;
                }
            }

            // The batch is serialised as one JSON object, for example {"op1":{},"op2":{...}},
            // before it is encrypted.
            byte[] data = results.toString().getBytes();

            // encrypt results
            byte[] encryptedOperationsResponse = NativeCrypto.encryptEcies(
                    Utils.hexToBytes(rawSdk.serverEncryptionKey),
                    data);

            // sign and return data and signature
            caspKeyManager.signWithAuthenticationKey(AuthenticationStrength.WEAK, encryptedOperationsResponse, null,
                    (signStatus, signature) -> {
                // A signing failure reports a generic message in place of the signer's own status.
                if (signStatus.getCode() != CaspStatus.DY_SUCCESS) {
                    CaspLog.e(TAG, "failed to sign with authentication key");
                    listener.done(CaspStatus.constructFailed("failed to sign with authentication key"), null);
                    return;
                }

                // data holds the base64 ciphertext and sig the base64 signature over those same
                // ciphertext bytes, not over the plaintext.
                OfflineParticipantsEncryptedOperationsResponse response = new OfflineParticipantsEncryptedOperationsResponse();
                response.data = Base64Converter.toBase64(encryptedOperationsResponse);
                response.sig = Base64Converter.toBase64(signature);
                CaspLog.d(TAG, "successfully approved offline operation(s)");
                listener.done(CaspStatus.constructSucceed(), Utils.toJson(response));
            });
        } catch (Exception e) {
            // Exceptions thrown while the batch is processed, such as JSON, hex or encryption
            // errors, are reported as a failure with no response string.
            listener.done(CaspStatus.constructFailed(e), null);
        }
    }

    /**
     * Ends an offline batch with the first failed status among an operation's steps, all of which
     * have run; true when one failed.
     */
    private static boolean batchFailed(OperationsApprovedListener listener, CaspStatus... steps) {
        // Statuses are checked in argument order; for (ok, failA, failB) the listener receives
        // failA and true is returned.
        for (CaspStatus step : steps) {
            if (step.getCode() != CaspStatus.DY_SUCCESS) {
                CaspLog.e(TAG, "failed to approve offline operation: " + step.getDescription());
                listener.done(step, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Fields of the activation file; ignoreUnknown lets the file carry extra fields, and the id
     * and both hex server keys are checked before use.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OfflineParticipantActivationData {
        public String id;
        public String name;
        public String serverAuthenticationKey;
        public String serverEncryptionKey;
    }

    /**
     * Serialised with Utils.toJson into the string handed to OfflineActivationCompletionListener;
     * it has one field, the base64 ECIES ciphertext.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    class EncryptedOfflineActivationResponse {
        public String encActivationResponse;
    }

    /**
     * Device Platform supported by CASP
     */
    public static enum DeviceType {
        /**
         * Passed to createActivationRequest, where it identifies the device platform.
         */
        IOS, ANDROID, BOT, NOT_SET;

        @Override
        public String toString() {
            // The constant names are already upper case, so this returns the same text as name().
            return this.name().toUpperCase();
        }
    }

    /**
     * Jackson-mapped shape with all fields visible and unknown fields ignored, each field held as
     * a string.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OfflineParticipantsEncryptedOperationsRequest {
        public String data;
        public String tag;
        public String iv;
        public String key;
        public String participantId;
        public String sig;
    }

    /**
     * Serialised as the success string of approveOfflineOperations.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class OfflineParticipantsEncryptedOperationsResponse {
        public String data;
        public String sig;
    }


    /*==================================== CASP SDK HANDLERS  ==================================================*/

    public static interface CompletionListener {
        /**
         * Called when negotiation finishes or error happens
         */
        void done(CaspStatus status);
    }

    /**
     * On failure the list argument is null.
     */
    public static interface GetVaultsListener {
        /**
         * Called when operation finishes or error happens
         */
        void done(CaspStatus status, List<CaspVault> vaults);
    }

    /**
     * vault is null when the guard or the request fails; otherwise it comes from the parse pair.
     */
    public static interface GetVaultListener {
        /**
         * Called when operation finishes or error happens
         */
        void done(CaspStatus status, CaspVault vault);
    }

    /**
     * participant is null when the SDK is not initialized, not activated, or the request fails.
     */
    public static interface GetParticipantListener {
        /**
         * Called when operation finishes or error happens
         */
        void done(CaspStatus status, CaspParticipant participant);
    }

    /**
     * Used by both the server-backed and the file-based operation listings.
     */
    public static interface OperationsLoadedListener {
        void done(CaspStatus status, List<CaspOperation> operations);
    }

    /**
     * On success the string is the JSON of OfflineParticipantsEncryptedOperationsResponse; on
     * every failure it is null.
     */
    public static interface OperationsApprovedListener {
        void done(CaspStatus status, String operationApprovedString);
    }

    /**
     * The count is -1 before init, 0 when the request fails, and the parsed value otherwise.
     */
    public static interface OperationsCountListener {
        void done(CaspStatus status, int operationsCount);
    }

    /**
     * authenticationRequest is null on any failure, including a reply that does not parse.
     */
    public static interface AuthenticationRequestDetailsListener {
        void done(CaspStatus status, CaspAuthenticationRequest authenticationRequest);
    }

    public static interface ServerStatusListener {
        /**
         * available is true only when the status GET succeeded.
         */
        void done(CaspStatus status, boolean available);
    }

    public static interface ServerStatusWithDetailsListener {
        /**
         * availableDetails is empty rather than null on failure.
         */
        void done(CaspStatus status, String availableDetails);
    }

    /**
     * On success the second argument is the encrypted activation JSON for the server; on failure
     * it is null.
     */
    public static interface OfflineActivationCompletionListener {
        /**
         * Called when operation finishes or error happens
         */
        void done(CaspStatus status, String encryptedActivationResponse);
    }

}
