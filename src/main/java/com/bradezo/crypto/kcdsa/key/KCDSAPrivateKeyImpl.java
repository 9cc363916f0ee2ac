package com.bradezo.crypto.kcdsa.key;

import com.bradezo.crypto.asn1.kisa.KISAObjectIdentifiers;
import com.bradezo.crypto.kcdsa.KCDSAParameter;
import com.bradezo.crypto.kcdsa.KCDSAParameterImpl;
import com.bradezo.crypto.kcdsa.KCDSAParameters;
import com.bradezo.crypto.kcdsa.KCDSAPrivateKeyParameters;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Built from KCDSAPrivateKeyParameters. It encodes as a PKCS#8 PrivateKeyInfo, with p, q and g as
 * the algorithm parameters.
 */
public class KCDSAPrivateKeyImpl implements KCDSAPrivateKey {
	private static final long serialVersionUID = 8946153079648152296L;

	
	BigInteger x;
	KCDSAParameters kcdsaSpec;

	/**
	 * Holds the name "KCDSA" or "KCDSA1". getEncoded maps it back to the matching OID.
	 */
	private String algorithm;

	/**
	 * @param params KCDSAPrivateKey를 생성하기 위한 파라미터(X값, KCDSA parameter값)가 입력된다(OID는 KCDSA로 대입된다.).
	 */
	public KCDSAPrivateKeyImpl(KCDSAPrivateKeyParameters params) {
		this.kcdsaSpec = params.getParameters();
		this.x = params.getX();
		this.algorithm = "KCDSA";
	}

	
	/**
	 * @param params KCDSAPrivateKey를 생성하기 위한 파라미터(X값, KCDSA parameter값)가 입력된다.
	 * @param algorithmOID KCDSAPrivateKey를 생성하기 위한 알고리즘 OID가 입력된다(KCDSA 또는 KCDSA1).
	 */
	public KCDSAPrivateKeyImpl(KCDSAPrivateKeyParameters params, String algorithmOID) {
		this.kcdsaSpec = params.getParameters();
		this.x = params.getX();
		
		// The OID is matched case-insensitively against the dotted id_kcdsa1 string first, then
		// against id_kcdsa.
		if(algorithmOID.equalsIgnoreCase(KISAObjectIdentifiers.id_kcdsa1.getId())) {
			this.algorithm = "KCDSA1";
		}
		else if(algorithmOID.equalsIgnoreCase(KISAObjectIdentifiers.id_kcdsa.getId())) {
			this.algorithm = "KCDSA";
		}
	}

	
	/**
	 * @return 생성되어진 KCDSAPrivateKey의 알고리즘 정보를(KCDSA 또는 KCDSA1)을 문자열형태로 반환한다.
	 */
	public String getAlgorithm() {
		return this.algorithm;
	}

	
	/**
	 * @return KCDSAPrivateKey를 인코딩할 때 사용하는 포맷을 반환한다(PKCS#8).
	 */
	public String getFormat() {
		return "PKCS#8";
	}

	
	/**
	 * @return KCDSAPrivateKey를 인코딩한 값을 반환한다.
	 */
	public byte[] getEncoded() {
		byte[] result = null;
		ASN1ObjectIdentifier idKCDSA = null;
	
		if(this.algorithm.equalsIgnoreCase("KCDSA")) {
			idKCDSA = KISAObjectIdentifiers.id_kcdsa;
		}
		else if(this.algorithm.equalsIgnoreCase("KCDSA1")) {
			idKCDSA = KISAObjectIdentifiers.id_kcdsa1;
		}
		
		// The parameters are rebuilt from p, q and g and cast to ASN1Encodable, so kcdsaSpec must
		// be non-null here.
		KCDSAParameter kcdsaParameter = new KCDSAParameterImpl(
				this.kcdsaSpec.getP(), this.kcdsaSpec.getQ(), this.kcdsaSpec.getG());

		PrivateKeyInfo info = null;
		// Key.getEncoded declares no checked exceptions, so an IOException is rethrown unchecked.
		try {
			// x is written as a DER INTEGER inside the privateKey octet string.
			info = new PrivateKeyInfo(new AlgorithmIdentifier(idKCDSA, (ASN1Encodable) kcdsaParameter), new ASN1Integer(this.getX()));
		} 
		catch (IOException e) {
			throw new IllegalStateException("error occured while creating PrivateKeyInfo object.-"+e.getMessage());
		}
		
		try {
			result = info.getEncoded("DER");
		}
		catch (IOException e) {
			throw new IllegalStateException("error occured while getting asn1 encoded value of PrivateKeyInfo.-"+e.getMessage());
		}
		
		return result;
	}

	
	/**
	 * @return 생성한 KCDSA privateKey에서 X값을 반환한다.
	 */
	public BigInteger getX() {
		return x;
	}
	
	
	/**
	 * @return 생성한 KCDSA privateKey에서 KCDSA parameter값을 반환한다.
	 */
	public KCDSAParameters getParams() {
		return kcdsaSpec;
	}
}
