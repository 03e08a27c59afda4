/*
 * Callback interface that delivers a status together with signature bytes.
 */
package com.eltatec.casp.desktop.signer;

public interface DataReadyListener {
    void done(CaspStatus status, byte[] signature);
}
