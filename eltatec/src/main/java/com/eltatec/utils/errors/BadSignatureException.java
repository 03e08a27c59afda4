/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package com.eltatec.utils.errors;

public class BadSignatureException extends Exception {

    public BadSignatureException() {
        super();
    }
}
