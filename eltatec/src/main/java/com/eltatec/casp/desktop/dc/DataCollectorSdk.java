/*
 * Tracks whether this desktop data collector has been set up and activated, and drives its two
 * server exchanges. A caller first runs init through DataCollectorSdkInitBuilder, which loads the
 * activated flag and collector id from storage into the single shared instance.
 * activateDataCollector then generates an authentication key and an encryption key, posts them
 * with the activation code, and persists the outcome. Once activated, getDataCollectionRequest
 * fetches the next pending request and wraps it in a DataCollectionImpl that shares this
 * instance's REST client and key manager. Every result reaches the caller through a listener
 * callback rather than a return value.
 */
package com.eltatec.casp.desktop.dc;

import com.eltatec.casp.desktop.SdkVersion;
import com.eltatec.casp.desktop.dc.internal.DataCollectionImpl;
import com.eltatec.casp.desktop.dc.internal.DataCollectorActivationRequest;
import com.eltatec.casp.desktop.signer.AuthenticationStrength;
import com.eltatec.casp.desktop.signer.CaspKeyManager;
import com.eltatec.casp.desktop.signer.CaspLog;
import com.eltatec.casp.desktop.signer.CaspStatus;
import com.eltatec.casp.desktop.signer.CaspStorage;
import com.eltatec.casp.desktop.signer.errors.StorageException;
import com.eltatec.casp.desktop.signer.network.CaspRestClient;
import com.eltatec.utils.Utils;

/**
 * Data Collector SDK is responsible for activating the Data Collector and retrieving
 * the DataCollection objects.
 */
public class DataCollectorSdk {
    private static final String TAG = DataCollectorSdk.class.getSimpleName();
    private static final int DATA_COLLECTOR_SDK_LEVEL = 1;
    /**
     * Storage key whose mere presence marks the collector as activated; init never looks at the
     * stored value.
     */
    public static final String STORAGE_CONST_ACTIVATED = "activated";
    public static final String STORAGE_CONST_DC_ID = "dc_id";

    /**
     * Created eagerly; because the constructor is private, init reaches this object only through
     * getInstance.
     */
    public static DataCollectorSdk instance = new DataCollectorSdk();

    public static DataCollectorSdk getInstance() {
        return instance;
    }

    private DataCollectorSdk() {}

    private CaspStorage storage;
    private CaspKeyManager keyManager;
    private CaspRestClient restClient;
    private boolean initialized = false;
    private boolean activated = false;
    private String id;

    /**
     * Package-private so that DataCollectorSdkInitBuilder is the entry point. It scans every
     * stored key: the activated key sets the flag, and dc_id supplies the id used in later request
     * paths. Other keys are loaded but ignored. A StorageException from listing or loading
     * propagates to the caller.
     */
    CaspStatus init(CaspStorage storage, CaspKeyManager keyManager, CaspRestClient restClient) throws StorageException {
        this.restClient = restClient;
        this.keyManager = keyManager;
        this.storage = storage;
        initialized = true;
        String value;
        for (String key : storage.listKeys()) {
            value = storage.loadData(key);
            if (key.equals(STORAGE_CONST_ACTIVATED)) {
                activated = true;
            } else if (key.equals(STORAGE_CONST_DC_ID)) {
                this.id = value;
            }
        }

        restClient.setSdkLevel(DATA_COLLECTOR_SDK_LEVEL);
        return CaspStatus.constructSucceed();
    }

