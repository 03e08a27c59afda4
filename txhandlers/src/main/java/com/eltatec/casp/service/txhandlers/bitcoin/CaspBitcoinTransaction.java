/*
 * Flattens a Bitcoin transaction into strings and big integers for signing. It keeps the input and
 * output lists, the sorted serialization built by the caller, the signing digest and the position
 * in the request. The constructor derives the spent amount as the total of all outputs minus
 * change, along with the change itself and the output addresses in their original order. BtcInput
 * and BtcOutput carry a natural ordering that the caller uses to sort copies before serializing.
 */
package com.eltatec.casp.service.txhandlers.bitcoin;

import com.eltatec.utils.Utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A CSP oriented btc transaction representer
 */
public class CaspBitcoinTransaction {
    /**
     * Computed once in the constructor from btcOutpus; setBtcOutpus does not update it.
     */
    private final List<String> outputs;
    /**
     * Sum of all output values minus change, fixed at construction.
     */
    private final BigInteger amount;

    private List<BtcInput> btcInputs;
    private List<BtcOutput> btcOutpus;
    private String satoshiSumValues;
    private String serializedTransaction;
    private BigInteger change;
    private String changeAddress;
    private String publicKey;
    private String dataToSign;
    private String rawTx;
    private int order;

    public CaspBitcoinTransaction(
            String rawTx, List<BtcInput> btcInputs, List<BtcOutput> btcOutpus, String satoshiSumValues,
            String changeSatoshi, String serializedTransaction, String changeAddress,
            String publicKey, String dataToSign, int order) {

        this.btcInputs = btcInputs;
        this.btcOutpus = btcOutpus;
        this.satoshiSumValues = satoshiSumValues;
        this.serializedTransaction = serializedTransaction;

        // Both strings are trimmed, parsed as BigDecimal, subtracted, then printed without an
        // exponent. Example: "100000" minus "30000" is 70000, which stripTrailingZeros turns into
        // 7E+4 and toPlainString back into "70000". A fractional result such as 1.5 makes the
        // BigInteger constructor throw NumberFormatException, and change larger than the total
        // gives a negative amount.
        String btcAmount = new BigDecimal(satoshiSumValues.trim()).subtract(
                new BigDecimal(changeSatoshi.trim())).stripTrailingZeros().toPlainString();
        this.amount = new BigInteger(btcAmount);


        // Applies the same trim, strip and plain-print conversion to the change alone, so "0"
        // stays 0 and whitespace around the digits is accepted.
        this.change = new BigInteger (new BigDecimal(changeSatoshi.trim()).stripTrailingZeros().toPlainString());

        this.outputs = btcOutpus.stream().map(BtcOutput::getOutputAddress).collect(Collectors.toList());

        this.changeAddress = changeAddress;
        this.publicKey = publicKey;

        this.dataToSign = dataToSign;
        this.order = order;
        this.rawTx = rawTx;
    }

    /**
     * prevHash is stored as hex text, so both comparison and toString use that form.
     */
    public static class BtcInput implements Comparable<BtcInput> {
        int outputIndex;
        String prevHash;

        public BtcInput(int outputIndex, byte[] prevHash) {
            this.outputIndex = outputIndex;
            this.prevHash = Utils.bytesToHex(prevHash);

        }

        /**
         * Inputs are sorted by prevHash text, then by outputIndex.
         */
        @Override
        public int compareTo(BtcInput other) {
            // compare by prevHash, then by output index
            int byPrevHash = prevHash.compareTo(other.prevHash);
            // Example: two inputs with the same prevHash and indices 2 and 0 sort with index 0
            // first.
            return byPrevHash != 0 ? byPrevHash : Integer.compare(outputIndex, other.outputIndex);
        }

        @Override
        public String toString() {
            return "BTCInput{"
                    + "prevHash='" + prevHash + '\''
                    + ", outputIndex='" + outputIndex + '\'' +
                    '}';
        }
    }

    public static class BtcOutput implements Comparable<BtcOutput> {
        String outputAddress;
        String valueSatoshi;
        String valueBTC;
        boolean isChangeOutput;

        /**
         * valueSatoshi holds the output value as decimal text.
         */
        public BtcOutput(String outputAddress, String valueSatoshi, boolean isChangeOutput) {
            this.outputAddress = outputAddress;
            this.valueSatoshi = valueSatoshi;
            this.isChangeOutput = isChangeOutput;
        }

        /**
         * Outputs with equal addresses compare as 0, and Stream.sorted is stable on the ordered
         * list stream the caller uses, so they keep their original relative order.
         */
        @Override
        public int compareTo(BtcOutput other) {
            // Compare by address
            return this.outputAddress.compareTo(other.outputAddress);
        }

        public boolean isChangeOutput() {
            return isChangeOutput;
        }

        @Override
        public String toString() {
            return "BTCOutput{"
                    + "outputAddress='" + outputAddress + '\''
                    + ", valueSatoshi='" + valueSatoshi + '\''
                    + ", valueBTC='" + valueBTC + '\''
                    + ", isChangeOutput=" + isChangeOutput + '}';
        }

        public String getOutputAddress() {
            return outputAddress;
        }

        public String getValueSatoshi() {
            return valueSatoshi;
        }
    }

    public String getSerializedTransaction() {
        return serializedTransaction;
    }

    public void setSerializedTransaction(String serializedTransaction) {
        this.serializedTransaction = serializedTransaction;
    }

    public List<String> getOutputs() {
        return outputs;
    }

    public BigInteger getAmount() {
        return amount;
    }

    public List<BtcInput> getBtcInputs() {
        return btcInputs;
    }

    public void setBtcInputs(List<BtcInput> btcInputs) {
        this.btcInputs = btcInputs;
    }

    public List<BtcOutput> getBtcOutpus() {
        return btcOutpus;
    }

    public void setBtcOutpus(List<BtcOutput> btcOutpus) {
        this.btcOutpus = btcOutpus;
    }

    public String getSatoshiSumValues() {
        return satoshiSumValues;
    }

    public void setSatoshiSumValues(String satoshiSumValues) {
        this.satoshiSumValues = satoshiSumValues;
    }

    public BigInteger getChange() {
        return change;
    }

    public void setChange(BigInteger change) {
        this.change = change;
    }

    public String getChangeAddress() {
        return changeAddress;
    }

    public void setChangeAddress(String changeAddress) {
        this.changeAddress = changeAddress;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getDataToSign() {
        return dataToSign;
    }

    public void setDataToSign(String dataToSign) {
        this.dataToSign = dataToSign;
    }

    public String getRawTx() {
        return rawTx;
    }

    public void setRawTx(String rawTx) {
        this.rawTx = rawTx;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
