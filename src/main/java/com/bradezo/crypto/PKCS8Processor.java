/*
 * Encrypts a PKCS#8 PrivateKeyInfo into an EncryptedPrivateKeyInfo and decrypts one back, always
 * with SEED in CBC mode and a key and IV derived from a password. encrypt picks the key-derivation
 * scheme from the requested OID and draws a fresh salt (and, for PBES2, an IV) from the object's
 * SecureRandom. It records those choices in the AlgorithmIdentifier, and decrypt reads them back
 * from there to rebuild the same key and IV. Both directions go through seedCBCWithSHA1KeyAndIv or
 * pbkdf2, which return {key, iv}, and then through seedCBC.
 */
package com.bradezo.crypto;

import com.bradezo.crypto.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S1ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.io.Streams;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * NPKI 암호화된 개인키(PKCS#8 EncryptedPrivateKeyInfo, signPri.key).
 * seedCBCWithSHA1(1.2.410.200004.1.15): PBKDF1(SHA-1) 20 바이트 중 앞 16 바이트가 키, 뒤 4 바이트의 SHA-1 앞 16 바이트가 IV.
 * PBES2: PBKDF2(HMAC-SHA1, 키 16 바이트) 와 seedCBC(1.2.410.200004.1.4, IV 는 파라미터).
 */
public class PKCS8Processor {

	public static final ASN1ObjectIdentifier seedCBCWithSHA1 = KISAObjectIdentifiers.id_seedCBCWithSHA1;
	public static final ASN1ObjectIdentifier seedCBC = KISAObjectIdentifiers.id_seedCBC;

	private SecureRandom random = new SecureRandom();

	public byte[] encryptWithSeedCBC(PrivateKeyInfo privateKeyInfo, char[] password, int iterationCount) throws CryptoException {
		return encrypt(privateKeyInfo, password, seedCBCWithSHA1, iterationCount);
	}

	/**
	 * @param algOID seedCBCWithSHA1, 또는 PBES2(1.2.840.113549.1.5.13)나 seedCBC (PBES2 로 암호화). ASN1ObjectIdentifier 또는 문자열.
	 */
	public byte[] encrypt(PrivateKeyInfo privateKeyInfo, char[] password, Object algOID, int iterationCount) throws CryptoException {
		try {
			// Going through toString accepts either an ASN1ObjectIdentifier or a dotted string; a
			// malformed string fails here and reaches the caller as PKCS8_ERROR through the
			// generic catch.
			ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(algOID.toString());
			// A new 8-byte salt on each call, so encrypting the same key twice with the same
			// password gives different output.
			byte[] salt = new byte[8];
			random.nextBytes(salt);
			AlgorithmIdentifier algId;
			byte[][] keyAndIv;
			if (seedCBCWithSHA1.equals(oid)) {
				algId = new AlgorithmIdentifier(seedCBCWithSHA1, new PBEParameter(salt, iterationCount));
				keyAndIv = seedCBCWithSHA1KeyAndIv(password, salt, iterationCount);
			} else if (PKCSObjectIdentifiers.id_PBES2.equals(oid) || seedCBC.equals(oid)) {
				// 16 bytes because SEED's block size is 16; the IV goes into the EncryptionScheme
				// parameters so decrypt can read it back.
				byte[] iv = new byte[16];
				random.nextBytes(iv);
				// Key length 16 is written into the parameters and no PRF is given, so the
				// encoding carries the default PRF, HMAC-SHA1, which pbkdf2 handles in its SHA-1
				// branch.
				PBKDF2Params kdfParams = new PBKDF2Params(salt, iterationCount, 16);
				algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, new PBES2Parameters(
						new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, kdfParams),
						new EncryptionScheme(seedCBC, new DEROctetString(iv))));
				// A request for plain seedCBC is still written as id_PBES2, so this branch only
				// ever stores PBES2.
				keyAndIv = new byte[][] { pbkdf2(password, kdfParams), iv };
			} else {
				throw new CryptoException(CryptoException.PKCS8_ERROR, "not supported algorithm : " + oid.getId());
			}
			// Example: a 1,200-byte DER PrivateKeyInfo becomes 1,216 bytes of ciphertext, because
			// a full 16-byte block of padding is added when the length is already a multiple of
			// 16.
			byte[] encrypted = seedCBC(true, keyAndIv[0], keyAndIv[1], privateKeyInfo.getEncoded("DER"));
			return new EncryptedPrivateKeyInfo(algId, encrypted).getEncoded("DER");
		} catch (CryptoException e) {
			// Rethrown as is so the unsupported-algorithm error keeps its own code and message
			// instead of being wrapped by the next catch.
			throw e;
		} catch (Exception e) {
			throw new CryptoException(CryptoException.PKCS8_ERROR, "private key encryption failed : " + e.getMessage(), e);
		}
	}

	public PrivateKeyInfo decrypt(InputStream in, char[] password) throws CryptoException {
		EncryptedPrivateKeyInfo encryptedInfo;
		byte[][] keyAndIv;
		// Errors in this block mean the data or its parameters are malformed and map to
		// PKCS8_ERROR; only the second block reports a likely wrong password.
		try {
			encryptedInfo = EncryptedPrivateKeyInfo.getInstance(Streams.readAll(in));
			AlgorithmIdentifier algId = encryptedInfo.getEncryptionAlgorithm();
			if (seedCBCWithSHA1.equals(algId.getAlgorithm())) {
				PBEParameter pbeParam = PBEParameter.getInstance(algId.getParameters());
				keyAndIv = seedCBCWithSHA1KeyAndIv(password, pbeParam.getSalt(), pbeParam.getIterationCount().intValue());
			} else if (PKCSObjectIdentifiers.id_PBES2.equals(algId.getAlgorithm())) {
				PBES2Parameters pbes2 = PBES2Parameters.getInstance(algId.getParameters());
				if (!seedCBC.equals(pbes2.getEncryptionScheme().getAlgorithm())) {
					throw new CryptoException(CryptoException.PKCS8_ERROR, "not supported encryption scheme : " + pbes2.getEncryptionScheme().getAlgorithm().getId());
				}
				byte[] iv = ASN1OctetString.getInstance(pbes2.getEncryptionScheme().getParameters()).getOctets();
				keyAndIv = new byte[][] { pbkdf2(password, PBKDF2Params.getInstance(pbes2.getKeyDerivationFunc().getParameters())), iv };
			} else {
				throw new CryptoException(CryptoException.PKCS8_ERROR, "not supported algorithm : " + algId.getAlgorithm().getId());
			}
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(CryptoException.PKCS8_ERROR, "encrypted private key parsing failed : " + e.getMessage(), e);
		}
		try {
			// A wrong password usually shows up as a padding failure in doFinal or as bytes that
			// do not parse as PrivateKeyInfo; both become PKCS8_PASSWORD_ERROR.
			return PrivateKeyInfo.getInstance(seedCBC(false, keyAndIv[0], keyAndIv[1], encryptedInfo.getEncryptedData()));
		} catch (Exception e) {
			throw new CryptoException(CryptoException.PKCS8_PASSWORD_ERROR, "private key decryption failed (wrong password?)", e);
		}
	}

	/**
	 * PBKDF1 with SHA-1 gives 20 bytes. Example: bytes 0 to 15 become the key, bytes 16 to 19 are
	 * hashed again with SHA-1, and the first 16 of those 20 digest bytes become the IV.
	 */
	private static byte[][] seedCBCWithSHA1KeyAndIv(char[] password, byte[] salt, int iterationCount) {
		PKCS5S1ParametersGenerator generator = new PKCS5S1ParametersGenerator(new SHA1Digest());
		generator.init(toBytes(password), salt, iterationCount);
		byte[] dk = ((KeyParameter) generator.generateDerivedParameters(160)).getKey();
		SHA1Digest sha1 = new SHA1Digest();
		byte[] ivHash = new byte[20];
		sha1.update(dk, 16, 4);
		sha1.doFinal(ivHash, 0);
		return new byte[][] { Arrays.copyOfRange(dk, 0, 16), Arrays.copyOfRange(ivHash, 0, 16) };
	}

	private static byte[] pbkdf2(char[] password, PBKDF2Params params) {
		// HMAC-SHA256 only when the parameters name it; any other PRF identifier uses HMAC-SHA1.
		PKCS5S2ParametersGenerator generator = PKCSObjectIdentifiers.id_hmacWithSHA256.equals(params.getPrf().getAlgorithm())
				? new PKCS5S2ParametersGenerator(new SHA256Digest()) : new PKCS5S2ParametersGenerator(new SHA1Digest());
		generator.init(toBytes(password), params.getSalt(), params.getIterationCount().intValue());
		return ((KeyParameter) generator.generateDerivedParameters(128)).getKey();
	}

	private static byte[] toBytes(char[] password) {
		// The password is encoded as UTF-8 before derivation, so non-ASCII passwords match only
		// when the other side also used UTF-8.
		return new String(password).getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] seedCBC(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws InvalidCipherTextException {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		// PaddedBufferedBlockCipher defaults to PKCS#7 padding. getOutputSize is only an upper
		// bound, and on decryption it still counts the padding that doFinal strips, which is why
		// the result is trimmed to len.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data, 0, data.length, out, 0);
		len += cipher.doFinal(out, len);
		return Arrays.copyOfRange(out, 0, len);
	}
}
