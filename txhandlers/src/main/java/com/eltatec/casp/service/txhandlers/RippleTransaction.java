/*
 * Holds one decoded XRP Ledger transaction as a mutable bean. The constructor fixes the raw hex,
 * recipient, type, amount and fee. The handler's decode step then uses setters to attach the
 * signing digest, the list position and the public key before grouping. The nested enum lists hex
 * prefixes that may lead a raw transaction string, and the handler strips the single-signing one
 * before parsing.
 */
package com.eltatec.casp.service.txhandlers;

import com.eltatec.utils.Utils;

import java.math.BigInteger;

import org.slf4j.Logger;

public class RippleTransaction {
    private String account;
    private String recipientAddress;
    private String trxType;
    private String trxSignature;
    private String signingPubKey;
    private BigInteger amount;
    private BigInteger fee;
    private String serializedTransaction;
    private String hashToSign;
    /**
     * Index of this transaction in the list passed to decode, so a grouped result can be mapped
     * back to the caller's original positions.
     */
    private int order;
    private String publicKey;
    /**
     * Raw hex exactly as decode received it, prefix included; decode copies it into the result
     * unchanged.
     */
    private String rawTx;

    private static Logger traceLogger = Utils.getTraceLogger(RippleTransaction.class.getSimpleName());

    /**
     * Amount and fee arrive as decimal strings and are parsed here. A non-numeric value throws
     * NumberFormatException, and a null throws NullPointerException, before the object exists.
     */
    public RippleTransaction(String rawTx, String recipientAddress, String trxType, String amount, String fee) {
        this.rawTx = rawTx;
        this.recipientAddress = recipientAddress;
        this.trxType = trxType;
        this.amount = new BigInteger(amount);
        this.fee = new BigInteger(fee);
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getRecipientAddress() {
        return recipientAddress;
    }

    public void setRecipientAddress(String recipientAddress) {
        this.recipientAddress = recipientAddress;
    }

    public String getTrxType() {
        return trxType;
    }

    public void setTrxType(String trxType) {
        this.trxType = trxType;
    }

    public String getTrxSignature() {
        return trxSignature;
    }

    public void setTrxSignature(String trxSignature) {
        this.trxSignature = trxSignature;
    }

    public String getSigningPubKey() {
        return signingPubKey;
    }

    public void setSigningPubKey(String signingPubKey) {
        this.signingPubKey = signingPubKey;
    }

    public BigInteger getAmount() {
        return amount;
    }

    public void setAmount(BigInteger amount) {
        this.amount = amount;
    }

    public BigInteger getFee() {
        return fee;
    }

    public void setFee(BigInteger fee) {
        this.fee = fee;
    }

    public String getSerializedTransaction() {
        return serializedTransaction;
    }

    public void setSerializedTransaction(String serializedTransaction) {
        this.serializedTransaction = serializedTransaction;
    }

    public String getHashToSign() {
        return hashToSign;
    }

    public void setHashToSign(String hashToSign) {
        this.hashToSign = hashToSign;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getRawTx() {
        return rawTx;
    }

    public void setRawTx(String rawTx) {
        this.rawTx = rawTx;
    }

    /**
     * Each constant carries an upper-case hex string that is matched literally against the start
     * of a raw transaction, so the match is case-sensitive.
     */
    public enum RippleTxPrefix {
        SIGNED_TX("54484E00"), UNSIGNED_TX_FOR_SINGLE_SIGNING("53545800"),UNSIGNED_TX_FOR_MULTI_SIGNING("534D5400");

        private String prefix;

        /**
         * Package-private, so only code in this package, such as the handler's prefix stripper,
         * reads the hex value.
         */
        String getPrefix() {
            return prefix;
        }

        RippleTxPrefix(String prefix) {
            this.prefix = prefix;
        }
    }
}
