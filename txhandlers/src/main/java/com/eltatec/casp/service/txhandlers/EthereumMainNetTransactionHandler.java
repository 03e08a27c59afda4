/*
 * Binds the shared Ethereum handling to the mainnet ledger name; all other behavior is inherited.
 */
package com.eltatec.casp.service.txhandlers;

public class EthereumMainNetTransactionHandler extends EthereumTransactionHandler {
    public static final String ETH_MAIN_LEDGER = "ETH";
    @Override
    public String getSupportedLedger() {
        return ETH_MAIN_LEDGER;
    }
}
