package com.bradezo.crypto.kcdsa;

import com.bradezo.crypto.hash.Has160;
import com.bradezo.crypto.kcdsa.key.KCDSAPrivateKey;
import com.bradezo.crypto.kcdsa.key.KCDSAPublicKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * KCDSA 구조내의 변수에 접근하기 위한 멤버 함수들과 서명을 생성하고 검증하는 추상 메소드들의 기본 구현을 가지는 추상 클래스
 *
 */
public abstract class KCDSA {

	/**
	 * sign 모드
	 */
	public static final int KCDSA_SIGN = 1;
	
	/**
	 * verify 모드
	 */
	public static final int KCDSA_VERIFY = 2;
	
	/*
	 * signTest에서 사용하는 고정 k 값
	 */
	private static final byte[] KCDSA_RANDOM_K = {
		 (byte) 'K', (byte) 0x03, (byte) 0x7E, (byte) 'K', (byte)'W', (byte) ';', (byte)0xB7, (byte) 0xE3, 
		 (byte)0x34, (byte)0xCA, (byte)0xD0, (byte)0xA7, (byte) 0x0B, (byte)0xED, (byte)0x6B, (byte) 'X', 
		 (byte)0x81, (byte)0xDF, (byte)0x9E, (byte)0x8E 
	};
	
	/*
	 * 지원하는 해시 알고리즘 종류. kcdsa 계산시 해시 계산을 위해서 사용한다.
	 */
	protected enum HashAlgorithm {
		HAS160, SHA1, SHA256 
	};
	
	//kcdsa 서명을 생성할 때 사용하는 해시 연산 수행을 위한 객체들
	//HAS160, SHA1, SHA256
	protected Has160 has160;
	protected MessageDigest sha1;
	protected MessageDigest sha256;
	protected HashAlgorithm hashAlgorithmType;
	
	//PrivateKey 정보(kcdsa parameter 정보를 포함 함)
	protected BigInteger g;	//kcdsa parameter
	protected BigInteger p;	//kcdsa parameter
	protected BigInteger q;	//kcdsa parameter
	protected BigInteger x;	//kcdsa private key
	
	//PublicKey 정보
	protected BigInteger y; //kcdsa public key
	
	//공유 데이터
	protected BigInteger z;
	
	//z 계산용 모듈러 값 (2^512)
	protected BigInteger l;
	
	//서명 생성 시 필요한 KCDSA 계산용 데이터
	protected int bBitsLen;
	protected int bBytesLen;
	protected BigInteger XKEY;
	protected BigInteger KKEY;
	protected BigInteger KSEED;
	protected BigInteger powB;
	
	/**
	 * signTest returns this same array, so each new signature overwrites the previous result.
	 */
	protected BigInteger[] signature = new BigInteger[2];
	protected byte[] digestValue;
	
	protected SecureRandom random;

	/**
	 * KCDSA 인스턴스를 생성하게 해주는 생성자
	 * @param hashAlgorithm
	 * 
	 * @exception NoSuchAlgorithmException
	 */
	public KCDSA(String hashAlgorithm) throws NoSuchAlgorithmException {
		// Runs the private constructor first, so l and random exist before the hash is chosen.
		this();
		
		if(hashAlgorithm.equalsIgnoreCase("HAS160")) {
			has160 = new Has160();
			
			hashAlgorithmType = HashAlgorithm.HAS160;
			digestValue = new byte[20];
		} else if( hashAlgorithm.equalsIgnoreCase("SHA1") ) {
			sha1 = MessageDigest.getInstance("SHA1");
			hashAlgorithmType = HashAlgorithm.SHA1;
			digestValue = new byte[sha1.getDigestLength()];
		} else if( hashAlgorithm.equalsIgnoreCase("SHA256") ) {
			// Throws NoSuchAlgorithmException if no installed provider accepts the alias "SHA256".
			sha256 = MessageDigest.getInstance("SHA256");
			hashAlgorithmType = HashAlgorithm.SHA256;
			digestValue = new byte[sha256.getDigestLength()];
		} else {
			throw new NoSuchAlgorithmException("Algoritm [" + hashAlgorithm + "] is not supported.");
		}
	}
	private KCDSA() {	
		// 65 bytes with the first byte set to 0x01 give 1 followed by 64 zero bytes. That is
		// 2^(64*8) = 2^512.
		byte[] lBytes = new byte[65];
		lBytes[0] = 0x01;
		l = new BigInteger(lBytes);
		random = new SecureRandom();
	}
	
