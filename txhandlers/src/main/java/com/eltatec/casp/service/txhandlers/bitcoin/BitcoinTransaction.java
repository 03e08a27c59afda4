/*
 * Models a parsed Bitcoin transaction as public arrays of inputs and outputs, which callers fill
 * before use. getCaspBitcoinTransaction walks those arrays once to build the input and output
 * views, mark change outputs against the caller's address set and sum values. It then hands
 * everything to CaspBitcoinTransaction. The static helpers write little-endian integers and
 * Bitcoin variable-length integers into a MessageDigest and create SHA-256 digests, which
 * BitcoinSegwitTransaction combines to build its signing hash.
 */
package com.eltatec.casp.service.txhandlers.bitcoin;

import com.eltatec.casp.service.txhandlers.TxParser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represent a bitcoin (UTXO) transaction.
 */
public class BitcoinTransaction {

    /**
     * Both arrays must be set before getCaspBitcoinTransaction runs, since it iterates them
     * directly.
     */
    public Input []inputs;

    public Output []outputs;

    /**
     * Extract CaspBitcoinTransaction form a bitcoin raw transaction
     *
     * @param btcTx                - Blockchain transaction
     * @param isMainNet            - if the blockchain is main-net or test-net
     * @param changeAddresses      - predefined change addresses
     * @param dataToSign           - digest of the transaction
     * @return a CaspBitcoinTransaction object
     */
    public CaspBitcoinTransaction getCaspBitcoinTransaction(
            String btcTx, boolean isMainNet, Set<String> changeAddresses, String publicKey,
            String dataToSign, int order) {

        List<CaspBitcoinTransaction.BtcInput> btcInputs = new ArrayList<>();
        List<CaspBitcoinTransaction.BtcOutput> btcOutputs = new ArrayList<>();


        for (Input bitcoinInput : inputs) {
            btcInputs.add(new CaspBitcoinTransaction.BtcInput(bitcoinInput.outputIndex, bitcoinInput.prevHash));
        }

        // If several outputs pay change addresses, their values add up in changeSatoshis and the
        // last one found sets changeAddress. With no match, they stay 0 and "".
        long sumOfTx = 0;
        long changeSatoshis = 0;
        String changeAddress = "";
        // sumOfTx counts every output, change included, and CaspBitcoinTransaction later subtracts
        // the change. Example: outputs of 70000 to a payee and 30000 to a change address give
        // sumOfTx 100000 and changeSatoshis 30000, so the amount becomes 70000.
        for (Output bitcoinOutput : outputs) {
            String outputAddress = TxParser.addressFromBitcoinTxScript(bitcoinOutput.script, isMainNet);

            boolean isChangeOutput = false;
            if (changeAddresses.contains(outputAddress)) {
                changeSatoshis += bitcoinOutput.value;
                changeAddress = outputAddress;
                isChangeOutput = true;
            }

            btcOutputs.add(new CaspBitcoinTransaction.BtcOutput(outputAddress, String.valueOf(bitcoinOutput.value), isChangeOutput));
            sumOfTx += bitcoinOutput.value;
        }

        // sorted using the compare method in each class
        List<CaspBitcoinTransaction.BtcInput> btcInputsCopy = btcInputs.stream().sorted().collect(Collectors.toList());
        List<CaspBitcoinTransaction.BtcOutput> btcOutputsCopy = btcOutputs.stream().sorted().collect(Collectors.toList());

        // Joins the two list renderings, giving text of the form [BTCInput{...}][BTCOutput{...}].
        String cspSerializedTransaction = btcInputsCopy.toString() + btcOutputsCopy.toString();

        return new CaspBitcoinTransaction(
                btcTx, btcInputs, btcOutputs, String.valueOf(sumOfTx),
                String.valueOf(changeSatoshis), cspSerializedTransaction,
                changeAddress,
                publicKey,
                dataToSign,
                order);
    }


    /**
     * Writes the low byte first, so 300 becomes 0x2C then 0x01; higher bits of x are ignored.
     */
    static void updateHashWithInt16Le(MessageDigest sha256, int x) {
        sha256.update((byte) x);
        sha256.update((byte) (x >> 8));
    }

    /**
     * Each cast keeps only the low 8 bits, so negative values come out as their unsigned bytes: -1
     * is written FF FF FF FF.
     */
    static void updateHashWithInt32Le(MessageDigest sha256, int x) {
        sha256.update((byte) x);
        sha256.update((byte) (x >> 8));
        sha256.update((byte) (x >> 16));
        sha256.update((byte) (x >> 24));
    }

    static void updateHashWithInt64Le(MessageDigest sha256, long x) {
        sha256.update((byte) x);
        sha256.update((byte) (x >> 8));
        sha256.update((byte) (x >> 16));
        sha256.update((byte) (x >> 24));
        sha256.update((byte) (x >> 32));
        sha256.update((byte) (x >> 40));
        sha256.update((byte) (x >> 48));
        sha256.update((byte) (x >> 56));
    }

    /**
     * Encodes a length prefix: below 0xFD as one byte, up to 0xFFFF as a 0xFD marker plus 2 bytes,
     * otherwise as 0xFE plus 4 bytes. Example: 300 is written FD 2C 01, while 252 is the single
     * byte FC.
     */
    protected static void updateHashWithVarInt(MessageDigest md, int x) {
        if (x < 0xFD) {
            md.update((byte) x);
        } else if (x <= 0xFFFF) {
            md.update((byte) 0xFD);
            updateHashWithInt16Le(md, x);
        } else {
            md.update((byte) 0xFE); // 4 bytes value
            updateHashWithInt32Le(md, x);
        }
    }

    /**
     * Returns a fresh digest on each call, so separate hash computations never share state.
     */
    protected static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e); // should never occur
        }
    }

    /**
     * Runs one SHA-256 pass; calling it on a digest's output gives the double hash the segwit code
     * uses.
     */
    protected static byte[] sha256(byte[] bin) {
        final MessageDigest md = newSha256();
        md.update(bin);
        return md.digest();
    }

    /**
     * Bitcoin transaction input.
     */
    public static final class Input {

        public byte []prevHash;

        public int outputIndex;

        public byte []script;

        public int sequence;

        public Input() {
        }

        public Input(byte []prevHash, int outputIndex, byte []script, int sequence) {
            this.prevHash = prevHash;
            this.outputIndex = outputIndex;
            this.script = script;
            this.sequence = sequence;
        }

        public Input(byte []prevHash, int outputIndex, byte []script) {
            this.prevHash = prevHash;
            this.outputIndex = outputIndex;
            this.script = script;
            // As an int, 0xFFFFFFFF is -1, and it is hashed as four FF bytes.
            this.sequence = 0xFFFFFFFF;    // the final sequence: no lock time or replacement
        }
    }

    /**
     * Bitcoin transaction output.
     */
    public static final class Output {

        public byte []script;

        public long value;

        public Output() {
        }

        public Output(byte []script, long value) {
            this.script = script;
            this.value = value;
        }
    }
}
