package com.eltatec.utils;

import java.io.ByteArrayOutputStream;

/**
 * Bech32 as BIP-173 defines it (checksum constant 1, not the Bech32m one).
 */
public class Bech32 {
    private static final String CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
    private static final int[] GENERATOR = {0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3};

    /**
     * Regroups size values of fromBits bits, starting at start, into values of toBits bits. With
     * pad the last group is filled with zero bits; without it, leftover bits that are not all zero
     * (or a whole leftover group) throw IllegalArgumentException, as does a value wider than
     * fromBits.
     */
    public static byte[] convertBits(byte[] data, int start, int size, int fromBits, int toBits, boolean pad) {
        int accumulator = 0;
        int bits = 0;
        int maxValue = (1 << toBits) - 1;
        int maxAccumulator = (1 << (fromBits + toBits - 1)) - 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = start; i < start + size; i++) {
            int value = data[i] & 0xff;
            if ((value >>> fromBits) != 0) {
                throw new IllegalArgumentException("value wider than " + fromBits + " bits");
            }
            accumulator = ((accumulator << fromBits) | value) & maxAccumulator;
            bits += fromBits;
            while (bits >= toBits) {
                bits -= toBits;
                out.write((accumulator >>> bits) & maxValue);
            }
        }
        if (pad) {
            if (bits > 0) {
                out.write((accumulator << (toBits - bits)) & maxValue);
            }
        } else if (bits >= fromBits || ((accumulator << (toBits - bits)) & maxValue) != 0) {
            throw new IllegalArgumentException("bits left over");
        }
        return out.toByteArray();
    }

    /**
     * hrp, '1', the data values (each below 32) and the six checksum characters.
     */
    public static String encode(String hrp, byte[] data) {
        byte[] values = Utils.concat(expandHrp(hrp), data, new byte[6]);
        int checksum = polymod(values) ^ 1;
        StringBuilder encoded = new StringBuilder(hrp).append('1');
        for (byte value : data) {
            encoded.append(CHARSET.charAt(value));
        }
        for (int i = 0; i < 6; i++) {
            encoded.append(CHARSET.charAt((checksum >>> (5 * (5 - i))) & 31));
        }
        return encoded.toString();
    }

    private static byte[] expandHrp(String hrp) {
        byte[] expanded = new byte[hrp.length() * 2 + 1];
        for (int i = 0; i < hrp.length(); i++) {
            expanded[i] = (byte) (hrp.charAt(i) >> 5);
            expanded[i + hrp.length() + 1] = (byte) (hrp.charAt(i) & 31);
        }
        return expanded;
    }

    private static int polymod(byte[] values) {
        int checksum = 1;
        for (byte value : values) {
            int top = checksum >>> 25;
            checksum = ((checksum & 0x1ffffff) << 5) ^ value;
            for (int i = 0; i < 5; i++) {
                if (((top >>> i) & 1) == 1) {
                    checksum ^= GENERATOR[i];
                }
            }
        }
        return checksum;
    }
}
