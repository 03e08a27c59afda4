/*
 * Computes a 256-bit Keccak sponge hash whose final padding byte the caller picks, so the same
 * code yields SHA3-256 with NIST_PADDING or original Keccak-256 with KECCAK_PADDING. Bytes are
 * XORed into buf, which holds the whole 200-byte state between permutations; after every 136
 * bytes, transform loads buf into the state lanes, runs keccak and writes the lanes back. Calls
 * must go begin, any number of update calls, then end once; calculate does this on a fresh
 * instance.
 */
package com.eltatec.utils;

import java.util.Arrays;

public class Sha3 {

	public static final byte NIST_PADDING = 0x06;
	public static final byte KECCAK_PADDING = 0x1;
	private long[] state = new long[25];
	/**
	 * Only the first 136 bytes, the rate, take input; the remaining 64 are capacity, twice the
	 * 32-byte output.
	 */
	private byte[] buf = new byte[200]; // 200 = 25 x 8
	private int offset = 0;

	/**
	 * Initialize the instance
	 */
	public void begin() {
		// Only buf and offset are reset; state need not be, since transform overwrites every lane
		// from buf.
		offset = 0;
		for (int i=0; i<buf.length; i++) {
			buf[i] = 0;
		}
	}

	/**
	 * Add data to compute
	 *
	 */
	public void update(byte[] data) {
		update(data, 0, data.length);
	}

	/**
	 * Add data to compute
	 *
	 */
	public void update(byte[] data, int offset, int len) {
		for (int i=0; i<len; i++) {
			update(data[offset + i]);
		}
	}

	/**
	 * Add byte to compute
	 *
	 */
	public void update(byte b) {
		// Input is XORed rather than stored because buf still carries the previous permutation
		// output; reaching 136 permutes and resets offset, so offset is below 136 whenever end
		// runs.
		buf[offset++] ^= b;
		if (offset == 136) {
			transform();
		}
	}

	/**
	 * Get result SHA. Call once.
	 *
	 *
	 * @return 256-bit SHA
	 */
	public byte[] end(byte padding) {
		// pad
		buf[offset] ^= padding;
		// Sets the final bit of the block: with empty input the padding lands in buf[0] and 0x80
		// in buf[135], while at offset 135 both hit one byte, e.g. 0x06 ^ 0x80 = 0x86.
		buf[135] ^= 0x80;

		// last transform, then get state
		transform();

		// result
		return Arrays.copyOfRange(buf, 0, 32);
	}

	/**
	 * Shortcut function. Compute 256-bit hash on bytes with the given padding.
	 *
	 *
	 * @return 256-bit SHA
	 */
	public static byte[] sha3_256(byte[] data, byte padding) {
		return calculate(data, padding);
	}

	/**
	 * Shortcut function. Compute 256-bit hash on bytes with the given padding.
	 *
	 *
	 * @return 256-bit SHA
	 */
	public static byte[] calculate(byte[] data, byte padding) {
		Sha3 context = new Sha3();
		context.begin();
		context.update(data);
		return context.end(padding);
	}

	/**
	 * Keccak-256 transform
	 */
	private void transform() {
		for (int i=0; i<25; i++) {
			// Lanes are little-endian: byte i*8 is the least significant byte of lane i.
			state[i] = (buf[i * 8 + 0] & 0xFFL) |
				((buf[i * 8 + 1] & 0xFFL) << 8) |
				((buf[i * 8 + 2] & 0xFFL) << 16) |
				((buf[i * 8 + 3] & 0xFFL) << 24) |
				((buf[i * 8 + 4] & 0xFFL) << 32) |
				((buf[i * 8 + 5] & 0xFFL) << 40) |
				((buf[i * 8 + 6] & 0xFFL) << 48) |
				((buf[i * 8 + 7] & 0xFFL) << 56);
		}
		keccak(state);
		for (int i=0; i<25; i++) {
			buf[i * 8 + 0] = (byte) ((state[i])       & 0xFF);
			buf[i * 8 + 1] = (byte) ((state[i] >> 8)  & 0xFF);
			buf[i * 8 + 2] = (byte) ((state[i] >> 16) & 0xFF);
			buf[i * 8 + 3] = (byte) ((state[i] >> 24) & 0xFF);
			buf[i * 8 + 4] = (byte) ((state[i] >> 32) & 0xFF);
			buf[i * 8 + 5] = (byte) ((state[i] >> 40) & 0xFF);
			buf[i * 8 + 6] = (byte) ((state[i] >> 48) & 0xFF);
			buf[i * 8 + 7] = (byte) ((state[i] >> 56) & 0xFF);
		}
		offset = 0;
	}

