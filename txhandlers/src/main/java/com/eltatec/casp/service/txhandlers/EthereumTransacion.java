/*
 * Holds one decoded Ethereum transfer for grouping: the raw hex, recipient, gas limit and value,
 * plus an optional token contract that tells ERC20 apart from native ETH. The constructors take
 * the parsed numbers as decimal strings. The hash to sign, the input position and the public key
 * are set afterwards by the handler's decode.
 */
package com.eltatec.casp.service.txhandlers;

import com.eltatec.utils.Utils;

import java.math.BigInteger;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Data holder for Ethereum or ERC20 Transaction entity.
 * encoded in raw transaction bytes.
 */
public class EthereumTransacion {
    private static Logger traceLogger = Utils.getTraceLogger(EthereumTransacion.class.getSimpleName());

    private BigInteger weyValue;
    private Optional<String> contractAddress = Optional.empty();    // if empty, this is native ETH transaction, otherwise it is ERC20
    private String recipientAddress;
    private BigInteger gasLimit;
    private BigInteger amount;
    private String hashToSign;
    /**
     * Stays 0 until setOrder is called.
     */
    private int order;
    private String publicKey;
    private String rawTx;

    /**
     * ERC20 constructor.
     */
    public EthereumTransacion(String rawTx, String recipientAddress, String gasLimit, String value, String contractAddress) {
        this.rawTx = rawTx;
        // Adds a 0x prefix, so the contract is expected without one. The prefixed string also
        // flows into the asset name; for example, abc becomes 0xabc and the asset becomes
        // ERC20-0xabc.
        this.contractAddress = Optional.of("0x" + contractAddress);
        this.recipientAddress = recipientAddress;
        // new BigInteger(String) reads base 10 only and throws NumberFormatException on anything
        // else, such as a 0x-prefixed value.
        this.gasLimit = new BigInteger(gasLimit);
        this.weyValue = new BigInteger(value);
        // weyValue and amount are separate BigInteger objects holding the same number, and nothing
        // in this class changes either of them afterwards.
        this.amount = new BigInteger(value);
    }

    /**
     * Native ETH constructor.
     */
    public EthereumTransacion(String rawTx, String recipientAddress, String gasLimit, String value) {
        this.rawTx = rawTx;
        this.recipientAddress = recipientAddress;
        this.gasLimit = new BigInteger(gasLimit);
        this.weyValue = new BigInteger(value);
        this.amount = new BigInteger(value);
    }

    @Override
    public String toString() {
        // The raw transaction is left out of this text, while every other field is included.
        return "EthereumTransacion{" +
                "weyValue=" + weyValue +
                ", contractAddress=" + contractAddress +
                ", recipientAddress='" + recipientAddress + '\'' +
                ", gasLimit=" + gasLimit +
                ", amount=" + amount +
                ", hashToSign='" + hashToSign + '\'' +
                ", order=" + order +
                ", publicKey='" + publicKey + '\'' +
                '}';
    }

    public Optional<String> getContractAddress() {
        return contractAddress;
    }

    public String getRecipientAddress() {
        return recipientAddress;
    }

    public BigInteger getGasLimit() {
        return gasLimit;
    }

    public BigInteger getWeyValue() {
        return weyValue;
    }

    public BigInteger getAmount() {
        return amount;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setHashToSign(String hashToSign) {
        this.hashToSign = hashToSign;
    }

    public String getHashToSign() {
        return hashToSign;
    }

    public String getRawTx() {
        return rawTx;
    }

    public void setRawTx(String rawTx) {
        this.rawTx = rawTx;
    }
}
