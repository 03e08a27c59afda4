package com.eltatec.casp.service.txhandlers.errors;

/**
 * A raw transaction that a handler cannot decode, or a request that mixes what one request may
 * not hold.
 */
public class BadTransactionException extends Exception {

    public BadTransactionException() {
        super();
    }

    public BadTransactionException(String message) {
        super(message);
    }
}