	/**
	 * Keccak-f[1600] permutation: theta, rho and pi in place, then chi and iota.
	 */
	private static void keccak(long[] a)
	{
		for (int i = 0; i < 24; i++)
		{
			// Theta: c holds the column parities, and t1 is the correction for column 0, t2 for
			// column 1 and so on, ending with t0 for column 4.
			long c0    = a[0] ^ a[5] ^ a[10] ^ a[15] ^ a[20],
			c1    = a[1] ^ a[6] ^ a[11] ^ a[16] ^ a[21],
			c2    = a[2] ^ a[7] ^ a[12] ^ a[17] ^ a[22],
			c3    = a[3] ^ a[8] ^ a[13] ^ a[18] ^ a[23],
			c4    = a[4] ^ a[9] ^ a[14] ^ a[19] ^ a[24],

			t0    = (c0 << 1) ^ (c0 >>> 63) ^ c3,
			t1    = (c1 << 1) ^ (c1 >>> 63) ^ c4,
			t2    = (c2 << 1) ^ (c2 >>> 63) ^ c0,
			t3    = (c3 << 1) ^ (c3 >>> 63) ^ c1,
			t4    = (c4 << 1) ^ (c4 >>> 63) ^ c2;

			a[0] ^= t1;

			// lane 1 is overwritten first, keep its rotated value for lane 10
			long x = a[1] ^ t2;
			long lane10 = (x << 1) | (x >>> 63);
			// Each statement fills a lane from the one pi moves into it, and the next statement
			// reads the lane just consumed, walking one 24-lane cycle with the rho rotations;
			// reordering would read a lane that was already overwritten.
			x = a[6] ^ t2;
			a[1] = (x << 44) | (x >>> 20);
			x = a[9] ^ t0;
			a[6] = (x << 20) | (x >>> 44);
			x = a[22] ^ t3;
			a[9] = (x << 61) | (x >>> 3);
			x = a[14] ^ t0;
			a[22] = (x << 39) | (x >>> 25);
			x = a[20] ^ t1;
			a[14] = (x << 18) | (x >>> 46);
			x = a[2] ^ t3;
			a[20] = (x << 62) | (x >>> 2);
			x = a[12] ^ t3;
			a[2] = (x << 43) | (x >>> 21);
			x = a[13] ^ t4;
			a[12] = (x << 25) | (x >>> 39);
			x = a[19] ^ t0;
			a[13] = (x << 8) | (x >>> 56);
			x = a[23] ^ t4;
			a[19] = (x << 56) | (x >>> 8);
			x = a[15] ^ t1;
			a[23] = (x << 41) | (x >>> 23);
			x = a[4] ^ t0;
			a[15] = (x << 27) | (x >>> 37);
			x = a[24] ^ t0;
			a[4] = (x << 14) | (x >>> 50);
			x = a[21] ^ t2;
			a[24] = (x << 2) | (x >>> 62);
			x = a[8] ^ t4;
			a[21] = (x << 55) | (x >>> 9);
			x = a[16] ^ t2;
			a[8] = (x << 45) | (x >>> 19);
			x = a[5] ^ t1;
			a[16] = (x << 36) | (x >>> 28);
			x = a[3] ^ t4;
			a[5] = (x << 28) | (x >>> 36);
			x = a[18] ^ t4;
			a[3] = (x << 21) | (x >>> 43);
			x = a[17] ^ t3;
			a[18] = (x << 15) | (x >>> 49);
			x = a[11] ^ t2;
			a[17] = (x << 10) | (x >>> 54);
			x = a[7] ^ t3;
			a[11] = (x << 6) | (x >>> 58);
			x = a[10] ^ t1;
			a[7] = (x << 3) | (x >>> 61);
			a[10] = lane10;

			// Chi works on each row of five lanes; all five are copied first because each new lane
			// uses the original neighbours.
			for (int c = 0; c < 25; c += 5)
			{
				long x0 = a[c + 0];
				long x1 = a[c + 1];
				long x2 = a[c + 2];
				long x3 = a[c + 3];
				long x4 = a[c + 4];
				a[c + 0] = x0 ^ (~x1 & x2);
				a[c + 1] = x1 ^ (~x2 & x3);
				a[c + 2] = x2 ^ (~x3 & x4);
				a[c + 3] = x3 ^ (~x4 & x0);
				a[c + 4] = x4 ^ (~x0 & x1);
			}

			a[0] ^= rc[i];
		}
	}

	private final static long[] rc = new long[]{
		1L, 0x8082L, 0x800000000000808aL, 0x8000000080008000L,
		0x808bL, 0x80000001L, 0x8000000080008081L, 0x8000000000008009L,
		0x8aL, 0x88L, 0x80008009L, 0x8000000aL,
		0x8000808bL, 0x800000000000008bL, 0x8000000000008089L, 0x8000000000008003L,
		0x8000000000008002L, 0x8000000000000080L, 0x800aL, 0x800000008000000aL,
		0x8000000080008081L, 0x8000000000008080L, 0x80000001L, 0x8000000080008008L,
	};
}