	/**
	 * KCDSA 서명 생성을 위해서 PrivateKey를 이용해서 초기화 작업을 한다.
	 * 
	 * @exception InvalidKeyException
	 */
	public void initSign(KCDSAPrivateKey privateKey) throws InvalidKeyException {
		KCDSAParameters params = privateKey.getParams();
		setParams(params.getP(), params.getQ(), params.getG(), privateKey.getX(), KCDSA_SIGN);
		init(KCDSA_SIGN);
	}
	
	/**
	 * KCDSA 서명 검증을 위해서 PublicKey를 이용해서 초기화 작업을 한다.
	 * 
	 * @exception InvalidKeyException
	 */
	public void initVerify(KCDSAPublicKey publicKey) throws InvalidKeyException {
		KCDSAParameters params = publicKey.getParams();
		setParams(params.getP(), params.getQ(), params.getG(), publicKey.getY(), KCDSA_VERIFY);
		init(KCDSA_VERIFY);
	}
	
	private void setParams(BigInteger p, BigInteger q, BigInteger g, BigInteger key, int mode) throws InvalidKeyException {
		if(p == null || q == null || g == null)
			throw new InvalidKeyException("no kcdsa parameters for initialization.");
		
		this.p = p;
		this.q = q;
		this.g = g;
		
		//verification시에는 x가 없다
		bBitsLen = q.bitLength();
		// One byte more than q's whole bytes. Example: a 160-bit q gives 21 bytes.
		bBytesLen = bBitsLen / 8 + 1;
		
		//1. XKEY를 초기화한다.
		byte[] xKeyBytes = new byte[bBytesLen];
		random.nextBytes(xKeyBytes);
		// Clearing the top byte keeps the value non-negative and below 2^(8*(bBytesLen-1)). For a
		// 160-bit q that bound is 2^160.
		xKeyBytes[0] = 0x00;

		XKEY = new BigInteger(xKeyBytes);
		
		//2. KKEY를 초기화한다.
		byte[] kKeyBytes = new byte[bBytesLen];
		random.nextBytes(kKeyBytes);
		// Same top-byte rule as XKEY.
		kKeyBytes[0] = 0x00;
		KKEY = new BigInteger(kKeyBytes);
		
		//3. KSEED를 초기화한다.
		byte[] randomInput = new byte[bBytesLen];
		random.nextBytes(randomInput);
		
		KSEED = prng(randomInput, bBitsLen);
		
		//4. power of B값을 설정
		byte[] powBBytes = new byte[bBytesLen];
		// Together with the shift, powB always equals 2^bBitsLen. Example: 161 bits gives 21
		// bytes, so 2^160, then shifting by 161 % 8 = 1 gives 2^161.
		powBBytes[0] = 0x01;
		powB = new BigInteger(powBBytes);
		int shiftValue = bBitsLen % 8;
		
		powB = powB.shiftLeft(shiftValue);
		
		// In sign mode the public key is derived as y = g^(x^-1 mod q) mod p. modInverse throws
		// ArithmeticException when x has no inverse mod q, for example x = 0.
		if(mode == KCDSA_SIGN && key != null) {
			//Private Key
			this.x = key;
			
		    //y = g^(1/x) mod p
			BigInteger xInv = key.modInverse(q);
			this.y = g.modPow(xInv, p);
		} else if(mode == KCDSA_VERIFY && key != null) {
			//Public Key
			this.y = key;
		}
	}
	
