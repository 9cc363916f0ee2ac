// Stand-in for the Delfino client's side of the secure channel (UrlHandlerSC): it holds the client's RSA pair,
// opens the server's nonce, answers with its own nonce and the MAC, and encrypts / decrypts the channel's data.
package stubs;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DelfinoClient {

	public final KeyPair keyPair;
	private byte[] key1, iv1, key2, iv2;

	public DelfinoClient() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
	}

	private static byte[] sha256(byte[]... parts) throws Exception {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		for (byte[] part : parts)
			sha256.update(part);
		return sha256.digest();
	}

	private static byte[] kdf(String label, byte[] secret) throws Exception {
		return Arrays.copyOf(sha256(label.getBytes(), secret), 16);
	}

	/** takes the server's init answer ({"data":{"sid","nonce"}}), returns the cdata ({"nonce","mac"}) */
	public JSONObject exchange(String initResponse) throws Exception {
		JSONObject data = (JSONObject) ((JSONObject) new JSONParser().parse(initResponse)).get("data");
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		byte[] nonce1 = rsa.doFinal(Base64.getDecoder().decode((String) data.get("nonce")));
		byte[] nonce2 = new byte[32];
		new SecureRandom().nextBytes(nonce2);
		byte[] secret = sha256(nonce1, nonce2);
		key1 = kdf("bradezo delfino key 1", secret);
		key2 = kdf("bradezo delfino key 2", secret);
		iv1 = kdf("bradezo delfino iv 1", secret);
		iv2 = kdf("bradezo delfino iv 2", secret);
		JSONObject cdata = new JSONObject();
		cdata.put("nonce", Base64.getEncoder().encodeToString(nonce2));
		cdata.put("mac", encrypt(sha256("bradezo delfino mac".getBytes(), nonce1)));
		return cdata;
	}

	/** what the client sends: AES-128-CBC with key 2 / iv 2, Base64 */
	public String encrypt(byte[] data) throws Exception {
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key2, "AES"), new IvParameterSpec(iv2));
		return Base64.getEncoder().encodeToString(aes.doFinal(data));
	}

	/** what the server sent: AES-128-CBC with key 1 / iv 1 */
	public String decrypt(String data) throws Exception {
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key1, "AES"), new IvParameterSpec(iv1));
		return new String(aes.doFinal(Base64.getDecoder().decode(data)), "UTF-8");
	}
}
