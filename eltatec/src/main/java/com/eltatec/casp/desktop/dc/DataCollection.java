package com.eltatec.casp.desktop.dc;

import com.eltatec.casp.desktop.signer.CaspSdk;

import java.util.List;
import java.util.Map;

/**
 * DataCollection is an interface that represents a data collection request.
 * It provides information about the request, as well as the method for processing it.
 */
public interface DataCollection {

    /**
     * returns the vault id
     *
     * @return a String
     */
    String getVaultId();

    /**
     * returns the vault name
     *
     * @return a String
     */
    String getVaultName();

    /**
     * returns the signature request string
     *
     * @return a String
     */
    String getSignRequest();

    /**
     * returns the operation id
     *
     * @return a String
     */
    String getOperationId();

    /**
     * returns the operation creation time
     *
     * @return a long
     */
    long getOperationCreationTime();

    /**
     * returns the attributes to be collected
     *
     * @return a List of Strings
     */
    List<String> getAttributes();

    /**
     * collects by attribute values and return them to the server
     *
     * @param attributeValues the collected values, a map of name to value
     * @param listener the handler to call when done
     */
    void collectData(Map<String, String> attributeValues, CaspSdk.CompletionListener listener);
}