	private int genKeyPair() {
		if(p == null || q == null || g == null)
			return 0;
		
		//1. XSEED를 설정한다.
		byte[] randomInput = new byte[bBytesLen];
		random.nextBytes(randomInput);
		
		BigInteger XSEED = prng(randomInput, bBitsLen);
		
		//2. XVAL 설정한다.
		BigInteger XVAL = XKEY.add(XSEED).mod(powB);
		
		//3. x값을 생성한다.
		x = prng(XVAL.toByteArray(), bBitsLen).mod(q);
		
		//4. XKEY값을 갱신한다. 다음번 키 생성시 재사용된다.
		XKEY = XKEY.add(prng(x.add(XSEED.mod(powB)).toByteArray(), bBitsLen).mod(powB));
		
		//5. g^(1/x) mod p를 구한다.
		BigInteger xInv = x.modInverse(q);
		y = g.modPow(xInv, p);
		
		return 1;
	}
	
	private BigInteger getPrivateKey() {
		return x;
	}
	
	private BigInteger getPublicKey() {
		return y;
	}
	
	private void genZ() {
		// Keeps the low 512 bits of y, because l is 2^512.
		z = this.y.mod(l);
	}
	
	/*
	 * prng 함수. 선택된 해시 알고리즘(has160, sha1, sha256)을 사용한다.
	 */
	protected BigInteger prng( byte[] seed, int n) {
		// Blocks are counted in 160-bit units for every hash choice. Example: n = 160 gives k = 1
		// and r = 0.
		int k = n / 160;
		int r = n % 160;
		
		// One extra byte holds the block counter, so the counter wraps above 255 blocks.
		byte[] inputText = new byte[seed.length + 1];
		System.arraycopy(seed, 0, inputText, 0, seed.length);
		
		byte[] outputText = null;
		
		if(hashAlgorithmType == HashAlgorithm.HAS160 || hashAlgorithmType == HashAlgorithm.SHA1) {
			outputText = new byte[20];
		} else if(hashAlgorithmType == HashAlgorithm.SHA256) {
			outputText = new byte[32];
		}

		BigInteger result = BigInteger.ZERO;
		for(int i = 0; i < k; i++) {
			inputText[seed.length] = (byte)i;
			
			if(hashAlgorithmType == HashAlgorithm.HAS160) {
				has160.reset();
				has160.update(inputText, 0, inputText.length);
				outputText = has160.digest();
			} else if(hashAlgorithmType == HashAlgorithm.SHA1) {
				sha1.reset();
				sha1.update(inputText, 0, inputText.length);
				outputText = sha1.digest();
			} else if(hashAlgorithmType == HashAlgorithm.SHA256) {
				sha256.reset();
				sha256.update(inputText, 0, inputText.length);
				outputText = sha256.digest();
			}

			BigInteger V = new BigInteger(1, outputText);
			byte[] powBBytes = null;
			
			if(hashAlgorithmType == HashAlgorithm.HAS160 || hashAlgorithmType == HashAlgorithm.SHA1) {
				// A 0x01 byte followed by 20*i zero bytes is 2^(160*i). Each 20-byte digest is
				// shifted into its own 160-bit slot.
				powBBytes = new byte[20 * i + 1];
			} else if(hashAlgorithmType == HashAlgorithm.SHA256) {
				// The SHA256 slots are 2^(256*i) wide.
				powBBytes = new byte[32 * i + 1];
			}
			
			powBBytes[0] = 0x01;
			
			V = V.multiply(new BigInteger(1, powBBytes));
			result = result.add(V);
		}
		
		inputText[seed.length] = (byte)k;
		
		if(hashAlgorithmType == HashAlgorithm.HAS160) {
			has160.reset();
			has160.update(inputText, 0, inputText.length);
			outputText = has160.digest();
		} else if(hashAlgorithmType == HashAlgorithm.SHA1) {
			sha1.reset();
			sha1.update(inputText, 0, inputText.length);
			outputText = sha1.digest();
		} else if(hashAlgorithmType == HashAlgorithm.SHA256) {
			sha256.reset();
			sha256.update(inputText, 0, inputText.length);
			outputText = sha256.digest();
		}

		// The modulus is 2^(8*(r/8)), so only whole bytes of r count. When r is 0 the modulus is 1
		// and the final block adds nothing. Example: n = 160 returns H(seed || 0x00).
		byte[] powBBytes = new byte[r / 8 + 1];
		
		powBBytes[0] = 0x01;
		BigInteger V = new BigInteger(1, outputText).mod(new BigInteger(1,powBBytes));
		
		result = result.add(V);
		
		return result;
	}
	
