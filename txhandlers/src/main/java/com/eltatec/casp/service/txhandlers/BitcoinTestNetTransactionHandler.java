/*
 * Supplies the test network settings that the shared Bitcoin handler reads: the ledger name, the
 * version byte for Base58 addresses, the Bech32 prefix and a false mainnet flag.
 */
package com.eltatec.casp.service.txhandlers;

public class BitcoinTestNetTransactionHandler extends BitcoinTransactionHandler{
    public static final String BTC_TEST_LEDGER = "BTCTEST";
    /**
     * TestNet networkIdByte
     */
    private static final byte[] testNetNetworkIdByte = new byte[]{(byte) 0x6f};
    public static final String BECH32_TEST_NET_HRP    = "tb";
    @Override
    public String getSupportedLedger() {
        return BTC_TEST_LEDGER;
    }

    @Override
    byte[] getNetworkIdByteForAddress() { return testNetNetworkIdByte; }

    @Override
    protected String getBech32HumanReadablePart() {
        return BECH32_TEST_NET_HRP;
    }

    @Override
    protected boolean isMainNet() {
        return false;
    }
}
