/*
 * Computes HAS-160 digests in memory; SignerInfoVerifierImpl uses it to hash content for KCDSA
 * signers. update stores bytes one at a time in a 64-byte buffer and runs transform each time a
 * block fills, folding it into the five chaining words in h. digest appends padding and the bit
 * length, writes h out least significant byte first and resets, so an instance can be reused after
 * each digest.
 */
package com.bradezo.crypto.hash;

/**
 * <p>HAS-160 hash (TTAS.KO-12.0011): 512-bit blocks, 160-bit digest, little-endian words.</p>
 */
public class Has160 implements IMessageDigest {

	private static final int BLOCK_SIZE = 64;

	private static final int HASH_SIZE = 20;

	// message word of each step, per round (16..19 are the round's extra words)
	private static final int[][] L = {
		{ 18, 0, 1, 2, 3, 19, 4, 5, 6, 7, 16, 8, 9, 10, 11, 17, 12, 13, 14, 15 },
		{ 18, 3, 6, 9, 12, 19, 15, 2, 5, 8, 16, 11, 14, 1, 4, 17, 7, 10, 13, 0 },
		{ 18, 12, 5, 14, 7, 19, 0, 9, 2, 11, 16, 4, 13, 6, 15, 17, 8, 1, 10, 3 },
		{ 18, 7, 2, 13, 8, 19, 3, 14, 9, 4, 16, 15, 10, 5, 0, 17, 11, 6, 1, 12 }
	};

	// left rotation of A for each step of a round
	private static final int[] S1 = { 5, 11, 7, 15, 6, 13, 8, 14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13 };

	// left rotation of B, per round
	private static final int[] S2 = { 10, 17, 25, 30 };

	/**
	 * Round constant added at every step of round r; round 0 adds nothing.
	 */
	private static final int[] K = { 0, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC };

	/**
	 * Expected digest of the three bytes "abc", compared against by selfTest.
	 */
	private static final byte[] ABC_DIGEST = {
		(byte) 0x97, (byte) 0x5e, (byte) 0x81, (byte) 0x04, (byte) 0x88, (byte) 0xcf, (byte) 0x2a, (byte) 0x3d, (byte) 0x49, (byte) 0x83,
		(byte) 0x84, (byte) 0x78, (byte) 0x12, (byte) 0x4a, (byte) 0xfc, (byte) 0xe4, (byte) 0xb1, (byte) 0xc7, (byte) 0x88, (byte) 0x04
	};

	private int[] h = new int[5];

	private byte[] buffer = new byte[BLOCK_SIZE];

	/**
	 * Total bytes fed in so far, padding included while digest runs; count % 64 is the next free
	 * buffer slot.
	 */
	private long count;

	public Has160() {
		reset();
	}

	public String name() {
		return "HAS-160";
	}

	public int hashSize() {
		return HASH_SIZE;
	}

	public int blockSize() {
		return BLOCK_SIZE;
	}

	/**
	 * transform runs just as the 64th byte of a block lands, so the buffer never holds a full
	 * unprocessed block between calls.
	 */
	public void update(byte b) {
		buffer[(int) (count % BLOCK_SIZE)] = b;
		count++;
		if (count % BLOCK_SIZE == 0)
			transform(buffer, 0);
	}

	public void update(byte[] b, int off, int len) {
		for (int i = 0; i < len; i++)
			update(b[off + i]);
	}

	/**
	 * The length is taken before padding. For "abc", bits is 24: 0x80 takes count to 4, zeros fill
	 * to 56, and the eight little-endian length bytes reach 64, triggering the last transform.
	 */
	public byte[] digest() {
		long bits = count * 8;
		update((byte) 0x80);
		while (count % BLOCK_SIZE != BLOCK_SIZE - 8)
			update((byte) 0);
		for (int i = 0; i < 8; i++)
			update((byte) (bits >>> (8 * i)));

		// Output byte i is byte i%4 of word h[i/4], least significant first, so out[0..3] come
		// from h[0].
		byte[] out = new byte[HASH_SIZE];
		for (int i = 0; i < HASH_SIZE; i++)
			out[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
		// Resetting here leaves the instance ready for a new message; the padding bytes must not
		// leak into the next one.
		reset();
		return out;
	}

	public void reset() {
		h[0] = 0x67452301;
		h[1] = 0xEFCDAB89;
		h[2] = 0x98BADCFE;
		h[3] = 0x10325476;
		h[4] = 0xC3D2E1F0;
		count = 0;
	}

	/**
	 * Uses a separate instance, so any input already fed into this object is left untouched.
	 */
	public boolean selfTest() {
		Has160 md = new Has160();
		md.update(new byte[] { 'a', 'b', 'c' }, 0, 3);
		return java.util.Arrays.equals(md.digest(), ABC_DIGEST);
	}

	/**
	 * Copies the arrays rather than sharing them, so the copy and the original can be updated
	 * independently.
	 */
	public Object clone() {
		Has160 md = new Has160();
		md.h = h.clone();
		md.buffer = buffer.clone();
		md.count = count;
		return md;
	}

	private void transform(byte[] in, int off) {
		int[] x = new int[20];
		// The sixteen message words are read little-endian; x[16..19] are filled per round below.
		for (int i = 0; i < 16; i++, off += 4)
			x[i] = (in[off] & 0xff) | (in[off + 1] & 0xff) << 8 | (in[off + 2] & 0xff) << 16 | (in[off + 3] & 0xff) << 24;

		int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
		for (int r = 0; r < 4; r++) {
			// X16..X19: XOR of the four words after each extra word's step
			for (int i = 0; i < 4; i++)
				x[16 + i] = x[L[r][5 * i + 1]] ^ x[L[r][5 * i + 2]] ^ x[L[r][5 * i + 3]] ^ x[L[r][5 * i + 4]];
			// In each step, round 0 uses (b&c)|(~b&d), round 2 uses c^(b|~d), and rounds 1 and 3
			// use b^c^d. t adds rotl(a, S1[j]), f, e, the word chosen by L[r][j] and K[r]; the
			// registers then shift, with b rotated by S2[r] into c.
			for (int j = 0; j < 20; j++) {
				int f;
				if (r == 0)
					f = (b & c) | (~b & d);
				else if (r == 2)
					f = c ^ (b | ~d);
				else
					f = b ^ c ^ d;
				int t = Integer.rotateLeft(a, S1[j]) + f + e + x[L[r][j]] + K[r];
				e = d;
				d = c;
				c = Integer.rotateLeft(b, S2[r]);
				b = a;
				a = t;
			}
		}
		// The round output is added to the chaining values; int overflow wraps modulo 2^32, which
		// is the addition the hash needs.
		h[0] += a;
		h[1] += b;
		h[2] += c;
		h[3] += d;
		h[4] += e;
	}
}
