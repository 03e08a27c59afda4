/*
 * Supplies the mainnet settings that the shared Bitcoin handler reads: the ledger name, the
 * version byte for Base58 addresses, the Bech32 prefix and the mainnet flag.
 */
package com.eltatec.casp.service.txhandlers;

public class BitcoinMainNetTransactionHandler extends BitcoinTransactionHandler {
    public static final String BTC_MAIN_LEDGER = "BTC";
    /**
     * Mainnet networkIdByte
     */
    private static final byte[] MainNetNetworkIdByte = new byte[]{0x0};
    public static final String BECH32_MAIN_NET_HRP    = "bc";
    @Override
    public String getSupportedLedger() {
        return BTC_MAIN_LEDGER;
    }

    @Override
    byte[] getNetworkIdByteForAddress() { return MainNetNetworkIdByte; }

    @Override
    protected String getBech32HumanReadablePart() {
        return BECH32_MAIN_NET_HRP;
    }

    @Override
    protected boolean isMainNet() {
        return true;
    }
}
