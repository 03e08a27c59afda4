/*
 * Immutable result of a request update: a status, plus an optional follow-up request string and a
 * flag saying whether one is needed.
 */
package com.eltatec.casp.desktop.signer.internal;

import com.eltatec.casp.desktop.signer.CaspStatus;

/**
 * Model object representing the CAsP request update status.
 */
public class CaspRequestUpdate {

    /** Result status of the update. */
    public final CaspStatus status;

    public final String additionalRequest;
    public final boolean additionalNeeded;

    /**
     * Flag and request are stored exactly as given; nothing checks that they agree.
     */
    public CaspRequestUpdate(CaspStatus status, String additionalRequest, boolean additionalNeeded) {

        this.status = status;
        this.additionalRequest = additionalRequest;
        this.additionalNeeded = additionalNeeded;
    }
    
    /**
     * Shorthand for an update with no follow-up: the flag is false and the request is null.
     */
    public CaspRequestUpdate(CaspStatus status) {

        this.status = status;
        this.additionalNeeded = false;
        this.additionalRequest = null;
    }
}
