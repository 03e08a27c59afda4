/*
 * Implements the ledger-neutral handler contract for XRP: raw hex strings are stripped of the
 * single-signing prefix, parsed into a field map and wrapped in a Ripple object. canDecode and
 * decode both follow that path. verify instead hashes each raw string with SHA-512Half and
 * compares the result to the supplied digest. decode then links transactions that share a public
 * key or a recipient, and turns each set returned by the graph into one DetailedTransaction
 * stamped with the XRP asset and the subclass's ledger name.
 */
package com.eltatec.casp.service.txhandlers;

import com.eltatec.casp.service.txhandlers.errors.BadTransactionException;
import com.eltatec.utils.Base58;
import com.eltatec.utils.ByteArrayUtils;
import com.eltatec.utils.Graph;
import com.eltatec.utils.Ripemd160;
import com.eltatec.utils.Utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;

public abstract class RippleTransactionHandler implements TransactionHandler {
    private static Logger traceLogger = Utils.getTraceLogger(RippleTransactionHandler.class.getSimpleName());

    public static final String XRP_ASSET = "XRP";
    /**
     * Returns the input unchanged when the prefix is absent. Because startsWith has just matched,
     * replaceFirst removes the leading copy, and the prefix is plain hex digits, so as a regular
     * expression it matches literally. Example: "53545800" followed by "1200" becomes "1200".
     */
    public static BiFunction<String, RippleTransaction.RippleTxPrefix, String> removeRippleTxPrefix = (rawTx, prefix) -> {
        if (rawTx.startsWith(prefix.getPrefix())) {
            traceLogger.trace("Prefix " + prefix.toString() +  " : " + prefix.getPrefix() + " used in ripple raw transaction :" + rawTx);
            rawTx = rawTx.replaceFirst(prefix.getPrefix(), "");
        }
        else {
            traceLogger.trace("Prefix " + prefix.toString() +  " : " + prefix.getPrefix() +
                    " is not used in ripple raw transaction :" + rawTx);
        }
        return rawTx;
    };

    /**
     * A null or empty map yields Optional.empty, which both canDecode and decode treat as an
     * unparsable transaction.
     */
    public static Function<Map<String, Object>, Optional<Ripple>> createRippleFromRawTx = stringObjectMap -> {
        Optional<Ripple> ripple = Optional.empty();
        if (stringObjectMap != null && !stringObjectMap.isEmpty()) {
            ripple = Optional.of(new Ripple(stringObjectMap));
        }
        return ripple;
    };

    @Override
    public boolean canDecode(List<String> rawTxs) {
        // Every entry must parse into a non-empty map; an empty list makes allMatch return true.
        return rawTxs.stream().
                map(rawTx -> removeRippleTxPrefix.apply(rawTx, RippleTransaction.RippleTxPrefix.UNSIGNED_TX_FOR_SINGLE_SIGNING)).
                map(Utils::hexToBytes).
                map(TxParser::parseRipple).
                map(createRippleFromRawTx).
                allMatch(Optional::isPresent);
    }

    @Override
    public boolean verify(List<String> dataToSignList, List<String> rawTransactions) {

        // Entries are paired by index, so dataToSignList needs at least as many entries as
        // rawTransactions. The raw hex is hashed as given, with no prefix removed, and the
        // constant-time comparison returns false on the first mismatch; an empty list returns
        // true.
        for (int i = 0; i < rawTransactions.size(); i++) {
            byte[] rawTransactionBytes = Utils.hexToBytes(rawTransactions.get(i));
            byte[] rawTransactionHash = Utils.sha512Half(rawTransactionBytes);
            byte[] dataToSign = Utils.hexToBytes(dataToSignList.get(i));

             if (!Utils.timeAttackSafeIsEqual(rawTransactionHash, dataToSign)) {
                 traceLogger.error("failed to verify Ripple tx hash");
                 return false;
             }
        }
        return true;
    }

