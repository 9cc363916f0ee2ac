// Stand-in for the keyboard-security (E2E) client in the browser: it encrypts what the user types into
// "_E2E123_" (character permutation) and "_ExtE2E123_" (SEED, one block a byte) fields, from the user seed
// that the server gave it and the customer code and partner secret that both sides share.
package stubs;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class E2EClient {

	private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

	private final String permutation;
	private final byte[] sessionKey;

	/** userSeed: Base64 of the decimal session seed; partnerMasterSecret: 8 hex digits */
	public E2EClient(int customCode, String partnerMasterSecret, String userSeed) throws Exception {
		int seed = Integer.parseInt(new String(Base64.getDecoder().decode(userSeed)));
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] chain = new byte[16]; // the customer id block of every code is zero
		for (int i = 0; i < customCode; i++)
			chain = md5.digest(chain);
		int customSecret = ByteBuffer.wrap(chain).getInt();
		int partnerSecret = (int) Long.parseLong(partnerMasterSecret, 16);
		int realSeed = (customSecret ^ partnerSecret ^ seed) & 0x7FFFFFFF;
		permutation = permute(realSeed);
		byte[] input = ByteBuffer.allocate(16).putInt(seed).putInt(customSecret).putInt(partnerSecret).putInt(realSeed).array();
		byte[] digest = md5.digest(input);
		sessionKey = new byte[16];
		for (int i = 0; i < 16; i++)
			sessionKey[i] = (byte) (input[i] ^ digest[i]);
	}

	// each class (digits, upper, lower, symbols) is shuffled by the client's generator
	private static String permute(long seed) {
		long value = seed ^ 4054409300L;
		StringBuilder rest = new StringBuilder(CHARS), out = new StringBuilder();
		for (int size : new int[] { 10, 26, 26, 32 }) {
			for (int left = size; left > 0; left--) {
				value = ((value + 1) * (value + 1) + 65537 & Long.MAX_VALUE) % 4054409299L & 0x7FFFFFFF;
				int r = (int) (value % left);
				out.append(rest.charAt(r));
				rest.deleteCharAt(r);
			}
		}
		return out.toString();
	}

	/** value of a "_E2E123_" field */
	public String encrypt(String typed) {
		StringBuilder out = new StringBuilder();
		for (char c : typed.toCharArray())
			out.append(permutation.charAt(CHARS.indexOf(c)));
		return out.toString();
	}

	/** value of a "_ExtE2E123_" field: per byte a SEED block [byte, index, random], Base64 */
	public String encryptExtension(String typed, String charset) throws Exception {
		SEEDEngine seed = new SEEDEngine();
		seed.init(true, new KeyParameter(sessionKey));
		SecureRandom random = new SecureRandom();
		StringBuilder out = new StringBuilder();
		byte[] data = typed.getBytes(charset);
		for (int i = 0; i < data.length; i++) {
			byte[] block = new byte[16];
			random.nextBytes(block);
			block[0] = data[i];
			block[1] = (byte) i;
			seed.processBlock(block, 0, block, 0);
			out.append(Base64.getEncoder().encodeToString(block));
		}
		return out.toString();
	}
}
