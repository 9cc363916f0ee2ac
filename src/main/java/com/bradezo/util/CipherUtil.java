package com.bradezo.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil
{
	/**
	 * AEK로 메시지 복호화
	 * 
	 * @param encData
	 *            암호화된 메시지
	 * @param key
	 *            메시지 암호화에 사용된 대칭암호키(AEK)
	 * @param iv
	 *            Init Vector
	 * @param secretKeyAlgName
	 *            대칭키 알고리즘명
	 * @param cipherAlgName
	 *            대칭키 암호화 대수명
	 * @return 복호화된 메시지
	 * @throws Exception
	 */
	public static final byte[] decryptWithSymmetricKey(byte[] encData, byte[] key, byte[] iv, String secretKeyAlgName, String cipherAlgName)
			throws Exception
	{
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, secretKeyAlgName);

		// Decryption always needs an IV; a null iv makes IvParameterSpec throw
		// NullPointerException.
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		// cipherAlgName is the full transformation, e.g. "AES/CBC/PKCS5Padding", served by the
		// provider named "Bradezo"; secretKeyAlgName names the key algorithm, e.g. "AES".
		Cipher cipher = Cipher.getInstance(cipherAlgName, "Bradezo");
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);

		byte[] decryptedData = cipher.doFinal(encData);

		return decryptedData;
	}

	/**
	 * 대칭키로 암호화
	 * 
	 * @param tbeData
	 *            암호화 대상 메시지
	 * @param key
	 *            메시지 암호화에 사용된 대칭암호키(AEK)
	 * @param iv
	 *            Init Vector
	 * @param secretKeyAlgName
	 *            대칭키 알고리즘명
	 * @param cipherAlgName
	 *            대칭키 암호화 대수명
	 * @return byte[] 암호화된 메시지
	 * @throws Exception
	 */
	public static final byte[] encryptWithSymmetricKey(byte[] tbeData, byte[] key, byte[] iv, String secretKeyAlgName, String cipherAlgName)
			throws Exception
	{
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, secretKeyAlgName);

		Cipher cipher = Cipher.getInstance(cipherAlgName, "Bradezo");
		// With a null iv the cipher initialises without parameters. A mode that needs an IV may
		// then generate one, which this method does not return.
		if (iv != null)
		{
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
		}
		else
		{
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		}

		byte[] encryptedData = cipher.doFinal(tbeData);

		return encryptedData;
	}
}
