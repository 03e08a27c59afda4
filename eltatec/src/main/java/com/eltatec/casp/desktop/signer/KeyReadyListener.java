/*
 * Callback interface that delivers a status together with a key identifier string.
 */
package com.eltatec.casp.desktop.signer;

public interface KeyReadyListener {
    void done(CaspStatus status, String keyId);
}
