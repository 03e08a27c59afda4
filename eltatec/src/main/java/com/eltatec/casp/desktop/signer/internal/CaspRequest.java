package com.eltatec.casp.desktop.signer.internal;

import com.eltatec.casp.desktop.signer.CaspStatus;

import java.util.Map;

/**
 * Model object representing the CAsP request
 */
public class CaspRequest {
    /** Body of the CAsP request. */
    public final String body;

    /** The result status of the CAsP request. */
    public final CaspStatus status;

    /** The context of the CAsP request */
    public Map<String, String> context;

    /**
     * Constructs a <code>CaspRequest</code>.
     * @param body Body of the request
     * @param status Status of the result
     * @param context additional context
     */
    public CaspRequest(String body, CaspStatus status, Map<String, String> context) {
        this.body = body;
        this.status = status;
        this.context = context;
    }

    /**
     * Status-only form: body and context stay null. Callers must check for null before reading
     * either field.
     */
    CaspRequest(CaspStatus status) {
        this.status = status;
        this.body = null;
    }
}
