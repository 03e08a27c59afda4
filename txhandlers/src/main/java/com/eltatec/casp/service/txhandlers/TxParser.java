package com.eltatec.casp.service.txhandlers;

import com.eltatec.casp.service.txhandlers.bitcoin.BitcoinSegwitTransaction;
import com.eltatec.casp.service.txhandlers.bitcoin.BitcoinTransaction;
import com.eltatec.utils.Base58;
import com.eltatec.utils.Bech32;
import com.eltatec.utils.Utils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.rlp.RlpDecoder;
import org.web3j.utils.Numeric;
import org.xrpl.xrpl4j.codec.binary.XrplBinaryCodec;

/**
 * Parsers of raw (unsigned) transactions. canDecode maps over them, so bad input gives an empty
 * result, never an exception.
 */
public class TxParser {
    private static final Logger traceLogger = Utils.getTraceLogger(TxParser.class.getSimpleName());

    private static final byte[] PSBT_MAGIC = {0x70, 0x73, 0x62, 0x74, (byte) 0xff};
    private static final String ERC20_TRANSFER_SELECTOR = "a9059cbb";
    private static final List<String> RIPPLE_UINT32_FIELDS = Arrays.asList("Flags", "Sequence", "LastLedgerSequence");

    /**
     * A decoded Ethereum transaction. Addresses are lower-case hex without 0x. contractAddress is
     * null for a plain ETH transfer; for an ERC20 transfer(address,uint256) call it is the
     * transaction's to, and recipientAddress and value come from the call data.
     */
    public static class Etherium {
        public String recipientAddress;
        public String contractAddress;
        public BigInteger gasLimit;
        public BigInteger value;
    }

    /**
     * Reads a PSBT (its global unsigned transaction) or a bare serialized transaction, which may
     * be followed by the 4-byte sighash type that verifyLegacyBtcTx hashes with it.
     */
    public static Optional<BitcoinTransaction> parseBtcLegacyTx(byte[] rawTx) {
        return parseBtcTx(rawTx, true);
    }

    /**
     * Reads a PSBT (its global unsigned transaction) or a bare serialized transaction. The
     * result is a BitcoinSegwitTransaction, which hashForWitnessV0 needs.
     */
    public static Optional<BitcoinTransaction> parseBtcSegWitTx(byte[] rawTx) {
        return parseBtcTx(rawTx, false);
    }

    /**
     * P2PKH and P2SH give Base58Check addresses, P2WPKH and P2WSH Bech32 ones (bc or tb). Any
     * other script (P2PK, OP_RETURN, Taproot...) has no such address and is given as its hex, so
     * the result is never null.
     */
    public static String addressFromBitcoinTxScript(byte[] script, boolean isMainNet) {
        int length = script.length;
        if (length == 25 && script[0] == 0x76 && script[1] == (byte) 0xa9 && script[2] == 0x14
                && script[23] == (byte) 0x88 && script[24] == (byte) 0xac) {
            return base58Check(isMainNet ? 0x00 : 0x6f, Arrays.copyOfRange(script, 3, 23));
        }
        if (length == 23 && script[0] == (byte) 0xa9 && script[1] == 0x14 && script[22] == (byte) 0x87) {
            return base58Check(isMainNet ? 0x05 : 0xc4, Arrays.copyOfRange(script, 2, 22));
        }
        if ((length == 22 || length == 34) && script[0] == 0x00 && script[1] == length - 2) {
            byte[] program = Arrays.copyOfRange(script, 2, length);
            byte[] data = Utils.concat(new byte[]{0x00}, Bech32.convertBits(program, 0, program.length, 8, 5, true));
            return Bech32.encode(isMainNet ? BitcoinMainNetTransactionHandler.BECH32_MAIN_NET_HRP
                    : BitcoinTestNetTransactionHandler.BECH32_TEST_NET_HRP, data);
        }
        return Utils.bytesToHex(script);
    }

    /**
     * Decodes a legacy (EIP-155 or not) or typed transaction. One without a 20-byte to, such as a
     * contract creation, or with bytes after the transaction gives an empty result. A contract
     * call other than transfer(address,uint256) reads as an ETH transfer to the contract.
     */
    public static Optional<Etherium> parseEtherium(byte[] rawTx) {
        try {
            RawTransaction tx = TransactionDecoder.decode(Utils.bytesToHex(rawTx));
            String to = Numeric.cleanHexPrefix(tx.getTo()).toLowerCase();
            String data = Numeric.cleanHexPrefix(tx.getData()).toLowerCase();
            // A typed transaction is its type byte (below 0x80) then one RLP list; nothing may
            // follow the list.
            byte[] rlp = (rawTx[0] & 0xff) < 0x80 ? Arrays.copyOfRange(rawTx, 1, rawTx.length) : rawTx;
            if (to.length() != 40 || RlpDecoder.decode(rlp).getValues().size() != 1) {
                return Optional.empty();
            }
            Etherium etherium = new Etherium();
            etherium.gasLimit = tx.getGasLimit();
            if (data.startsWith(ERC20_TRANSFER_SELECTOR)) {
                // selector, the address in a 32-byte word (12 zero bytes first), the 32-byte amount
                if (data.length() != 136 || !data.substring(8, 32).matches("0*")) {
                    return Optional.empty();
                }
                etherium.contractAddress = to;
                etherium.recipientAddress = data.substring(32, 72);
                etherium.value = new BigInteger(data.substring(72), 16);
            } else {
                etherium.recipientAddress = to;
                etherium.value = tx.getValue();
            }
            return Optional.of(etherium);
        } catch (RuntimeException e) {
            traceLogger.debug("not an Ethereum transaction: " + e);
            return Optional.empty();
        }
    }