	/**
	 * Must run before any message update. It resets the digest and absorbs z first, so data
	 * already in the hash is discarded.
	 */
	private void init(int mode) throws InvalidKeyException {
		if(mode == KCDSA_SIGN && x == null)
			throw new InvalidKeyException("no private key for signing.");
		else if(mode == KCDSA_VERIFY && y == null) 
			throw new InvalidKeyException("no public key for verifying.");
		

		genZ();
		
		if(hashAlgorithmType == HashAlgorithm.HAS160) {
			has160.reset();
		} else if(hashAlgorithmType == HashAlgorithm.SHA1) {
			sha1.reset();
		} else if(hashAlgorithmType == HashAlgorithm.SHA256) {
			sha256.reset();
		}
		
		// z is padded to exactly 64 bytes, so every hash input starts with a fixed-length prefix.
		byte[] zBytes = toByteArray(z, 512);
		
		if(hashAlgorithmType == HashAlgorithm.HAS160) {
			has160.update(zBytes, 0, zBytes.length);
		} else if(hashAlgorithmType == HashAlgorithm.SHA1) {
			sha1.update(zBytes, 0, zBytes.length);
		} else if(hashAlgorithmType == HashAlgorithm.SHA256) {
			sha256.update(zBytes, 0, zBytes.length);
		}
	}

	private int msg(byte[] data, int dataLen) {
		if(hashAlgorithmType == HashAlgorithm.HAS160) {
			has160.update(data, 0, dataLen);
		} else if(hashAlgorithmType == HashAlgorithm.SHA1) {
			sha1.update(data, 0, dataLen);
		} else if(hashAlgorithmType == HashAlgorithm.SHA256) {
			sha256.update(data, 0, dataLen);
		}
		
		return 0;
	}
	
	/**
	버퍼의 한 바이트를 데이터로 추가하거나 update한다.

	@param b 추가되거나 update될 버퍼를 지정한다.
	@see java.security.MessageDigest#update(byte)
	*/
	public void update(byte b) {
		if(hashAlgorithmType == HashAlgorithm.HAS160) {
			has160.update(b);
		} else if(hashAlgorithmType == HashAlgorithm.SHA1) {
			sha1.update(b);
		} else if(hashAlgorithmType == HashAlgorithm.SHA256) {
			sha256.update(b);
		}
	}

	/**
	버퍼의 데이터를 추가하거나 update한다.

	@param data 추가되거나 update될 데이터를 지정한다.
	@see java.security.MessageDigest#update(byte[])
	*/
	public void update(byte[] data) {
		if(hashAlgorithmType == HashAlgorithm.HAS160) {
			has160.update(data, 0, data.length);
		} else if(hashAlgorithmType == HashAlgorithm.SHA1) {
			sha1.update(data, 0, data.length);
		} else if(hashAlgorithmType == HashAlgorithm.SHA256) {
			sha256.update(data, 0, data.length);
		}
	}

	/**
	버퍼의 일부분의 데이터를 추가하거나 update한다.

	@param data     추가되거나 update될 데이터를 지정한다.
	@param off offset
	@param len  데이터의 길이를 지정한다.
	@see MessageDigest#update(byte[] , int , int )
	*/
	public void update( byte[] data, int off, int len) {
		if(hashAlgorithmType == HashAlgorithm.HAS160) {
			has160.update(data, off, len);
		} else if(hashAlgorithmType == HashAlgorithm.SHA1) {
			sha1.update(data, off, len);
		} else if(hashAlgorithmType == HashAlgorithm.SHA256) {
			sha256.update(data, off, len);
		}
	}

