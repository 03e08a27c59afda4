package com.eltatec.casp.desktop.signer;

import com.eltatec.casp.desktop.signer.network.CaspRestClient;

/**
 * The class is responsible for initialization of a CASP instance
 */
public class CaspInitBuilder {

    /**
     * These are only stored here and are passed on unchanged when init() runs. Nothing is checked
     * before then.
     */
    private CaspStorage storage;
    private CaspKeyManager caspKeyManager;
    private CaspRestClient restClient;

    /**
     * The method is responsible for setting the storage module
     * @param storage The library delegates the storage of its encrypted, authenticated data to the integrating application.
     * @param caspKeyManager A CaspKeyManager instance. responsible for key management and crypto operations
     */
    public CaspInitBuilder(CaspStorage storage, CaspKeyManager caspKeyManager) {
        this.storage = storage;
        this.caspKeyManager = caspKeyManager;
    }

    /**
     * The method is responsible for setting the restClient module
     * @param restClient A CaspRestClient implementation responsible for the network communication
     */

    public CaspInitBuilder restClient(CaspRestClient restClient) {
        this.restClient = restClient;
        return this;
    }

    /**
     * The method initializes the CaspSdk object
     * @return a caspstatus - init succeed or failed
     */

    public CaspStatus init() {
        // Delegates to CaspSdk.instance(). The builder keeps no state beyond its three fields, so
        // calling init() again repeats the call.
        return CaspSdk.instance().init(storage, caspKeyManager, restClient);
    }
}