    /**
     * The decoded fields by name, with Flags, Sequence and LastLedgerSequence as Integer (a value
     * above 0x7fffffff becomes negative). Empty when the bytes do not decode or Fee or Amount is
     * missing.
     */
    public static Map<String, Object> parseRipple(byte[] rawTx) {
        try {
            Map<String, Object> fields = Utils.getMapper().readValue(
                    new XrplBinaryCodec().decode(Utils.bytesToHex(rawTx)), new TypeReference<Map<String, Object>>() {});
            if (!fields.containsKey("Fee") || !fields.containsKey("Amount")) {
                return Collections.emptyMap();
            }
            for (String field : RIPPLE_UINT32_FIELDS) {
                if (fields.get(field) instanceof Number) {
                    fields.put(field, ((Number) fields.get(field)).intValue());
                }
            }
            return fields;
        } catch (Exception | Error e) {
            // the codec throws java.lang.Error for some malformed field headers
            traceLogger.debug("not a Ripple transaction: " + e);
            return Collections.emptyMap();
        }
    }

    private static Optional<BitcoinTransaction> parseBtcTx(byte[] rawTx, boolean sighashTypeMayFollow) {
        try {
            ByteBuffer in = ByteBuffer.wrap(rawTx).order(ByteOrder.LITTLE_ENDIAN);
            BitcoinSegwitTransaction tx;
            if (rawTx.length > PSBT_MAGIC.length && Arrays.equals(PSBT_MAGIC, Arrays.copyOf(rawTx, PSBT_MAGIC.length))) {
                in.position(PSBT_MAGIC.length);
                tx = readPsbt(in);
            } else {
                tx = readBtcTx(in);
                if (sighashTypeMayFollow && in.remaining() == 4) {
                    in.getInt();
                }
            }
            return in.hasRemaining() ? Optional.empty() : Optional.of(tx);
        } catch (RuntimeException e) {
            traceLogger.debug("not a Bitcoin transaction: " + e);
            return Optional.empty();
        }
    }

    /**
     * The global map must hold the unsigned transaction (key type 0x00, in the non-witness
     * serialization); one map per input and one per output follow it.
     */
    private static BitcoinSegwitTransaction readPsbt(ByteBuffer in) {
        byte[] unsignedTx = readPsbtMap(in);
        if (unsignedTx == null) {
            throw new IllegalArgumentException("PSBT without an unsigned transaction");
        }
        ByteBuffer txIn = ByteBuffer.wrap(unsignedTx).order(ByteOrder.LITTLE_ENDIAN);
        BitcoinSegwitTransaction tx = readBtcTx(txIn);
        if (txIn.hasRemaining()) {
            throw new IllegalArgumentException("bytes after the unsigned transaction");
        }
        for (int i = 0; i < tx.inputs.length + tx.outputs.length; i++) {
            readPsbtMap(in);
        }
        return tx;
    }

    /**
     * Reads key-value pairs up to the 0x00 separator and returns the value of key 0x00, if any.
     */
    private static byte[] readPsbtMap(ByteBuffer in) {
        byte[] valueOfKeyZero = null;
        for (byte[] key = readBytes(in); key.length > 0; key = readBytes(in)) {
            byte[] value = readBytes(in);
            if (key.length == 1 && key[0] == 0x00) {
                valueOfKeyZero = value;
            }
        }
        return valueOfKeyZero;
    }

    /**
     * version, inputs, outputs, lockTime. A count of zero inputs or outputs is refused (zero
     * inputs would be the witness marker, which an unsigned transaction does not carry).
     */
    private static BitcoinSegwitTransaction readBtcTx(ByteBuffer in) {
        BitcoinSegwitTransaction tx = new BitcoinSegwitTransaction();
        tx.version = in.getInt();
        tx.inputs = new BitcoinTransaction.Input[readCount(in)];
        for (int i = 0; i < tx.inputs.length; i++) {
            byte[] prevHash = new byte[32];
            in.get(prevHash);
            int outputIndex = in.getInt();
            byte[] script = readBytes(in);
            tx.inputs[i] = new BitcoinTransaction.Input(prevHash, outputIndex, script, in.getInt());
        }
        tx.outputs = new BitcoinTransaction.Output[readCount(in)];
        for (int i = 0; i < tx.outputs.length; i++) {
            long value = in.getLong();
            tx.outputs[i] = new BitcoinTransaction.Output(readBytes(in), value);
        }
        tx.lockTime = in.getInt();
        return tx;
    }

    private static int readCount(ByteBuffer in) {
        int count = readVarInt(in);
        if (count == 0) {
            throw new IllegalArgumentException("no inputs or no outputs");
        }
        return count;
    }

    private static byte[] readBytes(ByteBuffer in) {
        byte[] bytes = new byte[readVarInt(in)];
        in.get(bytes);
        return bytes;
    }

    /**
     * A Bitcoin varint used as a count or a length, so one that the remaining bytes cannot hold
     * is refused before anything is allocated.
     */
    private static int readVarInt(ByteBuffer in) {
        int first = in.get() & 0xff;
        long value;
        if (first < 0xfd) {
            value = first;
        } else if (first == 0xfd) {
            value = in.getShort() & 0xffff;
        } else if (first == 0xfe) {
            value = in.getInt() & 0xffffffffL;
        } else {
            value = in.getLong();
        }
        if (value < 0 || value > in.remaining()) {
            throw new IllegalArgumentException("length past the end");
        }
        return (int) value;
    }

    private static String base58Check(int version, byte[] hash) {
        byte[] payload = Utils.concat(new byte[]{(byte) version}, hash);
        byte[] checksum = Arrays.copyOf(Utils.sha256(Utils.sha256(payload)), 4);
        return Base58.encode(Utils.concat(payload, checksum), Base58.ALPHABET.BITCOIN_ALPHABET);
    }
}
