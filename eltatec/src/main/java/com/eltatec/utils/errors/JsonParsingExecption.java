/*
 * Unchecked exception whose constructors each forward their arguments to RuntimeException, so
 * callers need not declare or catch it.
 */
package com.eltatec.utils.errors;

public class JsonParsingExecption extends RuntimeException {
    public JsonParsingExecption() {
        super();
    }

    public JsonParsingExecption(String message) {
        super(message);
    }

    public JsonParsingExecption(String message, Throwable cause) {
        super(message, cause);
    }

    public JsonParsingExecption(Throwable cause) {
        super(cause);
    }

    /**
     * Protected, so only subclasses or code in the same package can turn off suppression or
     * stack-trace capture.
     */
    protected JsonParsingExecption(String message, Throwable cause,
                                    boolean enableSuppression,
                                    boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
