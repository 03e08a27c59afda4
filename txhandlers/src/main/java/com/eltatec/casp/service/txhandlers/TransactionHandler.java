package com.eltatec.casp.service.txhandlers;

import com.eltatec.casp.service.txhandlers.errors.BadTransactionException;

import java.util.List;
import java.util.Set;

/**
 * Interface for handling a specific raw transaction
 */
public interface TransactionHandler {

    /**
     * Check if this TransactionHandler can handle the provided raw transactions.
     *
     * @param rawTxs list of hex representation of the unsigned transactions
     *
     * @return {@code true} if the raw transaction belong to the ledger supported by the caller 
     */
    boolean canDecode(List<String> rawTxs);

    /**
     * Verify that the digest for signing is equal to the hash of the provided raw transaction.
     *
     * @param dataToSign        hex representation of the digests of the transactions
     * @param rawTransactions   hex representation of the unsigned transactions
     * @return {@code true} if all of the digests are validated
     */
    boolean verify(List<String> dataToSign, List<String> rawTransactions);

    /**
     * Decode a raw transaction.
     *
     * @param dataToSign      hex representation of the digests of the transactions
     * @param rawTransactions hex representation of the unsigned transactions
     * @param publicKeys      list of public keys as they appear in crypto obj
     * @param changeAddresses list of change addresses
     * @return the corresponding {@link DetailedTransaction} of the decoded raw transactions.
     */
    List<DetailedTransaction> decode(List<String> dataToSign, List<String> rawTransactions, List<String> publicKeys, Set<String> changeAddresses) throws BadTransactionException;

    /**
     * Calculate the output address for the given public key.
     *
     * @param publicKey the public key as it appears in crypto record
     * @return a list of addresses derived from the given public key
     */
    List<String> addressFromPublicKey(String publicKey);

    /**
     * Ledger name this handler serves; decode stamps it on every DetailedTransaction it
     * returns. verify and decode read their list arguments by index, so dataToSign,
     * rawTransactions and publicKeys must line up entry for entry.
     */
    String getSupportedLedger();
}
