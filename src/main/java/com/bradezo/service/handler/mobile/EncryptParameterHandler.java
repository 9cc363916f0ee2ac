/*
 * Encrypts a form-encoded query string with SEED in CBC mode and returns a new form-encoded string
 * that carries the nonce, the serverUrl value and the Base64 ciphertext. encryptData draws a
 * random 16-byte nonce and reads serverUrl from the input. It then hashes the configured master
 * key, the nonce and the url into a SHA1 chain. getSecretKey takes the cipher key from the first
 * 16 bytes of that chain, and getInitialVector hashes its last 4 bytes into the IV.
 */
package com.bradezo.service.handler.mobile;

import com.bradezo.BradezoConfig;
import com.bradezo.provider.jce.provider.BradezoProvider;
import com.bradezo.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptParameterHandler implements ParameterHandler {

	private static final String URL_QUERY_SEPERATOR = "&";

	static {
		// Registers the provider when the class loads, because the getInstance calls below ask for
		// it by name; addProvider leaves an already installed provider in place.
		Security.addProvider(new BradezoProvider());
	}
	
	/**
	 * application/x-www-form-urlencoded 형식이 전달되어야 함.
	 */
	public String handleParameter(String parameter) {
		// Any exception from encryption, including one caused by a missing serverUrl, is printed
		// and swallowed, so the caller gets null instead of an error.
		String resultData = null;
		try {
			resultData = encryptData(parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultData;
	}

	private String encryptData(String queryParameter) throws NoSuchProviderException, NoSuchAlgorithmException, 
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		
		// These 16 random bytes are the salt of the key derivation and are returned in clear as
		// the nonce field, so each call yields a different key and IV for the same input.
		byte[] nonce = new byte[16];

		// step 1) 안전한 난수 생성
		SecureRandom secureRandom = new SecureRandom();

		secureRandom.nextBytes(nonce);

		// step 3) 파라미터 세팅
		// step 3-1) 암호화된 데이터가 들어갈 URL조회
		String url = getFormValueByName(queryParameter, "serverUrl");

		// step 3-2) 마스터키 (설정 mobile.master.key: 모바일 앱과 같은 값, 없으면 masterKey)
		byte[] masterKey = BradezoConfig.getDefaultConfiguration().getProperty("mobile.master.key", "masterKey").getBytes();

		// step 3-4) 반복 횟수 설정
		int iterations = 1024;

		// step 4) 파라미터 세트 기반 키도출
		byte[] derivedKey = getDerivedKey(masterKey, nonce, iterations, url.getBytes());

		// step 5) 초기화 도출
		IvParameterSpec ivSpec = new IvParameterSpec(getInitialVector(derivedKey));

		// step 6) 대칭키 도출
		byte[] keyBytes = getSecretKey(derivedKey);

		SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "SEED");

		// PKCS5 padding fills the plaintext up to whole 16-byte SEED blocks, so a 20-byte query
		// becomes 32 bytes of ciphertext.
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Bradezo");

		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);

		// The whole input is encrypted, serverUrl included, and it is turned into bytes with the
		// platform default charset.
		byte[] encryptedData = cipher.doFinal(queryParameter.getBytes());

		String resultData = encodeResult(nonce, url, encryptedData);

		return resultData;
	}

	/**
	 * Builds nonce=...&url=...&encData=... and URL-encodes each value, so Base64 characters such
	 * as + and / survive form parsing.
	 */
	private String encodeResult(byte[] nonce, String url, byte[] encryptedData) throws UnsupportedEncodingException {
		String encodedResult = null;
		StringBuffer sb = new StringBuffer();
		sb.append("nonce").append("=").append(URLEncoder.encode(Base64.encode(nonce), "UTF-8")).append(URL_QUERY_SEPERATOR);
		sb.append("url").append("=").append(URLEncoder.encode(url, "UTF-8")).append(URL_QUERY_SEPERATOR);
		sb.append("encData").append("=")
				.append(URLEncoder.encode(Base64.encode(encryptedData), "UTF-8"));

		encodedResult = sb.toString();
		return encodedResult;
	}

	/**
	 * DerivedKey 생성 iterations 값에 따라 SHA1 계산을 반복한다.
	 * 
	 * @throws NoSuchProviderException
	 */
	private byte[] getDerivedKey(byte[] key, byte[] salt, int iterations, byte[] url) throws NoSuchProviderException {
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA1", "Bradezo");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

		md.update(key);
		md.update(salt);
		md.update(url);

		byte[] derivedKey = md.digest();

		// There is one first digest and then iterations - 2 further rounds. With 1024 the loop
		// runs for i = 1 to 1022, giving 1023 SHA1 passes and a 20-byte result.
		for (int i = 1; i < iterations - 1; i++) {
			derivedKey = md.digest(derivedKey);
		}

		return derivedKey;
	}

	/**
	 * INITIAL_VECTOR 도출 DerivedKey의 16번째 byte부터 4byte를 가져와서 SHA1 해싱을 해서 암호화에 필요한
	 * INITIAL_VECTOR를 도출한다.
	 * 
	 * @throws NoSuchProviderException
	 */
	private byte[] getInitialVector(byte[] derivedKey) throws NoSuchProviderException {
		byte[] iv = new byte[16];
		byte[] salt = new byte[4];

		// SHA1 output is 20 bytes, so offset 16 takes bytes 16 to 19, which getSecretKey does not
		// use.
		System.arraycopy(derivedKey, 16, salt, 0, 4);

		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA1", "Bradezo");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

		md.update(salt);

		byte[] derivedIV = md.digest();

		// Only the first 16 of the 20 hash bytes are kept, which matches the SEED block size.
		System.arraycopy(derivedIV, 0, iv, 0, 16);

		return iv;
	}

	/**
	 * secretKey 도출 DerivedKey의 0번째 byte부터 16byte를 가져와서 암호화에 사용하는 secretKey를 도출한다.
	 */
	private byte[] getSecretKey(byte[] derivedKey) {
		byte[] cek = new byte[16];

		System.arraycopy(derivedKey, 0, cek, 0, 16);
		return cek;
	}

	/**
	 * @param formUrlEncode x-www-form-urlencoded 형식의 파라미터.
	 * @param name 파라미터 명
	 * @return name 과 매칭되는 값 
	 */
	private String getFormValueByName(String formUrlEncode, String name) {
		String result = null;
		// Only entries that split into exactly a name and a non-empty value count. A later
		// duplicate name overwrites an earlier one, and null is returned when no entry matches.
		String[] entries = formUrlEncode.split(URL_QUERY_SEPERATOR);
		for(String entry : entries) {
			String[] keyValue = entry.split("=");
			if(keyValue.length == 2 && keyValue[0].equals(name)) {
				try {
					result = URLDecoder.decode(keyValue[1], "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return result;
	}

}
