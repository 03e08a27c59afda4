/*
 * Request body for the activation POST. Jackson serializes the three public fields, sending the
 * activation code as accessCode alongside both generated keys.
 */
package com.eltatec.casp.desktop.dc.internal;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DataCollectorActivationRequest {
    public String accessCode;
    public String authenticationKey;
    public String encryptionKey;

    public DataCollectorActivationRequest(String code, String authenticationKey, String encryptionKey) {
        this.accessCode = code;
        this.authenticationKey = authenticationKey;
        this.encryptionKey = encryptionKey;
    }
}
