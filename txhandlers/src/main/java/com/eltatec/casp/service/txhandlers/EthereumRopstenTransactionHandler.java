/*
 * Binds the shared Ethereum handling to the Ropsten test ledger name; parsing, verification and
 * addresses are inherited.
 */
package com.eltatec.casp.service.txhandlers;

public class EthereumRopstenTransactionHandler extends EthereumTransactionHandler {
    public static final String ETH_ROPSTEN_LEDGER = "ETHTEST-ROPSTEN";
    @Override
    public String getSupportedLedger() {
        return ETH_ROPSTEN_LEDGER;
    }
}
