/*
 * Holds a KCDSA public value y, its domain parameters and an algorithm label, and turns them into
 * a DER-encoded X.509 SubjectPublicKeyInfo. The one-argument constructor always labels the key
 * "KCDSA". The two-argument constructor picks "KCDSA" or "KCDSA1" by matching an OID string.
 * getEncoded maps the label back to the matching KISA OID, so label and OID must stay in step.
 * When no parameters are held, the AlgorithmIdentifier is written with the OID alone.
 */
package com.bradezo.crypto.kcdsa.key;

import com.bradezo.crypto.asn1.kisa.KISAObjectIdentifiers;
import com.bradezo.crypto.kcdsa.KCDSAParameter;
import com.bradezo.crypto.kcdsa.KCDSAParameterImpl;
import com.bradezo.crypto.kcdsa.KCDSAParameters;
import com.bradezo.crypto.kcdsa.KCDSAPublicKeyParameters;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.math.BigInteger;

public class KCDSAPublicKeyImpl implements KCDSAPublicKey {
	private static final long serialVersionUID = -6708490301160779961L;

	
	/**
	 * Package-visible public value; getEncoded writes it as an ASN.1 INTEGER and toString prints
	 * it in hex.
	 */
	BigInteger y;
	/**
	 * getEncoded accepts null here and then leaves p, q and g out of the encoding.
	 */
	KCDSAParameters kcdsaSpec;
	
	/**
	 * Label returned by getAlgorithm and read back by getEncoded to choose the OID.
	 */
	private String algorithm;

	
	/**
	 * 
	 * @param params KCDSA publickey객체를 생성하기 위한 파라미터 값(y, KCDSAParameters)가 입력된다(OID는 KCDSA가 대입된다.).
	 */
	public KCDSAPublicKeyImpl(KCDSAPublicKeyParameters params) {
		this.kcdsaSpec = params.getParameters();
		this.y = params.getY();
		this.algorithm = "KCDSA";
	}

	
	/**
	 * 
	 * @param params KCDSA publickey객체를 생성하기 위한 파라미터 값(y, KCDSAParameters)가 입력된다.
	 * @param algorithmOID KCDSA publickey객체를 생성하기 위한 알고리즘 OID가 입력된다(KCDSA 또는 KCDSA1).
	 */
	public KCDSAPublicKeyImpl(KCDSAPublicKeyParameters params, String algorithmOID) {
		this.kcdsaSpec = params.getParameters();
		this.y = params.getY();
		
		// Compares against the dotted-string form from getId(), ignoring case; id_kcdsa1 is tested
		// first.
		if(algorithmOID.equalsIgnoreCase(KISAObjectIdentifiers.id_kcdsa1.getId())) {
			this.algorithm = "KCDSA1";
		}
		else if(algorithmOID.equalsIgnoreCase(KISAObjectIdentifiers.id_kcdsa.getId())) {
			this.algorithm = "KCDSA";
		}
	}

	
	/**
	 * @return 생성되어진 KCDSAPublicKey의 알고리즘 정보를(KCDSA 또는 KCDSA1)을 문자열형태로 반환한다.
	 */
	public String getAlgorithm() {
		return this.algorithm;
	}

	
	/**
	 * @return KCDSAPublicKey의 인코딩 포맷을 반환한다(X.509).
	 */
	public String getFormat() {
		return "X.509";
	}

	
	/**
	 * @return KCDSAPublicKey를 인코딩한 값을 반환한다.
	 */
	public byte[] getEncoded() {
		byte[] result = null;
		ASN1ObjectIdentifier idKCDSA = null;
		
		// Reverse of the constructor's mapping: label to ASN1ObjectIdentifier.
		if(this.algorithm.equalsIgnoreCase("KCDSA")) {
			idKCDSA = KISAObjectIdentifiers.id_kcdsa;
		}
		else if(this.algorithm.equalsIgnoreCase("KCDSA1")) {
			idKCDSA = KISAObjectIdentifiers.id_kcdsa1;
		}
		
		// Without parameters the AlgorithmIdentifier carries only the OID, so a decoder must get
		// p, q and g from elsewhere.
		if(kcdsaSpec == null) {
			try {
				result = (new SubjectPublicKeyInfo(new AlgorithmIdentifier(idKCDSA), new ASN1Integer(this.y)).getEncoded("DER"));
			}
			catch (IOException e) {
				throw new IllegalStateException("error occured while creating SubjectPublicKeyInfo object.-"+e.getMessage());
			}
			
			return result;
		}
		else {
			// p, q and g are copied into a KCDSAParameterImpl, which is cast to ASN1Encodable so
			// it can be the AlgorithmIdentifier parameters.
			KCDSAParameter kcdsaParameter = new KCDSAParameterImpl(
					this.kcdsaSpec.getP(), this.kcdsaSpec.getQ(), this.kcdsaSpec.getG());

			try {
				// y goes into the subjectPublicKey bit string as an ASN1Integer; an IOException
				// from DER encoding is rethrown unchecked as IllegalStateException.
				result = (new SubjectPublicKeyInfo(new AlgorithmIdentifier(idKCDSA, (ASN1Encodable) kcdsaParameter), new ASN1Integer(this.y)).getEncoded("DER"));
			}
			catch (IOException e) {
				throw new IllegalStateException("error occured while getting asn1 encoded value of SubjectPublicKeyInfo.-"+e.getMessage());
			}
			
			return result;
		}
	}

	
	/**
	 * @return 생성한 KCDSA publicKey객체의 y값을 반환한다.
	 */
	public BigInteger getY() {
		return y;
	}
		
	
	/**
	 * KCDSA publickey객체의 KCDSA parameter값을 반환한다.
	 */
	public KCDSAParameters getParams() {
		return kcdsaSpec;
	}
	
	
	@Override
	public  String  toString()
	{
		StringBuffer  buf = new StringBuffer();
		String    nl = System.getProperty("line.separator");
	
		buf.append("KCDSA Public Key").append(nl);
		// Only y is printed, in base 16 (for example 255 becomes "ff"); the domain parameters and
		// label are not shown.
		buf.append("            y: ").append(this.getY().toString(16)).append(nl);
	
		return buf.toString();
	}
}