    /**
     * activate data collector providing it with an id and activation code.
     *
     * @param id the id of the data collector
     * @param activationCode the activation code
     * @param listener the listener to call when activation is done
     */
    public void activateDataCollector(String id, String activationCode, CompletionListener listener) {
        // The guards run in order, so an uninitialized SDK reports DY_EINIT first, and a second
        // activation is refused with DY_EFAIL instead of registering again.
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            listener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT));
            return;
        }
        if (activated) {
            CaspLog.e(TAG, "already activated");
            listener.done(CaspStatus.constructByValue(CaspStatus.DY_EFAIL));
            return;
        }

        CaspLog.d(TAG, "starting data collector activation");
        // The keys are generated in sequence inside nested callbacks because the request needs
        // both. A failure at either step ends the flow with that step's own status, and no network
        // call is made.
        keyManager.generateAuthenticationKey((authKeyStatus, authKey) -> {
            if (authKeyStatus.getCode() != CaspStatus.DY_SUCCESS) {
                listener.done(authKeyStatus);
                CaspLog.e(TAG, "failed to generate auth key. " + authKeyStatus.getDescription());
                return;
            }
            keyManager.generateEncryptionKey((encKeyStatus, encKey) -> {
                if (encKeyStatus.getCode() != CaspStatus.DY_SUCCESS) {
                    CaspLog.e(TAG, "failed to generate auth key. " + encKeyStatus.getDescription());
                        listener.done(encKeyStatus);
                        return;
                    }
                    DataCollectorActivationRequest activationRequest = new DataCollectorActivationRequest(activationCode, authKey, encKey);

                    // The id passed to this method, not any stored one, forms the path; for
                    // example, id "dc1" posts to /dc/dc1/activate.
                    restClient.post("/dc/" + id + "/activate", Utils.toJson(activationRequest), (restResponse, response) -> {
                        if (restResponse.getCode() != CaspStatus.DY_SUCCESS) {
                            CaspLog.e(TAG, "activation failed. " + restResponse.getDescription());
                            CaspLog.d(TAG, "response from server. " + response);
                            listener.done(restResponse);
                            return;
                        }

                        // The in-memory id and flag change only after both storage writes return,
                        // so on a StorageException this instance still reports not activated and
                        // the listener gets a failed status built from the exception.
                        try {
                            storage.storeData(STORAGE_CONST_ACTIVATED, "true");
                            storage.storeData(STORAGE_CONST_DC_ID, id);
                            this.id = id;
                            activated = true;
                        } catch (StorageException e) {
                            CaspLog.e(TAG, "failed to store activation. " + e.getMessage(), e);
                            listener.done(CaspStatus.constructFailed(e));
                            return;
                        }

                        CaspLog.d(TAG, "successfully activated");
                        listener.done(CaspStatus.constructSucceed());
                    });
                });
        });
    }

    /**
     * returns the sdk version
     *
     * @return the sdk version
     */
    public String sdkVersion() {
        return SdkVersion.SDK_VERSION;
    }

    /**
     * Contacts the CC and if has new data collection requests, returns the next one
     *
     * @param listener the listener to call when get the new data collection request
     */
    public void getDataCollectionRequest(DataCollectionRequestListener listener) {
        // Both init and a completed activation are required, because the stored id is used for
        // authentication and in the path. Each rejected case hands the listener a null collection.
        if (!initialized) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            listener.done(CaspStatus.constructByValue(CaspStatus.DY_EINIT), null);
            return;
        }

        if (!activated) {
            CaspLog.e(TAG, "The SDK is not initialized. Please initialize before use");
            listener.done(CaspStatus.constructByValue(CaspStatus.DY_EFAIL), null);
            return;
        }

        restClient.get(id, AuthenticationStrength.WEAK, "/dc/" + id + "/dataCollection", (restResponse, response) -> {
            if(restResponse.getCode() != CaspStatus.DY_SUCCESS) {
                CaspLog.e(TAG, "HTTP request failed. " + restResponse.getDescription());
                CaspLog.d(TAG, "response from server. " + response);
                listener.done(restResponse, null);
                return;
            }

            CaspLog.d(TAG, "got data collection request from server");
            // Only the exact body "{}" counts as having no pending request and yields
            // DY_ENO_ENTITY. Any other successful body, even braces with whitespace inside, goes
            // to the parser.
            if (response.equals("{}")) {
                CaspLog.d(TAG, "no pending data collections for DC " + id);
                listener.done(new CaspStatus(CaspStatus.DY_ENO_ENTITY,"currently there are no data collection requests for this data collector"), null);
                return;
            }
            listener.done(CaspStatus.constructSucceed(), new DataCollectionImpl(response, restClient, keyManager, id));
        });
    }

    /**
     * On every non-success path the collection argument is null, so callers must check the status
     * first.
     */
    public interface DataCollectionRequestListener {
        void done(CaspStatus status, DataCollection dataCollection);
    }
    public interface CompletionListener {
        void done(CaspStatus status);
    }
}
