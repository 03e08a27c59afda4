package com.eltatec.casp.service.txhandlers;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One logical transaction as decode reports it: the asset, the ledger, the amount, and per
 * signature its public key, its index in the request (order), its hash and its raw transaction,
 * entry for entry. Destinations are a set, so a destination that several inputs or
 * transactions share is listed once.
 */
public class DetailedTransaction {
    private String asset;
    private String ledger;
    private BigInteger amount;
    private final List<String> publicKeys = new ArrayList<>();
    private final List<Integer> order = new ArrayList<>();
    private final List<String> hashToSign = new ArrayList<>();
    private final List<String> rawTXs = new ArrayList<>();
    private final Set<String> destinations = new LinkedHashSet<>();

    public String getAsset() {
        return asset;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    public String getLedger() {
        return ledger;
    }

    public void setLedger(String ledger) {
        this.ledger = ledger;
    }

    public BigInteger getAmount() {
        return amount;
    }

    public void setAmount(BigInteger amount) {
        this.amount = amount;
    }

    public List<String> getPublicKeys() {
        return publicKeys;
    }

    public List<Integer> getOrder() {
        return order;
    }

    public List<String> getHashToSign() {
        return hashToSign;
    }

    public List<String> getRawTXs() {
        return rawTXs;
    }

    public Set<String> getDestinations() {
        return destinations;
    }
}
