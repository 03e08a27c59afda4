/*
 * Binds the shared Ripple handling to the altnet test ledger name; behavior is inherited.
 */
package com.eltatec.casp.service.txhandlers;

public class RippleTestNetTransactionHandler extends RippleTransactionHandler {
    public static final String XRP_TEST_LEDGER = "RIPPLE-ALTNET";

    @Override
    public String getSupportedLedger() {
        return XRP_TEST_LEDGER;
    }
}
