package com.eltatec.utils;

import java.math.BigInteger;

/**
 * Base58 encoding with the Bitcoin or the Ripple alphabet. Each leading zero byte becomes the
 * alphabet's first character, so a 0x00 version byte gives '1' (Bitcoin) or 'r' (Ripple).
 */
public class Base58 {
    private static final BigInteger BASE = BigInteger.valueOf(58);

    public enum ALPHABET {
        BITCOIN_ALPHABET("123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"),
        RIPPLE_ALPHABET("rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz");

        private final String characters;

        ALPHABET(String characters) {
            this.characters = characters;
        }
    }

    public static String encode(byte[] input, ALPHABET alphabet) {
        StringBuilder encoded = new StringBuilder();
        BigInteger value = new BigInteger(1, input);
        while (value.signum() > 0) {
            BigInteger[] quotientAndRemainder = value.divideAndRemainder(BASE);
            encoded.append(alphabet.characters.charAt(quotientAndRemainder[1].intValue()));
            value = quotientAndRemainder[0];
        }
        for (int i = 0; i < input.length && input[i] == 0; i++) {
            encoded.append(alphabet.characters.charAt(0));
        }
        return encoded.reverse().toString();
    }
}
