/*
 * Verifies and summarizes Ethereum sign requests for the ledger named by a subclass. verify
 * recomputes a Keccak hash of each raw transaction and compares it with the hash to sign. decode
 * parses each raw transaction into an EthereumTransacion and rejects a request that mixes native
 * ETH with a token or mixes two token contracts. It then builds one DetailedTransaction with a
 * summed amount from each set that the Graph splits out, where transactions are linked by a shared
 * public key or recipient. addressFromPublicKey turns an X.509-encoded EC key into a 20-byte
 * address in hex.
 */
package com.eltatec.casp.service.txhandlers;

import com.eltatec.casp.service.txhandlers.errors.BadTransactionException;
import com.eltatec.utils.ByteArrayUtils;
import com.eltatec.utils.Graph;
import com.eltatec.utils.Sha3;
import com.eltatec.utils.Utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

public abstract class EthereumTransactionHandler implements TransactionHandler {
    private static Logger traceLogger = Utils.getTraceLogger(EthereumTransactionHandler.class.getSimpleName());

    @Override
    public boolean verify(List<String> dataToSignList, List<String>rawTransactions) {
        // Stops at the first mismatch. dataToSignList must have at least as many entries as
        // rawTransactions, or get throws IndexOutOfBoundsException.
        for (int i = 0; i < rawTransactions.size(); i++) {
            byte[] rawTransactionBytes = Utils.hexToBytes(rawTransactions.get(i));
            // Keccak padding is used instead of standard SHA3 padding, and each raw transaction is
            // hashed whole.
            byte[] rawTransactionHash = Sha3.sha3_256(rawTransactionBytes, Sha3.KECCAK_PADDING);
            byte[] dataToSign = Utils.hexToBytes(dataToSignList.get(i));

            if (!Utils.timeAttackSafeIsEqual(rawTransactionHash, dataToSign)) {
                traceLogger.error("failed to verify ETH tx hash");
                return false;
            }
        }
        return true;
    }

    @Override
    public List<DetailedTransaction> decode(List<String> dataToSign, List<String> rawTransactions, List<String> publicKeys, Set<String> changeAddresses) throws BadTransactionException {
        String asset = "";
        List<EthereumTransacion> decodedTxs = new ArrayList<>();
        for (int i = 0 ; i < rawTransactions.size() ; ++i) {
            Optional<TxParser.Etherium> etherium = TxParser.parseEtherium(Utils.hexToBytes(rawTransactions.get(i)));
            // A single entry that fails to parse rejects the whole request.
            if (!etherium.isPresent()) {
                traceLogger.error(String.format("Raw transaction %s parsing failed", rawTransactions.get(i)));
                throw new BadTransactionException();
            }
            traceLogger.info(String.format("Raw transaction %s parsing succeed", rawTransactions.get(i)));
            EthereumTransacion ethTx;
            // A null contract address from the parser selects the native ETH constructor; any
            // other value selects the token constructor.
            if (etherium.get().contractAddress == null) {
                ethTx = new EthereumTransacion(rawTransactions.get(i), etherium.get().recipientAddress, etherium.get().gasLimit.toString(), etherium.get().value.toString());
            } else {
                ethTx = new EthereumTransacion(rawTransactions.get(i), etherium.get().recipientAddress, etherium.get().gasLimit.toString(), etherium.get().value.toString(), etherium.get().contractAddress);
            }
            ethTx.setHashToSign(dataToSign.get(i));
            ethTx.setOrder(i);
            ethTx.setPublicKey(publicKeys.get(i));
            // For example, contract abc gives ERC20-0xabc, and no contract gives ETH.
            String decodedAsset = ethTx.getContractAddress().map(contract -> ASSET_ERC20 + "-" + contract).orElse(ASSET_ETH);
            // we allow TXs that hold the same type and same contract address
            if (!asset.equals("") && !asset.equals(decodedAsset)) {
                throw new BadTransactionException("ETH: only one currency/contract per sign request is allowed");
            }
            asset = decodedAsset;

            decodedTxs.add(ethTx);
        }

        // Transactions sharing a public key or a recipient address
        // are grouped into one detailed transaction
        List<DetailedTransaction> results = new ArrayList<>();
        // The predicate links two transactions that share a public key or a recipient address, and
        // splitToComponents yields the sets each result is built from.
        Graph<EthereumTransacion> txsGraph = new Graph<>(
                decodedTxs,
                (tx1, tx2) -> tx1.getPublicKey().equals(tx2.getPublicKey()) || tx1.getRecipientAddress().equals(tx2.getRecipientAddress())
        );

        for (Set<EthereumTransacion> logicalTx : txsGraph.splitToComponents()) {
            Set<String> destinations = new HashSet<>();
            DetailedTransaction result = new DetailedTransaction();
            result.setAsset(asset);
            result.setLedger(getSupportedLedger());

            // BigInteger addition is exact, so the total cannot overflow; for example, amounts 5
            // and 7 in one set give 12.
            BigInteger total = BigInteger.ZERO;
            for (EthereumTransacion tx : logicalTx) {
                result.getHashToSign().add(tx.getHashToSign());
                result.getPublicKeys().add(tx.getPublicKey());
                result.getOrder().add(tx.getOrder());
                result.getRawTXs().add(tx.getRawTx());
                // Recipients are collected into a set first, so a recipient shared by several
                // transactions is listed once.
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
        // Any failure, such as input that is not an X.509 EC key, is rethrown as an unchecked
        // RuntimeException.
        try {
            KeyFactory kf = KeyFactory.getInstance("EC");
            X509EncodedKeySpec spec = new X509EncodedKeySpec(Utils.hexToBytes(publicKey));

            ECPublicKey ecPubKey = (ECPublicKey) kf.generatePublic(spec);
            ECPoint point = ecPubKey.getW();

            // Each coordinate is requested as 32 bytes, so x and y together form 64 bytes with no
            // prefix byte.
            byte[] pubkey = Utils.concat(ByteArrayUtils.integerToBytes(point.getAffineX(), 32), ByteArrayUtils.integerToBytes(point.getAffineY(), 32));
            byte[] hashed = Sha3.calculate(pubkey, Sha3.KECCAK_PADDING);

            // Keeps the last 20 bytes of the hash; with a 32-byte hash these are bytes 12 to 31.
            byte[] address = Arrays.copyOfRange(hashed, hashed.length - 20, hashed.length);
            return Collections.singletonList(Utils.bytesToHex(address));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean canDecode(List<String> rawTxs) {
        // Returns true for an empty list, because allMatch on an empty stream is true.
        return rawTxs.stream()
                .map(Utils::hexToBytes)
                .map(TxParser::parseEtherium)
                .allMatch(Optional::isPresent);
    }

    public static final String ASSET_ETH = "ETH";
    public static final String ASSET_ERC20 = "ERC20";
}
