package com.eltatec.casp.service.txhandlers.bitcoin;

import java.security.MessageDigest;

/**
 * Represent a Segwit bitcoin (UTXO) transaction.
 */
public class BitcoinSegwitTransaction extends BitcoinTransaction {
    public int version;


    public int witness;
    public byte[][] witnesses;

    public int lockTime;

    /**
     * Hash the transaction for witness program version 0.
     * List of operations and parameters:
     * 1.	nVersion of the transaction (4-byte little endian)
     * 2.	hashPrevouts (32-byte hash)
     * 3.	hashSequence (32-byte hash)
     * 4.	outpoint (32-byte hash + 4-byte little endian)
     * 5.	scriptCode of the input (varInt (one byte in the case of pay to public key hash) + scriptCode)
     * 6.	value of the output spent by this input (8-byte little endian)
     * 7.	nSequence of the input (4-byte little endian)
     * 8.	hashOutputs (32-byte hash)
     * 9.	nLocktime of the transaction (4-byte little endian)
     * 10.	sighash type of the signature (4-byte little endian)
     *
     * @param inputIdx    inputs index.
     * @param outputValue prior output value.
     * @param inputScript prior output script.
     * @return hashed data to verify.
     */
    public byte[] hashForWitnessV0(int inputIdx, long outputValue, byte[] inputScript) {
        // inputIdx must be a valid index into inputs, or the array access throws.
        final Input input = inputs[inputIdx];
        // This follows the BIP143 version 0 witness signature hash. The field order below must
        // match it exactly, or the digest will not verify against a signature.
        final MessageDigest md = newSha256();

        updateHashWithInt32Le(md, this.version); // 1.
        md.update(this.getPrevoutHash()); // 2.
        md.update(this.getSequenceHash()); // 3.

        md.update(input.prevHash); // 4.1
        updateHashWithInt32Le(md, input.outputIndex); // 4.2
        // For pay-to-witness-public-key-hash inputs, inputScript is the scriptCode, and its length
        // is written as a varint ahead of it.
        updateHashWithVarInt(md, inputScript.length); // 5.1
        md.update(inputScript); // 5.2
        updateHashWithInt64Le(md, outputValue); // 6.
        updateHashWithInt32Le(md, input.sequence); // 7.
        md.update(this.getOutputsHash()); // 8.

        updateHashWithInt32Le(md, this.lockTime); // 9.
        updateHashWithInt32Le(md, 1); // 10. 1 is SIGHASH-ALL
        // The result is double SHA-256: the running digest is hashed once more.
        return sha256(md.digest());
    }

    /**
     * @return Hash of inputs outpoint.
     */
    private byte[] getPrevoutHash() {
        // All outpoints are hashed in input order, each as the 32-byte hash plus a 4-byte
        // little-endian index. Reordering inputs changes every input's signature hash.
        final MessageDigest md = newSha256();

        for (int i = 0; i < inputs.length; i++) {
            md.update(inputs[i].prevHash);
            updateHashWithInt32Le(md, inputs[i].outputIndex);
        }

        return sha256(md.digest());
    }

    /**
     * @return Hash of inputs sequence.
     */
    private byte[] getSequenceHash() {
        final MessageDigest md = newSha256();

        for (int i = 0; i < inputs.length; i++) {
            updateHashWithInt32Le(md, inputs[i].sequence);
        }

        return sha256(md.digest());
    }

    /**
     * @return Hash of outputs value and script.
     */
    private byte[] getOutputsHash() {
        // Each output is hashed as an 8-byte little-endian value, a varint script length, then the
        // script, in output order.
        final MessageDigest md = newSha256();

        for (int i = 0; i < outputs.length; i++) {
            updateHashWithInt64Le(md, outputs[i].value);
            updateHashWithVarInt(md, outputs[i].script.length);
            md.update(outputs[i].script);
        }

        return sha256(md.digest());
    }
}
