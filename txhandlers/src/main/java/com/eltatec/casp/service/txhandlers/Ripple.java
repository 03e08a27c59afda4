/*
 * Reads a Ripple transaction from a map of field names to values into public fields. Amount may be
 * a plain string or a nested map holding a value entry.
 */
package com.eltatec.casp.service.txhandlers;

import java.math.BigInteger;
import java.util.Map;

public class Ripple {
    private static final String TRX_TYPE = "TransactionType";
    private static final String SIGNING_PUB_KEY = "SigningPubKey";
    private static final String DESTINATION = "Destination";
    private static final String FEE = "Fee";
    private static final String TXT_SIGN = "TxnSignature";
    private static final String SEND_MAX = "SendMax";
    private static final String FLAGS = "Flags";
    private static final String SEQUENCE = "Sequence";
    private static final String ACCOUNT = "Account";
    private static final String AMOUNT = "Amount";
    private static final String ISSUER = "issuer";
    private static final String CURRENCY = "currency";
    private static final String VALUE = "value";
    private static final String LAST_LEDGER_SEQUENCE = "LastLedgerSequence";

    public String account;
    public String destination;
    public String transactionType;
    public String signingPubKey;
    public BigInteger amount;
    public BigInteger fee;
    public Integer sequence;
    public Integer lastLedgerSequence;
    public Integer flags;

    public Ripple(Map<String,Object> details) {
        // A null map leaves every field null instead of throwing.
        if (details != null) {
            account = (String) details.get(ACCOUNT);
            destination = (String) details.get(DESTINATION);
            transactionType = (String) details.get(TRX_TYPE);
            signingPubKey = (String) details.get(SIGNING_PUB_KEY);
            try {
                // A string amount is parsed directly. A map amount fails the String cast and is
                // read from its value entry instead.
                amount = new BigInteger((String) details.get(AMOUNT));
            } catch (ClassCastException e) {
                String value = (String) ((Map)details.get(AMOUNT)).get(VALUE);
                // new BigInteger accepts only integer text, so a value such as 1.5 throws
                // NumberFormatException.
                amount = new BigInteger(value);
            }
            // Fee has no fallback: a missing fee makes new BigInteger throw NullPointerException.
            fee = new BigInteger((String) details.get(FEE));
            // The Integer casts let absent values stay null, but a Long or String value here
            // throws ClassCastException.
            sequence = (Integer) details.get(SEQUENCE);
            flags = (Integer) details.get(FLAGS);
            lastLedgerSequence = (Integer) details.get(LAST_LEDGER_SEQUENCE);
        }
    }
}
