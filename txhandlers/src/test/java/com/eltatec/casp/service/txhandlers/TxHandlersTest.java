/*
 * Builds Bitcoin, Ethereum and Ripple transactions in hex with small helpers and library encoders,
 * then checks each ledger's main and test handler against them. Each decode test follows the same
 * path: canDecode on the raw list, verify of digests computed here against that list, then decode
 * with hashes, raw transactions, signing keys and the set of own keys, expecting one
 * DetailedTransaction. The own-key set decides which outputs count as change and are left out of
 * the amount. Further tests cover mismatched digests, undecodable input, input from another ledger
 * and two token contracts in one request.
 */
package com.eltatec.casp.service.txhandlers;

import com.eltatec.casp.service.txhandlers.errors.BadTransactionException;
import com.eltatec.utils.Utils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.junit.jupiter.api.Test;
import org.web3j.crypto.Hash;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.xrpl.xrpl4j.codec.binary.XrplBinaryCodec;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Bitcoin, Ethereum and Ripple handlers on transactions built here. Key G is the secp256k1 generator
 * (private key 1); its addresses and the other addresses expected are published test vectors
 * (BIP-173, key 1's well-known addresses, the XRP Ledger genesis account).
 */
class TxHandlersTest {
    /**
     * G is passed to every handler as a hex key in this wrapped form, built by spki from the
     * compressed point.
     */
    static final String G = spki("0279BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798");
    /**
     * HASH160 of G's compressed encoding, reused in P2PKH scripts, G's P2WPKH output and the
     * expected bech32 addresses.
     */
    static final String G_HASH160 = "751e76e8199196d454941c45d1b3a323f1433bd6";
    static final String P2WSH_PROGRAM = "1863143c14c5166804bd19203356da136c985678cd4d27a1b8c6329604903262";

    // Legacy main net: P2PKH input of G; 50000 sat to P2SH 3J98t1WpEZ73CNmQviecrnyiWrnqRhWNLy,
    // 20000 sat change back to G; then the sighash type.
    static final String BTC_LEGACY = "01000000" + "01" + "11".repeat(32) + "00000000" + "19" + p2pkh(G_HASH160)
            + "ffffffff" + "02" + le(50000) + "17a914b472a266d0bd89c13706a4132ccfb16f7c3b9fcb87"
            + le(20000) + "19" + p2pkh(G_HASH160) + "00000000" + "01000000";
    // SegWit test net, in a PSBT: two inputs; 30000 sat to a P2WSH, 5000 sat change to G's P2WPKH.
    static final String BTC_SEGWIT = psbt("02000000" + "02" + "22".repeat(32) + "00000000" + "00ffffffff"
            + "33".repeat(32) + "01000000" + "00ffffffff" + "02" + le(30000) + "220020" + P2WSH_PROGRAM
            + le(5000) + "160014" + G_HASH160 + "00000000", 2, 2);
    // Input 1 of BTC_SEGWIT in the SegWit form (scriptCode P2PKH of G, 10,000,000 sat) and its
    // BIP-143 sighash, computed apart from this code.
    static final String SEGWIT_INPUT_1 = "0001|" + p2pkh(G_HASH160) + "|0000000000989680|" + BTC_SEGWIT;
    static final String SEGWIT_SIGHASH_1 = "492620533f173cc38bae02d239ada973be1127e4dd2c4a97897a0d84ee72a092";

    static final String ETH_TO = "7e5f4552091a69125d5dfcb7b8c2659029395bdf";
    /**
     * Legacy transaction with chain id 1 sending 1000 wei to ETH_TO with empty data.
     */
    static final String ETH = ethTx(ETH_TO, 1000, "");

    static final String XRP_GENESIS_KEY = "0330E7FC9D56BB25D6893BA3F317AE5BCF33B3291BD63DB32654A313222F7FD020";
    static final String XRP_G = "rBgGZ9tc4him9KBzD8fKFiQz3fSZpaSwMH";
    /**
     * Payment of 1,000,000 drops to XRP_G, encoded without the signing prefix.
     */
    static final String XRP = xrpPayment(1000000, false);

    /**
     * JUnit builds a fresh test instance for each test method by default, so the handlers are not
     * shared across tests.
     */
    final BitcoinTransactionHandler btcMain = new BitcoinMainNetTransactionHandler();
    final BitcoinTransactionHandler btcTest = new BitcoinTestNetTransactionHandler();
    final EthereumTransactionHandler ethMain = new EthereumMainNetTransactionHandler();
    final EthereumTransactionHandler ethRopsten = new EthereumRopstenTransactionHandler();
    final RippleTransactionHandler xrpMain = new RippleMainNetTransactionHandler();
    final RippleTransactionHandler xrpTest = new RippleTestNetTransactionHandler();

    @Test
    void bitcoinLegacyAndSegwit() throws Exception {
        // The bech32 P2WPKH address comes first and the legacy one second; assertEquals on lists
        // also checks this order.
        assertEquals(List.of("bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4", "1BxXS5ixW9dp6TLpPn8ZiuTu42XD93YWXU"), btcMain.addressFromPublicKey(G));
        assertEquals(List.of("tb1qw508d6qejxtdg4y5r3zarvary0c5xw7kxpjzsx", "mrLPsEotA6Y4pKdxnY8hejgRa13QvAIK1c"), btcTest.addressFromPublicKey(G));

        List<String> legacy = List.of(BTC_LEGACY);
        // The legacy digest is double SHA-256 over the whole raw hex, including the trailing
        // sighash type.
        String legacyHash = hex(digest("SHA-256", digest("SHA-256", Utils.hexToBytes(BTC_LEGACY))));
        assertTrue(btcMain.canDecode(legacy));
        assertTrue(btcMain.verify(List.of(legacyHash), legacy));
        DetailedTransaction tx = single(btcMain.decode(List.of(legacyHash), legacy, List.of(G), Set.of(G)));
        // The amount is only the 50000 sat to the P2SH: the 20000 sat output pays G, which is in
        // the own-key set, so it is change.
        assertEquals(List.of("BTC", "BTC", BigInteger.valueOf(50000)), List.of(tx.getAsset(), tx.getLedger(), tx.getAmount()));
        assertEquals(Set.of("3J98t1WpEZ73CNmQviecrnyiWrnqRhWNLy"), tx.getDestinations());

        assertTrue(btcTest.verify(List.of(SEGWIT_SIGHASH_1), List.of(SEGWIT_INPUT_1)));
        // The first four hex digits of the prefix select the input; this list holds input 0 and
        // input 1 of the same transaction.
        List<String> segwit = List.of(SEGWIT_INPUT_1.replaceFirst("0001", "0000"), SEGWIT_INPUT_1);
        assertTrue(btcTest.canDecode(segwit));
        // Hashes and keys here are arbitrary strings: decode hands them back in getHashToSign
        // without checking them, and order [0, 1] follows the input prefixes.
        tx = single(btcTest.decode(List.of("aa", "bb"), segwit, List.of("k0", "k1"), Set.of(G)));
        assertEquals(List.of("BTCTEST", BigInteger.valueOf(30000), List.of(0, 1), List.of("aa", "bb")),
                List.of(tx.getLedger(), tx.getAmount(), tx.getOrder(), tx.getHashToSign()));
        assertEquals(Set.of("tb1qrp33g0q5c5txsp9arysrx4k6zdkfs4nce4xj0gdcccefvpysxf3q0sl5k7"), tx.getDestinations());
    }

    @Test
    void bitcoinChangeOutputsAddUp() throws Exception {
        // H is 2G in compressed form, the public key for private key 2.
        String h = hex(SECNamedCurves.getByName("secp256k1").getG().multiply(BigInteger.TWO).getEncoded(true));
        // 80000 sat to the P2SH, then 15000 and 5000 sat change to G and to H (private key 2)
        String raw = "01000000" + "01" + "11".repeat(32) + "00000000" + "19" + p2pkh(G_HASH160) + "ffffffff" + "03"
                + le(80000) + "17a914b472a266d0bd89c13706a4132ccfb16f7c3b9fcb87" + le(15000) + "19" + p2pkh(G_HASH160)
                + le(5000) + "19" + p2pkh(hex(Hash.sha256hash160(Utils.hexToBytes(h)))) + "00000000" + "01000000";
        // Both G and H are own keys, so 15000 + 5000 sat count as change and only the 80000 sat to
        // the P2SH remains.
        DetailedTransaction tx = single(btcMain.decode(List.of("aa"), List.of(raw), List.of(G), Set.of(G, spki(h))));
        assertEquals(BigInteger.valueOf(80000), tx.getAmount());
    }

    @Test
    void ethereumEthAndErc20() throws Exception {
        assertEquals(List.of(ETH_TO), ethMain.addressFromPublicKey(G));

        // A destination outside the own keys, in the 20-byte address form this test uses for
        // ETH_TO.
        String other = "00000000000000000000000000000000000000ee";
        // an EIP-1559 transaction beside the EIP-155 one, same key: one group
        String typed = hex(TransactionEncoder.encode(RawTransaction.createEtherTransaction(
                1L, BigInteger.ONE, BigInteger.valueOf(21000), "0x" + other, BigInteger.valueOf(2000), BigInteger.ONE, BigInteger.TEN)));
        List<String> raw = List.of(ETH, typed);
        List<String> hashes = List.of(keccak(ETH), keccak(typed));
        assertTrue(ethMain.canDecode(raw));
        assertTrue(ethMain.verify(hashes, raw));
        // Both transactions have one key and one currency, so they form a single group: 1000 +
        // 2000 wei gives the 3000 asserted next.
        DetailedTransaction tx = single(ethMain.decode(hashes, raw, List.of(G, G), Set.of()));
        assertEquals(List.of("ETH", "ETH", BigInteger.valueOf(3000)), List.of(tx.getAsset(), tx.getLedger(), tx.getAmount()));
        assertEquals(Set.of(ETH_TO, other), tx.getDestinations());

        String contract = "a0b86991c6218b36c1d19d4a2e9eb0ce3606eb48";
        // Zero wei goes to the contract; the token amount 500 comes only from the call data.
        String erc20 = ethTx(contract, 0, transfer(ETH_TO, 500));
        tx = single(ethRopsten.decode(List.of(keccak(erc20)), List.of(erc20), List.of(G), Set.of()));
        // A token asset is named from the contract address, and the destination is the recipient
        // inside the call data, not the contract.
        assertEquals(List.of("ERC20-0x" + contract, "ETHTEST-ROPSTEN", BigInteger.valueOf(500), Set.of(ETH_TO)),
                List.of(tx.getAsset(), tx.getLedger(), tx.getAmount(), tx.getDestinations()));
    }

    @Test
    void rippleWithAndWithoutSigningPrefix() throws Exception {
        assertEquals(List.of("rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh"), xrpMain.addressFromPublicKey(spki(XRP_GENESIS_KEY)));

        String prefixed = xrpPayment(2500000, true);
        assertTrue(prefixed.startsWith("53545800"));
        List<String> raw = List.of(XRP, prefixed);
        // The expected digest is the first 32 bytes of SHA-512 over each blob, whether or not it
        // carries the prefix.
        List<String> hashes = List.of(hex(Arrays.copyOf(digest("SHA-512", Utils.hexToBytes(XRP)), 32)),
                hex(Arrays.copyOf(digest("SHA-512", Utils.hexToBytes(prefixed)), 32)));
        assertTrue(xrpTest.canDecode(raw));
        assertTrue(xrpTest.verify(hashes, raw));
        DetailedTransaction tx = single(xrpTest.decode(hashes, raw, List.of("k", "k"), Set.of()));
        // 1,000,000 + 2,500,000 drops gives 3,500,000; raw transactions are compared as sets, so
        // their order is not checked.
        assertEquals(List.of("XRP", "RIPPLE-ALTNET", BigInteger.valueOf(3500000), Set.of(XRP_G), Set.copyOf(raw)),
                List.of(tx.getAsset(), tx.getLedger(), tx.getAmount(), tx.getDestinations(), Set.copyOf(tx.getRawTXs())));
    }

    @Test
    void digestThatDoesNotMatchFailsVerify() {
        // A 32-byte digest that equals none of the real ones, sent to each ledger's verify.
        String wrong = "00".repeat(32);
        assertFalse(btcMain.verify(List.of(wrong), List.of(BTC_LEGACY)));
        assertFalse(btcTest.verify(List.of(wrong), List.of(SEGWIT_INPUT_1)));
        assertFalse(ethMain.verify(List.of(wrong), List.of(ETH)));
        assertFalse(xrpMain.verify(List.of(wrong), List.of(XRP)));
    }

    @Test
    void undecodableTransactionIsBadTransaction() {
        // no inputs or outputs, a byte after the sighash type; a byte after the RLP list, a transfer
        // call a byte too long; a byte after the fields, a transaction without Amount
        String accountSet = "{\"TransactionType\":\"AccountSet\",\"Account\":\"" + XRP_G + "\",\"Fee\":\"12\",\"Sequence\":1}";
        // Map.of has no fixed iteration order, which does not matter because each case is checked
        // on its own.
        Map<TransactionHandler, List<String>> bad = Map.of(
                btcMain, List.of("01000000" + "0000" + "00000000", BTC_LEGACY + "00"),
                ethMain, List.of(ETH + "00", ethTx(ETH_TO, 0, transfer(ETH_TO, 1) + "00")),
                xrpMain, List.of(XRP + "00", xrpEncode(accountSet, false)));
        bad.forEach((handler, raws) -> raws.forEach(raw -> {
            assertFalse(handler.canDecode(List.of(raw)));
            assertThrows(BadTransactionException.class, () -> handler.decode(List.of("aa"), List.of(raw), List.of(G), Set.of()));
        }));
    }

    @Test
    void eachHandlerDecodesOnlyItsOwnLedger() {
        // Each handler's canDecode must refuse transactions built for the other ledgers.
        assertFalse(btcMain.canDecode(List.of(ETH)) || btcMain.canDecode(List.of(XRP)));
        assertFalse(ethMain.canDecode(List.of(BTC_LEGACY)) || ethMain.canDecode(List.of(BTC_SEGWIT)) || ethMain.canDecode(List.of(XRP)));
        assertFalse(xrpMain.canDecode(List.of(BTC_LEGACY)) || xrpMain.canDecode(List.of(BTC_SEGWIT)) || xrpMain.canDecode(List.of(ETH)));
    }

    @Test
    void twoErc20ContractsInOneRequestAreRefused() {
        // Two token transfers alike except for the contract address; one request may hold only
        // one.
        List<String> raw = List.of(ethTx("00000000000000000000000000000000000000c1", 0, transfer(ETH_TO, 1)),
                ethTx("00000000000000000000000000000000000000c2", 0, transfer(ETH_TO, 1)));
        BadTransactionException e = assertThrows(BadTransactionException.class,
                () -> ethMain.decode(List.of("aa", "bb"), raw, List.of(G, G), Set.of()));
        assertTrue(e.getMessage().contains("one currency/contract"));
    }

    /**
     * Fails the test unless decode returned exactly one grouped transaction.
     */
    static DetailedTransaction single(List<DetailedTransaction> txs) {
        assertEquals(1, txs.size());
        return txs.get(0);
    }

    static String spki(String point) {
        // Decodes the compressed point on secp256k1 and appends its 65-byte uncompressed encoding
        // to a fixed prefix.
        return "3056301006072a8648ce3d020106052b8104000a034200" + hex(SECNamedCurves.getByName("secp256k1")
                .getCurve().decodePoint(Utils.hexToBytes(point)).getEncoded(false));
    }

    static String p2pkh(String hash160) {
        return "76a914" + hash160 + "88ac";
    }

    /**
     * Eight-byte little-endian satoshi value, as transaction outputs store it; 50000 (0xC350)
     * gives "50c3000000000000".
     */
    static String le(long satoshis) {
        return hex(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(satoshis).array());
    }

    /** PSBT holding only the unsigned transaction, and empty maps for its inputs and outputs. */
    static String psbt(String tx, int inputs, int outputs) {
        // The length of the unsigned transaction is written as one byte, so tx must stay below 253
        // bytes for a single-byte compact size; each empty input and output map is one "00".
        return "70736274ff0100" + hex(new byte[]{(byte) (tx.length() / 2)}) + tx + "00" + "00".repeat(inputs + outputs);
    }

    static String ethTx(String to, long wei, String data) {
        // Nonce 1, gas price 10, gas limit 60000; passing chain id 1 to encode gives the EIP-155
        // form.
        return hex(TransactionEncoder.encode(RawTransaction.createTransaction(BigInteger.ONE, BigInteger.TEN,
                BigInteger.valueOf(60000), "0x" + to, BigInteger.valueOf(wei), data), 1L));
    }

    static String transfer(String to, long amount) {
        // Four-byte prefix, the recipient padded to 32 bytes, then the amount as 64 hex digits;
        // 500 ends in "01f4".
        return "a9059cbb" + "0".repeat(24) + to + String.format("%064x", amount);
    }

    static String xrpPayment(long drops, boolean forSigning) {
        String json = "{\"TransactionType\":\"Payment\",\"Account\":\"rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh\","
                + "\"Destination\":\"" + XRP_G + "\",\"Amount\":\"" + drops + "\",\"Fee\":\"12\",\"Flags\":2147483648,"
                + "\"Sequence\":7,\"LastLedgerSequence\":90000000,\"SigningPubKey\":\"" + XRP_GENESIS_KEY + "\"}";
        return xrpEncode(json, forSigning);
    }

    static String xrpEncode(String json, boolean forSigning) {
        try {
            XrplBinaryCodec codec = new XrplBinaryCodec();
            // The codec's checked exceptions become unchecked, so the helper can run in static
            // initializers and in lambdas.
            return forSigning ? codec.encodeForSigning(json) : codec.encode(json);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String keccak(String rawHex) {
        // web3j's Hash.sha3 is Keccak-256, the digest the Ethereum handler is expected to verify.
        return hex(Hash.sha3(Utils.hexToBytes(rawHex)));
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            // Any algorithm error becomes RuntimeException, as in xrpEncode.
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String hex(byte[] bytes) {
        return Utils.bytesToHex(bytes);
    }
}
