/*
 * Binds the shared Ripple handling to the mainnet ledger name; all behavior is inherited.
 */
package com.eltatec.casp.service.txhandlers;

public class RippleMainNetTransactionHandler extends RippleTransactionHandler {
    public static final String XRP_MAIN_LEDGER = "RIPPLE-MAINNET";
    @Override
    public String getSupportedLedger() {
        return XRP_MAIN_LEDGER;
    }
}
