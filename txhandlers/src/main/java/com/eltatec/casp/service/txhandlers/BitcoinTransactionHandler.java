/*
 * Turns Bitcoin sign requests into DetailedTransaction summaries and checks that each hash to sign
 * matches its raw transaction, while subclasses supply the ledger name, address version byte and
 * Bech32 prefix. A raw entry is either legacy hex or a SegWit string of four pipe-separated hex
 * fields. A list counts as SegWit only when every entry has four fields. decode parses each entry
 * through parseBitcoinTx, which turns change public keys into addresses with addressFromPublicKey
 * so that change outputs can be marked, and then groups entries whose serialization is the same.
 * verify and canDecode choose between the legacy and SegWit paths with that list-wide format test.
 */
package com.eltatec.casp.service.txhandlers;

import com.eltatec.casp.service.txhandlers.bitcoin.BitcoinSegwitTransaction;
import com.eltatec.casp.service.txhandlers.bitcoin.BitcoinTransaction;
import com.eltatec.casp.service.txhandlers.bitcoin.CaspBitcoinTransaction;
import com.eltatec.casp.service.txhandlers.errors.BadTransactionException;
import com.eltatec.utils.Base58;
import com.eltatec.utils.Bech32;
import com.eltatec.utils.ByteArrayUtils;
import com.eltatec.utils.Ripemd160;
import com.eltatec.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public abstract class BitcoinTransactionHandler implements TransactionHandler {
    private static final Logger traceLogger = Utils.getTraceLogger(BitcoinTransactionHandler.class.getSimpleName());
    private static final String BTC_ASSET_NAME = "BTC";

    /**
     * SegWit format example: "0000|76a914b8ba15c7223567f7f718ad1f5d625785f1592e6a88ac|0000000000989680|70736274ff...000"
     *                        "inputIndex|inputScript|inputAmount|raw TX"
     * Legacy format example: "70736274ff...000"
     */
    public static boolean isSegwit(String rawTx){
        // Only counts fields. Legacy hex has no '|' and splits into one field, and any four-field
        // string is taken as SegWit without checking that the fields are hex.
        return rawTx.split("\\|").length == 4;
    }

    public static boolean isSegwitTxsFormat(List<String> rawTxs) {
        // An empty list is reported as not SegWit, so verify and canDecode take the legacy path,
        // where an empty list passes.
        return !rawTxs.isEmpty() &&
               rawTxs.stream().allMatch(BitcoinTransactionHandler::isSegwit);
    }

    public static String getRawTxFromSegwitTx(String rawTx){
        // Index 3 holds the raw transaction hex; a string with fewer than four fields throws
        // ArrayIndexOutOfBoundsException.
        return rawTx.split("\\|")[3];
    }

    abstract boolean isMainNet();

    abstract byte[] getNetworkIdByteForAddress();

    protected abstract String getBech32HumanReadablePart();



    /**
     * The three lists must line up by index, and a shorter dataToSign or publicKeys list throws
     * IndexOutOfBoundsException. The changeAddresses set is passed on as change public keys. If
     * any entry fails to parse, the whole request is rejected with BadTransactionException.
     */
    @Override
    public List<DetailedTransaction> decode(List<String> dataToSign, List<String>rawTransactions, List<String> publicKeys, Set<String> changeAddresses) throws BadTransactionException {
        // we allow here one or more UTXO, with one signature for each of the transactions
        // transactions with the same serialization are grouped into one detailed transaction
        List<DetailedTransaction> results = new ArrayList<>();
        List<CaspBitcoinTransaction> btcTxs = new ArrayList<>();
        for (int i = 0 ; i < rawTransactions.size() ; ++i) {
            // The format is decided for each entry here, while verify and canDecode decide it for
            // the whole list. The index i becomes the entry's order.
            Optional<CaspBitcoinTransaction> btcTx = parseBitcoinTx(rawTransactions.get(i), isMainNet(), changeAddresses, publicKeys.get(i), dataToSign.get(i), i, isSegwit(rawTransactions.get(i)));
            if (!btcTx.isPresent())
            {
                throw new BadTransactionException();
            }
            btcTxs.add(btcTx.get());
        }

        // Several inputs of one transaction, each with its own hash and key, end up in one result.
        // groupingBy makes no promise about map order, so the results need not follow the input
        // order.
        Map<String, List<CaspBitcoinTransaction>> transactionsGroupedBySerialization = btcTxs.stream().collect(Collectors.groupingBy(CaspBitcoinTransaction::getSerializedTransaction));
        for (List<CaspBitcoinTransaction> transactions: transactionsGroupedBySerialization.values()) {
            DetailedTransaction detailedTransaction = new DetailedTransaction();

            detailedTransaction.setAsset(BTC_ASSET_NAME);
            detailedTransaction.setLedger(getSupportedLedger());
            // The amount comes from the first entry of the group only; the amounts of the other
            // entries are not added.
            detailedTransaction.setAmount(transactions.get(0).getAmount());

            // Collects the addresses of non-change outputs across the whole group; the set removes
            // repeated addresses.
            Set<String> destinations = new HashSet<>();

            for (CaspBitcoinTransaction btcTransaction:transactions) {
                detailedTransaction.getPublicKeys().add(btcTransaction.getPublicKey());
                detailedTransaction.getOrder().add(btcTransaction.getOrder());
                detailedTransaction.getHashToSign().add(btcTransaction.getDataToSign());
                detailedTransaction.getRawTXs().add(btcTransaction.getRawTx());
                btcTransaction.getBtcOutpus()
                        .stream()
                        .filter(Utils.not(CaspBitcoinTransaction.BtcOutput::isChangeOutput))
                        .map(CaspBitcoinTransaction.BtcOutput::getOutputAddress)
                        .forEach(destinations::add);

                detailedTransaction.getDestinations().addAll(destinations);
            }
            results.add(detailedTransaction);
        }
        return results;
    }

    @Override
    public boolean canDecode(List<String> rawTxs) {
        // The entries are parsed as well as classified. A list that mixes SegWit and legacy
        // entries is parsed entirely as legacy.
        return isValidBtcTx(rawTxs, isSegwitTxsFormat(rawTxs));
    }

    /**
     * SHA-256 and then RIPEMD-160 of the compressed key give one 20-byte hash, and both address
     * forms are built from it. The Base58 form puts the network byte in front and adds the first 4
     * bytes of a double SHA-256. The Bech32 form is witness version 0 followed by the hash
     * regrouped into 5-bit values. The Bech32 address is returned first.
     */
    @Override
    public List<String> addressFromPublicKey(String publicKey) {
        byte [] stage_1           = ByteArrayUtils.toCompressedPublicKey(Utils.hexToBytes(publicKey));
        byte [] stage_2           = Utils.sha256(stage_1);
        // calculate RIPEMD-160
        byte [] stage_3           = Ripemd160.getHash(stage_2);
        // With a one-byte network id this gives 21 bytes, and adding the 4-byte checksum makes a
        // Base58 payload of 25 bytes.
        byte [] encoded_address   = Utils.concat(getNetworkIdByteForAddress(), stage_3);
        // 6. Apply sha256 two times and take the first 4 bytes as checksum
        byte [] stage_5         = Utils.sha256(encoded_address);
        byte [] stage_6         = Utils.sha256(stage_5);

        byte[] checksum         = Arrays.copyOf(stage_6, 4);
        byte[] address           = Utils.concat(encoded_address,checksum);
        // 7. convert to base58 with the bitcoin alphabet
        String base58EncodedAddress = Base58.encode(address, Base58.ALPHABET.BITCOIN_ALPHABET);

        // Segwit P2WPKH addresses
        byte[] squashedBits        = Bech32.convertBits(stage_3, 0, stage_3.length, 8, 5, true);
        // 20 bytes are 160 bits, which regroup into exactly 32 five-bit values, so padding adds
        // nothing; with the version value the data part has 33 values.
        byte[] witnessVersion      = new byte[] { 0x00 };
        byte[] data                = Utils.concat(witnessVersion, squashedBits);
        String hrp                 = getBech32HumanReadablePart();
        String bech32EncodedAddress = Bech32.encode(hrp,data);

        return Arrays.asList(bech32EncodedAddress, base58EncodedAddress);
    }

    /**
     * Each hash to sign must equal the double SHA-256 of its raw transaction bytes, compared with
     * Utils.timeAttackSafeIsEqual. The first mismatch returns false. A dataToSignList shorter than
     * rawTransactions throws IndexOutOfBoundsException.
     */
    public static boolean verifyLegacyBtcTx(List<String> dataToSignList, List<String> rawTransactions) {
        for (int i = 0; i < rawTransactions.size(); i++) {
            byte[] rawTransactionBytes = Utils.hexToBytes(rawTransactions.get(i));
            byte[] rawTransactionHash = Utils.sha256(Utils.sha256(rawTransactionBytes));
            byte[] dataToSign = Utils.hexToBytes(dataToSignList.get(i));

            if (!Utils.timeAttackSafeIsEqual(rawTransactionHash, dataToSign)) {
                traceLogger.error("failed to verify BTC TX hash");
                return false;
            }
        }

        return true;
    }

    public static boolean verifySegWitBtcTx(List<String> dataToSignList, List<String> rawTransactions){
        for (int i = 0; i < rawTransactions.size(); i++) {
            if(!verifySegWitBtcTx(dataToSignList.get(i), rawTransactions.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Rebuilds the witness v0 hash from the input index, amount and script carried in the
     * four-field string, and compares it with the expected hash after both are hex-decoded.
     */
    public static boolean verifySegWitBtcTx(String dataToSign, String rawTransaction){
        // The constructor throws, rather than returning false, when there are fewer than four
        // fields or when the index or amount is not valid hex.
        SegWitRawTxInput segWitRawTxInput = new SegWitRawTxInput(rawTransaction);

        Optional<String> hashWitness = segWitRawTxInput.getSegWitHashForWitnessV0();

        if (!hashWitness.isPresent()) {
            // This happen if the raw TX can not be parses, most likely because it's not a SegWit TX
            traceLogger.error("failed to retrieve SegWit hash witness");
            return false;
        }
        traceLogger.debug("hashForWitness : " +  hashWitness.get());

        if(!Utils.timeAttackSafeIsEqual(Utils.hexToBytes(hashWitness.get()), Utils.hexToBytes(dataToSign))){
            traceLogger.error("failed to verify BTC SegWit TX hash");
            return false;
        }

        return true;

    }

    @Override
    public boolean verify(List<String> dataToSignList, List<String> rawTransactions) {
        // The format is decided for the whole list: if any entry lacks four fields, every entry is
        // checked as legacy.
        if(isSegwitTxsFormat(rawTransactions))
            return verifySegWitBtcTx(dataToSignList, rawTransactions);

        return verifyLegacyBtcTx(dataToSignList, rawTransactions);
    }

    /**
     * Returns empty when the transaction does not parse. The change keys are converted again on
     * every call, so decode repeats this work for each entry. The original string, including any
     * SegWit fields, is kept as the raw transaction.
     */
    public Optional<CaspBitcoinTransaction> parseBitcoinTx(String btcTx, boolean isMainNet, Set<String> changePublicKeys, String publicKey, String dataToSign, int order, boolean isSegwit) {
        traceLogger.debug("Parsing bitcoin TX - start " + btcTx);
        traceLogger.debug("changePublicKeys: " + changePublicKeys);

        Set<String> changeAddresses = new HashSet<>();
        for (String changePubKey : changePublicKeys) {
            // Both the Bech32 and the Base58 form are added, so either form of a change address
            // can be matched.
            changeAddresses.addAll(addressFromPublicKey(changePubKey));
        }

        Optional<BitcoinTransaction> bitcoinTransaction;
        if (isSegwit) {
            SegWitRawTxInput segWitRawTxInput = new SegWitRawTxInput(btcTx);
            // Only the fourth field is parsed here; the index, script and amount are used by
            // verification.
            bitcoinTransaction = TxParser.parseBtcSegWitTx(segWitRawTxInput.rawTx);
        } else {
            bitcoinTransaction = TxParser.parseBtcLegacyTx(Utils.hexToBytes(btcTx));
        }

        return bitcoinTransaction.map(tx ->
                tx.getCaspBitcoinTransaction(btcTx, isMainNet, changeAddresses, publicKey, dataToSign, order)
        );
    }

    /**
     * Splits the four-field SegWit string into the signed input's index and amount, which are hex
     * numbers, its script bytes and the raw transaction bytes. For example, index "0000" gives 0
     * and amount "0000000000989680" gives 10000000.
     */
    public static class SegWitRawTxInput {
        public int inputIndex;
        public byte[] inputScript;
        public long inputAmount;
        public byte[] rawTx;

        public SegWitRawTxInput(String segwitRawTx) {
            String[] input = segwitRawTx.split("\\|");
            inputIndex = Integer.parseInt(input[0],16);
            inputScript = Utils.hexToBytes(input[1]);
            // Long.parseLong rejects anything above 7fffffffffffffff, so the amount field must fit
            // a signed 64-bit value.
            inputAmount = Long.parseLong(input[2],16);
            rawTx = Utils.hexToBytes(input[3]);
        }

        public Optional<String> getSegWitHashForWitnessV0() {
            // Empty when the raw bytes do not parse as SegWit; otherwise the witness hash is
            // returned as hex. The cast needs the parser to return a BitcoinSegwitTransaction.
            return TxParser.parseBtcSegWitTx(rawTx)
                    .map(btcTx -> ((BitcoinSegwitTransaction) btcTx).hashForWitnessV0(inputIndex, inputAmount, inputScript))
                    .map(Utils::bytesToHex);
        }

        public byte[] getRawTx() {
            return rawTx;
        }
    }

    /**
     * On the SegWit path each entry is turned into a SegWitRawTxInput, so a malformed field throws
     * instead of yielding false. Both paths return true only if every entry parses.
     */
    public static boolean isValidBtcTx(List<String> txs, boolean isSegwit) {
        if(isSegwit)
            return txs.stream().map(SegWitRawTxInput::new)
                    .map(SegWitRawTxInput::getRawTx)
                    .map(TxParser::parseBtcSegWitTx)
                    .allMatch(Optional::isPresent);

        return txs.stream()
                .map(Utils::hexToBytes)
                .map(TxParser::parseBtcLegacyTx)
                .allMatch(Optional::isPresent);
    }
}