    @Override
    public List<DetailedTransaction> decode(List<String> dataToSign, List<String> rawTransactions,
                                            List<String> publicKeys, Set<String> changeAddresses) throws BadTransactionException {
        List<RippleTransaction> decodedTxs = new ArrayList<>();
        // The first entry that fails to parse aborts the whole call with BadTransactionException,
        // so no partial result is returned. dataToSign and publicKeys are read at the same index
        // as each raw transaction.
        for (int i = 0; i < rawTransactions.size(); i++) {
            final String rawTxWithoutPrefix =
                    removeRippleTxPrefix.apply(rawTransactions.get(i), RippleTransaction.RippleTxPrefix.UNSIGNED_TX_FOR_SINGLE_SIGNING);
            Optional<Ripple> ripple = createRippleFromRawTx.apply(
                    TxParser.parseRipple(Utils.hexToBytes(rawTxWithoutPrefix)));
            if (ripple.isPresent()) {
                // The original string, prefix included, is kept as rawTx, while the parsed fields
                // supply destination, type, amount and fee.
                RippleTransaction rippleTx = new RippleTransaction(rawTransactions.get(i),
                        ripple.get().destination, ripple.get().transactionType,
                        ripple.get().amount.toString(), ripple.get().fee.toString());
                rippleTx.setHashToSign(dataToSign.get(i));
                rippleTx.setOrder(i);
                rippleTx.setPublicKey(publicKeys.get(i));
                decodedTxs.add(rippleTx);
            }
            else {
                throw new BadTransactionException();
            }
        }

        List<DetailedTransaction> results = new ArrayList<>();
        // Two transactions are related when they share a public key or a recipient address. Each
        // set returned by splitToComponents becomes one result, carrying the digests, keys,
        // positions and raw strings of its members.
        Graph<RippleTransaction> txsGraph = new Graph<>(decodedTxs, ((tx1, tx2) -> tx1.getPublicKey().
                equals(tx2.getPublicKey()) ||
                tx1.getRecipientAddress().equals(tx2.getRecipientAddress())));
        for (Set<RippleTransaction> logicalTx : txsGraph.splitToComponents()) {
            Set<String> destinations = new HashSet<>();
            DetailedTransaction result = new DetailedTransaction();
            result.setAsset(XRP_ASSET);
            result.setLedger(getSupportedLedger());

            // Only amounts are summed, not fees. Example: if transactions of 10 and 5 to address A
            // fall in one set, the total is 15, and destinations holds A once because the HashSet
            // drops the duplicate.
            BigInteger total = BigInteger.ZERO;
            for (RippleTransaction tx : logicalTx) {
                result.getHashToSign().add(tx.getHashToSign());
                result.getPublicKeys().add(tx.getPublicKey());
                result.getOrder().add(tx.getOrder());
                result.getRawTXs().add(tx.getRawTx());

                destinations.add(tx.getRecipientAddress());
                total = total.add(tx.getAmount());
            }
            result.setAmount(total);
            result.getDestinations().addAll(destinations);
            results.add(result);
        }

        return results;
    }

    @Override
    public List<String> addressFromPublicKey(String publicKey) {
        // Derives the account address in stages. The compressed key goes through SHA-256, then
        // RIPEMD-160, giving a 20-byte account ID. A 0x00 type byte goes in front, and the first 4
        // bytes of a double SHA-256 of those 21 bytes are appended as a checksum, 25 bytes in all.
        // The result is Base58-encoded with the Ripple alphabet, and any failure is rethrown
        // unchecked.
        try {
            byte[] stage_1 = Utils.hexToBytes(ByteArrayUtils.toCompressedPublicKey(publicKey));
            byte[] stage_2 = Utils.sha256(stage_1);
            byte[] stage_3 = Ripemd160.getHash(stage_2);
            byte[] accountIdPrefix = {0x00};
            byte[] stage_4 = Utils.concat(accountIdPrefix, stage_3);
            byte[] stage_5 = Utils.sha256(stage_4);
            byte[] stage_6 = Utils.sha256(stage_5);
            byte[] checksum = Arrays.copyOf(stage_6, 4);
            byte[] address = Utils.concat(stage_4, checksum);
            return Collections.singletonList(Base58.encode(address, Base58.ALPHABET.RIPPLE_ALPHABET));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
