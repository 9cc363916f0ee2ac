/*
 * Runs a JSON-in, JSON-out secure channel with per-instance session state. init creates a session
 * id and a random nonce1, and returns nonce1 encrypted under an embedded RSA public key. A later
 * encrypt call that carries the peer's nonce2 in cdata derives two AES keys and two IVs from
 * SHA-256(nonce1 || nonce2). It then checks a MAC that proves the peer recovered nonce1, and only
 * after that encrypts outgoing data with ekey/eiv; decrypt reads incoming data with dkey/div.
 * Calls must follow the order init, then key exchange, then encrypt or decrypt.
 */
package com.bradezo.service.handler;

import com.bradezo.crypto.CryptoException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import com.bradezo.provider.jce.provider.BradezoProvider;
import com.bradezo.util.Base64;
import com.bradezo.util.Hex;

import java.io.Serializable;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UrlHandlerSC implements Serializable {
	private static final long serialVersionUID = 1468021975753547158L;

	/**
	 * Error codes returned in the "code" field of an error response: 1 for any caught exception, 2
	 * for a MAC mismatch, and 11–13 for protocol-state failures in encrypt.
	 */
	final static int Exception = 1;
	final static int Mac_Verify_Fail = 2;
	final static int Not_Inited = 11;
	final static int Mismatch_Sid = 12;
	final static int No_ExchangedKey = 13;

	/**
	 * Shared by all instances for the session id and nonce1.
	 */
	static SecureRandom random = new SecureRandom();

	static PublicKey publicKey = null;
	/**
	 * Base64 of an X.509 SubjectPublicKeyInfo, decoded into an RSA key by getDelfinoPublic.
	 */
	static String delfinoPubKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwnmDQR2Fx7KPdfyN+KfPYLpF8uuLclkz6n0maK2FJwD/iYNAmtqn6fVHp1Gg5j7ilHLMl4eOw7K5pDgYnNbCvAJpe4NjG0JdKB1jPg3+aMVx+nGMm5GE6vJEg9J8VxoOiNP9cYIVcRpqMq+atE1v1gmxB/t1sXo4l5XKqAHvaFikKjjQDivg3BDW8d4vlf5FXMZl9yOprf1mpQd6uilTfIJ5Axfy5JaaVXNOCcjhC9H9D3nVdrHygSVITtn1ULfZP0HgPSCiA3OdrcuVHLo3QuiFBi8WfpLuRaMox+CIclRN8t07P3n/WUUTkA0KW0rzjYGAqVT1B0GLOupHfc3xvQIDAQAB";

	private String sid;
	private byte[] nonce1;
	/**
	 * Key and IV pairs from generateKey: ekey/eiv encrypt outgoing data, dkey/div decrypt incoming
	 * data and the MAC, each 16 bytes (AES-128).
	 */
	private byte[] ekey;
	private byte[] eiv;
	private byte[] dkey;
	private byte[] div;
	/**
	 * True only after a cdata exchange whose MAC checked out; encrypt refuses to run while it is
	 * false.
	 */
	boolean keyexchanged = false;

	/**
	 * Input is {"data": Base64 ciphertext}; output is {"data":{"data": UTF-8 plaintext}}. Any
	 * failure, including keys not yet derived (dkey null makes SecretKeySpec throw), becomes error
	 * code 1.
	 */
	public String decrypt(String param) {
		try {
			JSONParser parser = new JSONParser();
			JSONObject obj = (JSONObject) parser.parse(param);
			String data = (String) obj.get("data");

			byte[] decrypted = decryptData(data);
			JSONObject result = new JSONObject();
			result.put("data", new String(decrypted, "UTF-8"));
			return toSuccessResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			return toErrorResponse(Exception, e.toString());
		}
	}

	/**
	 * AES/CBC/PKCS5Padding with dkey and div; a wrong key or damaged padding surfaces as a
	 * CryptoException.
	 */
	private byte[] decryptData(String data) throws CryptoException {
		SecretKey secureKey = new SecretKeySpec(dkey, "AES");

		Cipher cipher = null;
		byte[] decrypData = null;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding","Bradezo");
			cipher.init(Cipher.DECRYPT_MODE, secureKey, new IvParameterSpec(div));
			decrypData = cipher.doFinal(Base64.decode(data));
		} catch(Exception e) {
			throw new CryptoException(CryptoException.SECURE_CHANNEL_HANDLER_DECRYPT_DATA_FAIL, "error occured while decrypting given encrypted data.", e);
		}
		return decrypData;
	}

	public String encrypt(String param) {
		try {
			JSONParser parser = new JSONParser();
			JSONObject obj = (JSONObject) parser.parse(param);
			String sid = (String) obj.get("sid");
			String data = (String) obj.get("data");
			JSONObject cdata = (JSONObject) obj.get("cdata");

			// init must have run on this instance first, because it sets sid and nonce1.
			if (this.sid == null) {
				return toErrorResponse(Not_Inited, "not inited");
			}

			// A request without "sid" throws a NullPointerException here, which the catch turns
			// into error code 1.
			if (!sid.equals(this.sid)) {
				return toErrorResponse(Mismatch_Sid, "mismatch sid");
			}

			if (cdata != null) {
				String mac = (String) cdata.get("mac");
				String nonce = (String) cdata.get("nonce");
				// Cleared before rederiving so that a failed MAC check leaves the channel unusable
				// and does not fall back on the previous keys.
				keyexchanged = false;

				// Keys are overwritten before the MAC is checked, since the MAC itself is
				// decrypted with the new dkey/div.
				generateKey(nonce);

				if (!verifyMac(mac)) {
					return toErrorResponse(Mac_Verify_Fail, "mac verify fail");
				}

				keyexchanged = true;
			}

			if (!keyexchanged) {
				return toErrorResponse(No_ExchangedKey, "no exchanged key");
			}

			String encrypted = encryptData(data);

			JSONObject result = new JSONObject();
			result.put("data", encrypted);
			return toSuccessResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			return toErrorResponse(Exception, e.toString());
		}
	}

	/**
	 * Mirror of decryptData, using the other key and IV pair; returns Base64 ciphertext.
	 */
	private String encryptData(String data) throws CryptoException {
		SecretKey secureKey = new SecretKeySpec(ekey, "AES");

		Cipher cipher = null;
		byte[] encrypted = null;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding","Bradezo");
			cipher.init(Cipher.ENCRYPT_MODE, secureKey, new IvParameterSpec(eiv));
			encrypted = cipher.doFinal(data.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new CryptoException(CryptoException.SECURE_CHANNEL_HANDLER_ENCRYPT_DATA_FAIL, "error occured while encrypting given data.", e);
		}

		return Base64.encode(encrypted);
	}

	/**
	 * RSA with PKCS#1 v1.5 padding, so only the holder of the matching private key can read
	 * nonce1.
	 */
	private String encryptNonce1(byte[] nonce1) throws Exception {
		PublicKey key = getDelfinoPublic();
		
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Bradezo");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encNonce = cipher.doFinal(nonce1);
		return Base64.encode(encNonce);
	}

	/**
	 * Example: with 32-byte nonce1 and nonce2, secret = SHA-256(nonce1 || nonce2). Each value is
	 * then SHA-256(label || secret) cut to 16 bytes, and the distinct labels keep the four values
	 * independent.
	 */
	private void generateKey(String b64Nonce2) throws CryptoException {
		byte[] nonce2 = Base64.decode(b64Nonce2);
		MessageDigest sha256 = null;
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoException.SECURE_CHANNEL_HANDLER_HASH_FAIL, "error occured while getting instance of MessageDigest(SHA-256).", e);
		}
		sha256.update(nonce1);
		sha256.update(nonce2);
		byte[] secret = sha256.digest();

		ekey = kdf("bradezo delfino key 1", secret, 16);
		dkey = kdf("bradezo delfino key 2", secret, 16);
		eiv = kdf("bradezo delfino iv 1", secret, 16);
		div = kdf("bradezo delfino iv 2", secret, 16);
	}

	private byte[] generateNonce1() {
		byte[] nonce1 = new byte[32];
		random.nextBytes(nonce1);
		return nonce1;
	}

	/**
	 * 20 random bytes, hex-encoded into a 40-character session id.
	 */
	private String generateSid() {
		byte[] buf = new byte[20];
		random.nextBytes(buf);
		return Hex.encode(buf);
	}

	/**
	 * Returns the static publicKey when it is set; otherwise it decodes delfinoPubKey and builds
	 * the key through the registered provider.
	 */
	private static PublicKey getDelfinoPublic() throws Exception {
		if (publicKey != null) {
			return publicKey;
		}
		byte[] bytesPubKey = Base64.decode(delfinoPubKey);
		X509EncodedKeySpec spec = new X509EncodedKeySpec(bytesPubKey);
		KeyFactory kf = KeyFactory.getInstance("RSA", "Bradezo");
		return kf.generatePublic(spec);
	}

	/**
	 * Starts a new session, replacing any earlier sid and nonce1 on this instance; keys from an
	 * earlier exchange remain until the next cdata.
	 */
	public String init() {
		try {
			sid = generateSid();
			nonce1 = generateNonce1();
			String encNonce1 = encryptNonce1(nonce1);
			JSONObject result = new JSONObject();
			result.put("sid", sid);
			result.put("nonce", encNonce1);
			return toSuccessResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			return toErrorResponse(Exception, e.toString());
		}
	}

	/**
	 * Returns the first size bytes of SHA-256(label || secret), so size must be at most 32 or
	 * arraycopy throws.
	 */
	private byte[] kdf(String label, byte[] secret, int size) throws CryptoException {
		MessageDigest sha256 = null;
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoException.SECURE_CHANNEL_HANDLER_HASH_FAIL, "error occured while getting instance of MessageDigest(SHA-256).", e);
		}
		sha256.update(label.getBytes());
		sha256.update(secret);
		byte[] md = sha256.digest();

		byte[] out = new byte[size];
		System.arraycopy(md, 0, out, 0, size);
		return out;
	}

	/**
	 * Produces {"error":{"code":n,"message":text}}.
	 */
	private String toErrorResponse(int code, String message) {
		JSONObject error = new JSONObject();
		error.put("code", code);
		error.put("message", message);
		JSONObject res = new JSONObject();
		res.put("error", error);
		return res.toJSONString();
	}

	/**
	 * Produces {"data":{...}}, with the caller's fields nested under "data".
	 */
	private String toSuccessResponse(JSONObject data) {
		JSONObject res = new JSONObject();
		res.put("data", data);
		return res.toJSONString();
	}

	/**
	 * The peer proves it knows nonce1 by sending Base64 AES(dkey, div) of SHA-256("bradezo delfino
	 * mac" || nonce1); this recomputes that digest and compares it byte for byte.
	 */
	private boolean verifyMac(String mac) throws CryptoException {
		byte[] expectedMac = decryptData(mac);
		MessageDigest sha256 = null;
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoException.SECURE_CHANNEL_HANDLER_HASH_FAIL, "error occured while getting instance of MessageDigest(SHA-256).", e);
		}
		sha256.update("bradezo delfino mac".getBytes());
		sha256.update(nonce1);
		byte[] calMac = sha256.digest();

		return Arrays.equals(expectedMac, calMac);
	}

	static {
		// Runs once at class load, before any method here, so the getInstance calls that name the
		// "Bradezo" provider can find it.
		Security.addProvider(new BradezoProvider());
	}
}
