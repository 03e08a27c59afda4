/*
 * Holds the storage, key manager and REST client until init is called, then hands them to the
 * shared DataCollectorSdk instance, whose own init is not public.
 */
package com.eltatec.casp.desktop.dc;

import com.eltatec.casp.desktop.signer.CaspKeyManager;
import com.eltatec.casp.desktop.signer.CaspStatus;
import com.eltatec.casp.desktop.signer.CaspStorage;
import com.eltatec.casp.desktop.signer.errors.StorageException;
import com.eltatec.casp.desktop.signer.network.CaspRestClient;

public class DataCollectorSdkInitBuilder {
    private final CaspStorage storage;
    private final CaspKeyManager keyManager;
    private final CaspRestClient restClient;

    public DataCollectorSdkInitBuilder(CaspStorage storage, CaspKeyManager keyManager, CaspRestClient restClient) {
        this.storage = storage;
        this.keyManager = keyManager;
        this.restClient = restClient;
    }

    /**
     * Each call runs the SDK's init again and rethrows its StorageException.
     */
    public CaspStatus init() throws StorageException {
        return DataCollectorSdk.getInstance().init(storage, keyManager, restClient);
    }
}