	/**
	update 메소드를 이용하여 추가 또는 update된 데이터에 kcdsa signature를 수행하고 그 결과를 반환한다.

	@return kcdsa signature 값이 반환된다.
	@exception SignatureException
	*/
	abstract public byte[] sign() throws SignatureException;

	private BigInteger[] signTest() throws InvalidKeyException {
		if(p == null || q == null || g == null || x == null)
			throw new InvalidKeyException("there is no kcdsa private key parameter information for signing.");
		
		//1.V = h(m)
		if(hashAlgorithmType == HashAlgorithm.HAS160) {
			digestValue = has160.digest();
		} else if(hashAlgorithmType == HashAlgorithm.SHA1) {
			digestValue = sha1.digest();
		} else if(hashAlgorithmType == HashAlgorithm.SHA256) {
			digestValue = sha256.digest();
		}
	
		BigInteger h = new BigInteger(digestValue);
				
		//2. k 값 설정
		BigInteger k = new BigInteger(KCDSA_RANDOM_K);
		
		//3. W 값 설정
		BigInteger w = g.modPow(k, p);
		
		byte[] wBytes = w.toByteArray();
		
		if(wBytes[0] == 0)
			wBytes = Arrays.copyOfRange(wBytes, 1, wBytes.length);
		
		if(hashAlgorithmType == HashAlgorithm.HAS160) {
			has160.reset();
			has160.update(wBytes, 0, wBytes.length);
			digestValue = has160.digest();
		} else if(hashAlgorithmType == HashAlgorithm.SHA1) {
			sha1.reset();
			sha1.update(wBytes, 0, wBytes.length);
			digestValue = sha1.digest();
		} else if(hashAlgorithmType == HashAlgorithm.SHA256) {
			sha256.reset();
			sha256.update(wBytes, 0, wBytes.length);
			digestValue = sha256.digest();
		}
				
		signature[0] = new BigInteger(digestValue);
		
		BigInteger e = signature[0].xor(h).mod(q);
				
		signature[1] = x.multiply(k.subtract(e)).mod(q);
				
		return signature;
	}
	
	/**
	 * BigInteger 값을 정해진 바이트 크기에 맞춰서 앞에 부족한 값들을 0x00값으로 채워서 반환한다.  
	 * @param bn		원본 BigInteger 값
	 * @param bitLength 맞추고자 하는 대상 비트 길이
	 * @return 지정된 길이로 맞춘 바이트 배열
	 */
	protected byte[] toByteArray(BigInteger bn, int bitLength) {
		// Left-pads to (bitLength+7)/8 bytes and drops the sign byte that BigInteger adds.
		// Example: a 512-bit value with its top bit set yields 65 bytes, which become 64. The
		// value must be non-negative and fit in bitLength bits; a longer array makes the fill
		// length negative and the call throws.
		int byteLength = (bitLength + 7) / 8;
		byte[] bin = bn.toByteArray();
		
		if (bin.length == byteLength)
			return bin;
		
		int pos = 0;
		int len = bin.length;
		
		if(bin[0] == 0) {
			pos = 1;
			len = bin.length - 1;
		}
		
		byte[] tmp = new byte[byteLength];
		Arrays.fill(tmp, 0, byteLength-len, (byte)0x00);
		System.arraycopy(bin, pos, tmp, byteLength-len, len);
		
		return tmp;
	}
	
	 /**
	 update 메소드를 이용하여 추가 또는 update된 데이터에 kcdsa signature verification을 수행하고 그 결과를 반환한다.

	@param signature kcdsa signature 값을 전달한다.
	@return true 또는 false가 반환된다.
	@exception SignatureException
	*/
	abstract public boolean verify(byte[] signature) throws SignatureException;
}
