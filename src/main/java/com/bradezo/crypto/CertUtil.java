/*
 * Static helpers that read X.509 certificates: they load them through the "Bradezo"
 * CertificateFactory, render issuer and subject DNs in several name styles, pick single RDN
 * values, decode extensions (extended key usage, policies, authority information access, key
 * identifiers, key usage), format serials and choose a digest algorithm. The static initializer
 * registers BradezoProvider before any method runs, and the loaders depend on that registration
 * because they ask for the provider by name. Most readers re-parse the TBS bytes or the extension
 * OCTET STRING with Bouncy Castle, and they return null when data is absent or fails to parse. The
 * reflection helpers read private fields, and fixSigAlg relies on them. getFileHash reads a whole
 * file into memory before digesting it.
 */
package com.bradezo.crypto;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import com.bradezo.crypto.asn1.x500.RFC4519StyleInUpperCase;
import com.bradezo.crypto.asn1.x500.WVStyleInLowerCase;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import com.bradezo.provider.asn1.x500.style.WVStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.bradezo.provider.jce.provider.BradezoProvider;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import com.bradezo.util.Hex;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import com.bradezo.util.X509CertUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CertUtil {
	/**
	 * Maps dotted public-key algorithm OIDs to JCA algorithm names, and getSubjectPublicKeyAlgId
	 * reads it. The map is public and mutable, so entries that callers add there change what that
	 * method returns.
	 */
	public static Map<String, String> PUB_KEY_ALGS = new HashMap<String, String>();
	/**
	 * KISA HSM ExtendedKeyUsage OID
	 */
	public static final String id_kisa_HSM = "1.2.410.200004.10.1.2";

	/**
	 * These are the only names that getX509NameObjectIdentifier recognises. The match is an exact,
	 * case-sensitive equals, so "cn" or "Cn" resolves to no identifier and the entry lookups
	 * return null.
	 */
	public static final String NAME_CN = "CN";
	public static final String NAME_OU = "OU";
	public static final String NAME_O = "O";
	public static final String NAME_C = "C";
	
	public static final String NAME_EMAIL = "Email";
	/**
	 * These are listed in KeyUsage bit order 0 to 8, the order in which getKeyUsageNames tests the
	 * boolean array.
	 */
	public static final String KEY_USAGE_DIGITAL_SIGNATURE = "digitalSignature";
	public static final String KEY_USAGE_NON_REPUDIATION = "nonRepudiation";
	public static final String KEY_USAGE_KEY_ENCIPHERMENT = "keyEncipherment";
	public static final String KEY_USAGE_DATA_ENCIPHERMENT = "dataEncipherment";
	public static final String KEY_USAGE_KEY_AGREEMENT = "keyAgreement";
	public static final String KEY_USAGE_KEY_CERT_SIGN = "keyCertSign";
	public static final String KEY_USAGE_CRL_SIGN = "cRLSign";
	public static final String KEY_USAGE_ENCIPHER_ONLY = "encipherOnly";
	public static final String KEY_USAGE_DECIPHER_ONLY = "decipherOnly";
	
	static {
		// The provider is registered here, before any loader runs. Security.addProvider returns -1
		// without adding anything when a provider with the same name is already installed, so
		// running this again does not add a second copy.
		Security.addProvider(new BradezoProvider());

		// Keys are dotted OID strings because getSubjectPublicKeyAlgId looks them up with
		// getAlgorithm().getId().
		PUB_KEY_ALGS.put(PKCSObjectIdentifiers.rsaEncryption.getId(), "RSA");
		PUB_KEY_ALGS.put(X9ObjectIdentifiers.id_dsa.getId(), "DSA");
		PUB_KEY_ALGS.put(X9ObjectIdentifiers.dhpublicnumber.getId(), "DH");
		PUB_KEY_ALGS.put(X9ObjectIdentifiers.id_ecPublicKey.getId(), "EC");
	}

	/**
	 * AlgorithmIdentifier의 Algorithm Id와 주어진 알고리즘ID를 비교한다.
	 * 
	 * @param algorithmIdf
	 * @param algorithmId
	 * @return
	 */
	public static boolean compareAlgorithmId(AlgorithmIdentifier algorithmIdf,
			String algorithmId) {
		// The two dotted OIDs are compared ignoring case. A null identifier, or one with no
		// algorithm, throws inside the try, prints a stack trace and yields false rather than
		// propagating.
		boolean result = false;
		try {
			result = algorithmIdf.getAlgorithm().getId().equalsIgnoreCase(
					algorithmId);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return result;
	}

	/**
	 * 인증서의 ExtendedKeyUsage OID를 획득한다.
	 * 
	 * @param cert
	 * @return
	 */
	public static String getCertExtKeyUsage(X509Certificate cert) {
		// Returns the first OID in the encoded sequence. It returns null both when the extension
		// is absent and when the TBS bytes cannot be encoded.
		String[] ret = getCertExtKeyUsages(cert);
		if (ret == null || ret.length == 0)
			return null;
		return ret[0];
	}

	/**
	 * 인증서의 ExtendedKeyUsage OID를 획득한다.
	 * @param cert
	 * @return
	 */
	public static String[] getCertExtKeyUsages(X509Certificate cert) {
		TBSCertificate tbsCert = null;
		try {
			// The TBS bytes are re-parsed with Bouncy Castle so the extension can be decoded as
			// ASN.1. An encoding failure returns null, which callers cannot tell apart from "no
			// extension".
			tbsCert = TBSCertificate.getInstance(cert.getTBSCertificate());
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
			return null;
		}

		if (tbsCert.getExtensions() == null)
			return null;
		Extension extension = tbsCert.getExtensions().getExtension(Extension.extendedKeyUsage);
		if (extension == null)
			return null;

		// The result keeps the order of the encoded KeyPurposeId sequence, so index 0 is the first
		// purpose written in the certificate.
		ExtendedKeyUsage eku = ExtendedKeyUsage.getInstance(extension.getParsedValue());
		KeyPurposeId[] usages = eku.getUsages();

		String[] ret = new String[usages.length];
		for (int i = 0; i < usages.length; i++) {
			ret[i] = usages[i].getId();
		}

		return ret;
	}
	/**
	 * Takes the first policy OID in encoded order. It returns null when the extension is missing,
	 * when the TBS fails to encode, or when the policy list is empty.
	 */
	public static String getCertificatePolicyOID(X509Certificate cert) {
		String[] oids = getCertificatePolicyOIDs(cert);
		if(oids == null || oids.length == 0)
			return null;
		return oids[0];
	}
	public static String[] getCertificatePolicyOIDs(X509Certificate cert) {
		TBSCertificate tbsCert = null;
		try {
			tbsCert = TBSCertificate.getInstance(cert.getTBSCertificate());
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
			return null;
		}

		if (tbsCert.getExtensions() == null)
			return null;
		Extension extension = tbsCert.getExtensions().getExtension(Extension.certificatePolicies);
		if (extension == null)
			return null;

		// The parsed value is cast to a sequence of PolicyInformation, and only each policy
		// identifier is kept, so qualifiers such as CPS URIs and user notices are ignored here.
		ASN1Sequence cp = (ASN1Sequence)extension.getParsedValue();
		String[] oids = null;
		if(cp != null) {
			oids = new String[cp.size()];
			for(int i=0; i < cp.size(); i++) {
				PolicyInformation pi = PolicyInformation.getInstance(cp.getObjectAt(i));
				oids[i] = pi.getPolicyIdentifier().getId();
			}
		}

		// A missing extension gives null, while a present extension always gives an array, which
		// can be empty.
		return oids==null?new String[0]:oids;
	}

	public static String getIssuerDN(X509Certificate cert) {
		// This is the JDK RFC 2253 rendering, which lists RDNs in the reverse of their encoded
		// order with comma separators.
		return cert.getIssuerX500Principal().getName("RFC2253");
	}

	public static String getIssuerDN(X509Certificate cert,
			boolean toLowerAttrType) {
		// The lower-case branch renders with RFC4519Style, the same style the three-argument
		// overload picks for toLowerAttrType=true and reverse=false.
		if (toLowerAttrType) {
			return getIssuerDnInAttrTypeLowerCase(cert);
		} else {
			return getIssuerDN(cert);
		}
	}

	/**
	 * Issuer DN. <br>
	 * 예: CN=KISA RootCA for Test2, OU=PKI,
	 * O=KISA,C=KR,2.5.4.5=111111-1111119
	 * 
	 * @param cert
	 * @param toLowerAttrType
	 * @param reverse
	 * @return
	 */
	public static String getIssuerDN(X509Certificate cert,
			boolean toLowerAttrType, boolean reverse) {
		// The DER issuer name is decoded again so that one of four X500NameStyle instances
		// controls how attribute types, case and ordering appear in the text. toLowerAttrType with
		// reverse selects RFC4519StyleInUpperCase, toLowerAttrType alone selects RFC4519Style,
		// reverse alone selects WVStyle, and neither selects WVStyleInLowerCase.
		byte[] bytes = cert.getIssuerX500Principal().getEncoded();
		X500NameStyle x500NameStyle = null;
		if (toLowerAttrType) {
			if (reverse) {
				x500NameStyle = RFC4519StyleInUpperCase.INSTANCE;
				
			} else {
				x500NameStyle = RFC4519Style.INSTANCE;
				
			}
		} else {
			
			if (reverse) {
				x500NameStyle = WVStyle.INSTANCE;
			} else {
				x500NameStyle = WVStyleInLowerCase.INSTANCE;
			}
		}
		
		// The style is bound into the X500Name, so the toString call below delegates formatting to
		// that style.
		X500Name x500Name = X500Name.getInstance(x500NameStyle, bytes);
		
		return x500Name.toString();
	}

	/**
	 * IssuerDN 엔트리 값을 획득한다. 
	 * 만약 해당 엔트리가 3개 이상일 경우에는 0번째 값(마지막 값)을 획득한다. 
	 * 예를 들어 OU에 엔트리가 3개(SubCA->RA->RootCA 순) 있다면 이 중 RootCA 에 해당 하는 엔트리 문자열을 획득한다.
	 * 
	 * @param cert X509Certificate 인증서
	 * @param name 이름. 예 : CN, OU
	 * 
	 * @return
	 */
	public static String getIssuerEntry(X509Certificate cert, String name) {
		// Index 0 counts from the end of the encoded name. For an issuer encoded with OU=A, OU=B,
		// OU=C, the helper reverses the matches to [C, B, A] and returns "C", while an index past
		// the last match returns null.
		return getIssuerEntry(cert, name, 0);
	}
	
	public static String getIssuerEntry(X509Certificate cert, String name, int index) {
		return getIssuerEntryInternal(cert, getX509NameObjectIdentifier(name), index);
	}
	
	/**
	 * Unlike the indexed lookup, this list keeps the encoded order without reversing it. From each
	 * RDN it takes only the value of the first type/value pair.
	 */
	public static List<String> getIssuerEntryList(X509Certificate cert, String name) {
		List<RDN> rdnList = getIssuerEntryInternal(cert, getX509NameObjectIdentifier(name));
		
		List<String> entryList = new ArrayList<String>(rdnList.size());
		for(int i=0; i < rdnList.size(); i++) {
			entryList.add(rdnList.get(i).getTypesAndValues()[0].getValue().toString());
		}
		
		return entryList;
	}

	public static String getSerialDecimal(X509Certificate cert) {
		// This is the serial as a base-10 string, such as "427" for serial 0x1AB.
		String certSerial = cert.getSerialNumber().toString(10);
		return certSerial;
	}

	public static String getSerialHex(X509Certificate cert) {
		// BigInteger gives lower-case hex without a leading zero, so an odd length is padded to
		// whole bytes. For example, 0x1AB becomes "1ab" and then "01ab".
		String certSerial = cert.getSerialNumber().toString(16);
		if (certSerial.length() % 2 == 1) {
			certSerial = "0" + certSerial;
		}
		return certSerial;
	}

	/**
	 * Subject DN.
	 * 
	 * @param cert
	 * @return
	 */
	public static String getSubjectDN(X509Certificate cert) {
		// This is the JDK RFC 2253 form of the subject, mirroring getIssuerDN(cert).
		return cert.getSubjectX500Principal().getName("RFC2253");
	}

	public static String getSubjectDN(X509Certificate cert,
			boolean toLowerAttrType) {
		if (toLowerAttrType) {
			// This branch renders with RFC4519Style, like getSubjectDN(cert, true, false).
			return getSubejctDnInAttrTypeLowerCase(cert);
		} else {
			return getSubjectDN(cert);
		}
	}

	/**
	 * Subject DN.
	 * 
	 * @param cert
	 * @param toLowerAttrType
	 * @param reverse
	 * @return
	 */
	public static String getSubjectDN(X509Certificate cert, boolean toLowerAttrType, boolean reverse) {
		// The style selection follows the same four-way table as the issuer overload. Any change
		// to one of the two should be made to both so that issuer and subject text stay
		// comparable.
		byte[] bytes = cert.getSubjectX500Principal().getEncoded();
		X500NameStyle x500NameStyle = null;
		if (toLowerAttrType) {
			if (reverse) {
				x500NameStyle = RFC4519StyleInUpperCase.INSTANCE;
				
			} else {
				x500NameStyle = RFC4519Style.INSTANCE;
			}
			
		} else {
			if (reverse) {
				x500NameStyle = WVStyle.INSTANCE;
				
			} else {
				x500NameStyle = WVStyleInLowerCase.INSTANCE;
			}
		}
		
		X500Name x500Name = X500Name.getInstance(x500NameStyle, bytes);
		return x500Name.toString();
	}

	/**
	 * SubjectDN 엔트리 값을 획득한다. 
	 * 만약 해당 엔트리가 3개 이상일 경우에는 0번째 값(마지막 값)을 획득한다. 
	 * 예를 들어 OU에 엔트리가 3개(SubCA->RA->RootCA 순) 있다면 이 중 RootCA에 해당 하는 엔트리 문자열을 획득한다.
	 * 
	 * @param cert X509Certificate 인증서
	 * @param name 이름. 예 : CN, OU
	 * 
	 * @return
	 */
	public static String getSubjectEntry(X509Certificate cert, String name) {
		// Index 0 selects the last matching RDN in encoded order, because getSubjectEntryInternal
		// reverses the matches before indexing.
		return getSubjectEntry(cert, name, 0);
	}
	
	public static String getSubjectEntry(X509Certificate cert, String name, int index) {
		return getSubjectEntryInternal(cert, getX509NameObjectIdentifier(name), index);
	}

	public static List<String> getSubjectEntryList(X509Certificate cert, String name) {
		// The list keeps the encoded order and takes the first type/value value of each matching
		// RDN.
		List<RDN> rdnList = getSubjectEntryInternal(cert, getX509NameObjectIdentifier(name));
		
		List<String> entryList = new ArrayList<String>(rdnList.size());
		for(int i=0; i < rdnList.size(); i++) {
			entryList.add(rdnList.get(i).getTypesAndValues()[0].getValue().toString());
		}
		
		return entryList;
	}

	/**
	 * Get TBSCertificateStructure from X509Certificate.
	 * 
	 * @param cert
	 * @return
	 * @throws Exception
	 */
	public static TBSCertificateStructure getTBSCertificateStructure(
			X509Certificate cert) throws Exception {
		// The encoding exception and parse errors propagate to the caller instead of producing
		// null.
		return TBSCertificateStructure.getInstance(cert.getTBSCertificate());
	}

	/**
	 * TBSCertificateStructure 에 속한 Extension 확장필드를 획득한다.
	 * 
	 * @param tbsCertificateStructure
	 * @param oid
	 *            해당필드의 OID 값
	 * @return
	 */
	@Deprecated
	public static X509Extension getX509Extension(TBSCertificateStructure tbsCertificateStructure, String oid) {
		// Returns null when the TBS has no extensions block or lacks the OID. An OID string that
		// is not valid dotted notation makes the ASN1ObjectIdentifier constructor throw
		// IllegalArgumentException.
		X509Extension ext = null;
		if (tbsCertificateStructure.getExtensions() != null)
			ext = tbsCertificateStructure.getExtensions().getExtension(new ASN1ObjectIdentifier(oid));
		
		return ext;
	}
	
	/**
	 * This is the current Bouncy Castle TBSCertificate counterpart of the overload above, with the
	 * same null and invalid-OID behaviour.
	 */
	public static Extension getX509Extension(TBSCertificate tbsCertificate, String oid) {
		Extension extension = null;
		if (tbsCertificate.getExtensions() != null)
			extension = tbsCertificate.getExtensions().getExtension(new ASN1ObjectIdentifier(oid));
		return extension;
	}
	
	public static Extensions getX509Extensions(X509Certificate cert) throws CertificateEncodingException {
		// The result is null when the certificate carries no extensions block.
		TBSCertificate tbsCertficate = TBSCertificate.getInstance(cert.getTBSCertificate());
		return tbsCertficate.getExtensions();
	}

	/**
	 * 주어진 인증서가 KISA HSM기반 인증서인지를 판단한다.
	 * 주어진 인증서의 확장키용도값을 획득해서 1.2.410.200004.10.1.2가 있는지 비교하여 판단한다. 
	 * @param cert
	 * @return
	 */
	public static boolean isKisaHSM(X509Certificate cert) {
		// Every extended key usage OID is scanned for id_kisa_HSM. A null result, caused by a
		// missing extension or an encoding failure, counts as not HSM.
		String[] extKeyUsages = getCertExtKeyUsages(cert);
		if (extKeyUsages == null)
			return false;
		for (int i = 0; i < extKeyUsages.length; i++) {
			if (id_kisa_HSM.equals(extKeyUsages[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * JcaPEMWriter buffers its output, so the text reaches the StringWriter only when close
	 * flushes it in the finally block. That is why sw.toString() is read after the finally block
	 * and not inside the try.
	 */
	public static String toPEM(X509Certificate cert) {
		StringWriter sw = new StringWriter();
		JcaPEMWriter jcaPEMWriter = new JcaPEMWriter(sw);
		try {
			jcaPEMWriter.writeObject(cert);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				jcaPEMWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sw.toString();
	}
	
	/**
	 * x509 인증서로부터 Digest 알고리즘 OID를 획득한다.
	 * 본 함수는 SigAlg Name으로부터 Digest Algorithm 값을 추출한다.
	 * 
	 * @param cert
	 * @return digest OID를 리턴한다. 만약 추출 실패시에는 SHA256을 리턴한다.
	 */
	public static final String decideDigestAlgorithm(X509Certificate cert) {
		// signAlgName Field를 사용해서 algorithm digest 알고리즘을 결정한다.
		String digestAlgOid = extractDigestAlgOidFromSignAlgName(cert.getSigAlgName());

		// A null or empty result from the signature-name lookup falls back to the SHA-256 digest
		// OID, so callers always receive an OID.
		if ((digestAlgOid == null || digestAlgOid.length() == 0)) {
			// Fallback to SHA-256
			digestAlgOid = CMSSignedDataGenerator.DIGEST_SHA256;
		}

		return digestAlgOid;
	}

	/**
	 * Sign Algorithm Name으로부터 Digest Algorithm OID을 추출한다.
	 * 예를 들어, 입력 파라미터 signAlgName으로 'SHA256withRSA'를 넣은 경우 결과로 SHA-256 OID에 해당하는 2.16.840.1.101.3.4.2.1를 리턴한다.
	 * 
	 * @param signAlgName
	 * @return Digest Algorithm OID. 알 수 없는 Sign Algorithm Name이면 null
	 */
	public static String extractDigestAlgOidFromSignAlgName(String signAlgName) {

		AlgorithmIdentifier signAlgId = null;
		try {
			// Only an IllegalArgumentException from the signature-name lookup is turned into null.
			// Failures in the digest lookup below propagate to the caller.
			signAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(signAlgName);
		} catch (IllegalArgumentException e) {
			return null;
		}

		DefaultDigestAlgorithmIdentifierFinder digestAlgFinder = new DefaultDigestAlgorithmIdentifierFinder();

		// The digest finder maps the signature AlgorithmIdentifier to its digest
		// AlgorithmIdentifier. For example, "SHA256withRSA" resolves to the SHA-256 OID.
		String digestAlgOid = digestAlgFinder.find(signAlgId).getAlgorithm().getId();

		return digestAlgOid;
	}

	/**
	 * 내부용 Bradezo Provider를 이용해 주어진 파일로부터 X509인증서를 생성한다.
	 * 
	 * @param certFilePath
	 *            인증서 파일 경로.
	 * @return
	 * @throws Exception
	 */
	public static final X509Certificate loadCertificate(String certFilePath)
			throws Exception {
		// The catch rethrows the original exception unchanged, and the finally block closes the
		// stream on both success and failure.
		X509Certificate cert = null;

		FileInputStream fis = null;
		CertificateFactory cf = null;
		try {
			fis = new FileInputStream(certFilePath);
			cf = CertificateFactory.getInstance("X.509", "Bradezo");
			cert = (X509Certificate) cf.generateCertificate(fis);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}

		return cert;
	}

	/**
	 * 문자열 형태의 인증서를 객체로 변환한다. 문자열 인증서의 경우 "-----BEGIN CERTIFICATE-----"로 시작해도 되고, 그렇지 않아도 된다.
	 * 
	 * @param stringCert
	 * @return
	 * @throws Exception
	 */
	public static final X509Certificate loadCertificateFromString(
			String stringCert) throws Exception {
		X509Certificate cert = null;

		CertificateFactory cf = null;

		String cert_begin = "-----BEGIN CERTIFICATE-----";
		String end_cert = "\n-----END CERTIFICATE-----";
		String targetCert = null;

		// Text without the header is wrapped, so "MIIB…" becomes the BEGIN line, a newline, the
		// body, a newline and the END line. The check is a plain startsWith, so leading whitespace
		// before an existing header causes a second header to be added.
		if (!stringCert.startsWith(cert_begin)) {
			targetCert = cert_begin + "\n" + stringCert + end_cert;
		} else {
			targetCert = stringCert;
		}
		// Base64 and PEM armour are ASCII, so the platform charset used by getBytes does not
		// change the bytes for such input.
		ByteArrayInputStream bis = new ByteArrayInputStream(targetCert.getBytes());
		try {
			cf = CertificateFactory.getInstance("X.509", "Bradezo");
			cert = (X509Certificate) cf.generateCertificate(bis);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				bis.close();
			} catch (IOException e) {
			}
		}

		return cert;
	}

	/**
	 * Parses raw bytes with the Bradezo factory and propagates any factory failure to the caller.
	 * The stream is closed in every case.
	 */
	public static final X509Certificate loadCert(byte[] cert) throws CertificateException, NoSuchProviderException {
		ByteArrayInputStream bis = new ByteArrayInputStream(cert);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "Bradezo");
			return (X509Certificate) cf.generateCertificate(bis);
		} finally {
			try {
				bis.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the private field "c" of the certificate object and that object's "sigAlgId" field. It
	 * acts only when sigAlgId has the same OID as the TBS signature algorithm and has no
	 * parameters, and in that case it writes the TBS AlgorithmIdentifier into the outer structure.
	 * When a field is absent or any step throws, it returns without a change.
	 */
	public static void fixSigAlg(X509Certificate cert) {
		try {
			AlgorithmIdentifier tbsCertSigAlg = (AlgorithmIdentifier) CertUtil.getTBSCertSigAlg(cert);
			if (tbsCertSigAlg == null)
				return;

			Object certStructure = CertUtil.getFieldObject(cert, "c");
			if (certStructure == null)
				return;

			AlgorithmIdentifier sigAlgId = (AlgorithmIdentifier) getFieldObject(certStructure, "sigAlgId");
			if (sigAlgId == null)
				return;

			if (sigAlgId.getAlgorithm().equals(tbsCertSigAlg.getAlgorithm()) && sigAlgId.getParameters() == null) {
				Field sigAlgIdField = getField(certStructure, "sigAlgId");
				sigAlgIdField.set(certStructure, tbsCertSigAlg);
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Walks the chain of private fields c, tbsCert and signature, and returns the raw field value.
	 * It returns null as soon as any link is missing, so the caller must cast and check the
	 * result.
	 */
	public static Object getTBSCertSigAlg(X509Certificate cert) {
		try {
			Object certStructure = CertUtil.getFieldObject(cert, "c");

			if (certStructure == null) {
				return null;
			}

			Object tbsCert = CertUtil.getFieldObject(certStructure, "tbsCert");
			if (tbsCert == null)
				return null;

			Object signature = CertUtil.getFieldObject(tbsCert, "signature");
			if (signature != null) {
				return signature;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The search starts at the runtime class and climbs through its superclasses. A miss in a
	 * class that has a superclass moves on to the next one, and a miss in java.lang.Object
	 * rethrows. That rethrow is caught below, where the declared field names of the runtime class
	 * only are printed and null is returned.
	 */
	public static Field getField(Object object, String fieldName) {
		Field field = null;
		try {
			for (Class<?> clazz = object.getClass(); field == null; clazz = clazz.getSuperclass()) {
				try {
					field = clazz.getDeclaredField(fieldName);
				} catch (NoSuchFieldException e) {
					if (clazz.getSuperclass() == null)
						throw e;
				}
			}
			// setAccessible makes private fields readable and writable through the returned Field.
			// fixSigAlg relies on this when it calls set.
			field.setAccessible(true);

			return field;
		} catch (SecurityException e) {
			System.out.print(object.getClass().getName() + ": ");
			for (Field declaredField : object.getClass().getDeclaredFields()) {
				System.out.print(declaredField.getName() + ", ");
			}
			System.out.println();
		} catch (NoSuchFieldException e) {
			System.out.print(object.getClass().getName() + ": ");
			for (Field declaredField : object.getClass().getDeclaredFields()) {
				System.out.print(declaredField.getName() + ", ");
			}
			System.out.println();
		}
		return null;
	}

	/**
	 * Returns null for a missing field, for an access failure, and also when the field itself
	 * holds null, and callers cannot tell these cases apart.
	 */
	public static Object getFieldObject(Object object, String fieldName) {
		Field field = getField(object, fieldName);
		if (field == null)
			return null;

		try {
			return field.get(object);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 주어진 시간이 유효기간 이내인지 여부를 판단한다.
	 * 
	 * @param cert
	 * @param date
	 * @return
	 */
	public static boolean isValidOn(X509Certificate cert, Date date) {
		// Both bounds are inclusive because before and after are strict comparisons. A date
		// exactly equal to notBefore or notAfter counts as valid.
		Date notBeforeTime = cert.getNotBefore();
		Date notAfterTime = cert.getNotAfter();

		if (date.before(notBeforeTime)) {
			return false;
		} else if (date.after(notAfterTime)) {
			return false;
		}

		return true;
	}

	/**
	 * This prefix is used by getOcspUrl(cert, prefix) when the caller passes a null or empty
	 * prefix.
	 */
	private static final String OCSP_URL_DISPLAY_PREFIX_DEFAULT = "OCSP:URL=";

	/**
	 * AuthorityInfomation Extension에 기록된 OCSP URL을 추출하여 준다.
	 * 
	 * @param cert
	 * @return
	 */
	public static final String getOcspUrl(X509Certificate cert) {
		String url = null;

		// getExtensionValue returns the extension wrapped in a DER OCTET STRING, and
		// fromExtensionValue below unwraps it before AIA parsing. A missing extension returns
		// null.
		byte[] bytes = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (bytes == null)
			return null;

		AuthorityInformationAccess aia = null;
		try {
			aia = AuthorityInformationAccess.getInstance(X509ExtensionUtil.fromExtensionValue(bytes));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A parse failure leaves aia null, so the method returns null. Among the OCSP access
		// descriptions, the first one whose location is a URI wins, and OCSP entries with other
		// name types are skipped.
		if (aia != null) {
			AccessDescription ads[] = aia.getAccessDescriptions();

			for (int i = 0; i < ads.length; i++) {
				if (ads[i].getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
					GeneralName name = ads[i].getAccessLocation();

					if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
						url = ((DERIA5String) (name.getName())).getString();
						break;
					}
				}
			}
		}
		return url;
	}

	public static final String getOcspUrl(X509Certificate cert, String prefix) {
		// The URL comes from string concatenation, so a certificate without an OCSP URL yields the
		// prefix followed by "null". With no prefix, that is "OCSP:URL=null".
		if (prefix == null || prefix.getBytes().length == 0) {
			return OCSP_URL_DISPLAY_PREFIX_DEFAULT + getOcspUrl(cert);
		} else {
			return prefix + getOcspUrl(cert);
		}
	}

	/**
	 * Returns only the keyIdentifier octets. The result is null when the extension is absent, when
	 * parsing fails, or when the extension holds just an issuer and serial with no key identifier.
	 */
	public static final byte[] getAuthorityKeyIdentifier(X509Certificate cert) {
		byte[] extValue = cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
		
		byte[] result = null;
		
		AuthorityKeyIdentifier authorityKeyIdentifier = null;
		
		if(extValue != null) {
			try {
				authorityKeyIdentifier = AuthorityKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extValue));
				result = authorityKeyIdentifier.getKeyIdentifier();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	public static final void checkValidity(X509Certificate cert) throws CertificateExpiredException, CertificateNotYetValidException {
		// The check uses the current system time and throws instead of returning a boolean. Use
		// isValidOn for a boolean test against a given date.
		cert.checkValidity();
	}

	public static final void checkValidity(X509Certificate cert, Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	public static final int getVersion(X509Certificate cert) {
		return cert.getVersion();
	}

	public static final Date getNotAfter(X509Certificate cert) {
		return cert.getNotAfter();
	}

	public static final Date getNotBefore(X509Certificate cert) {
		return cert.getNotBefore();
	}

	public static final byte[] getTBSCertificate(X509Certificate cert) throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	public static final byte[] getSignature(X509Certificate cert) {
		return cert.getSignature();
	}

	public static final String getSigAlgName(X509Certificate cert) {
		return cert.getSigAlgName();
	}

	/**
	 * 인증서 키로 서명하거나 검증할 때의 서명 알고리즘 이름: 인증서 서명 알고리즘의 해시에 인증서 자신의 키 알고리즘 (발급자의 키 알고리즘이 아님).
	 * 예를 들어, SHA256withECDSA 로 서명된 RSA 키 인증서이면 SHA256withRSA.
	 */
	public static final String getSigAlgNameForOwnKey(X509Certificate cert) {
		String keyAlgName = cert.getPublicKey().getAlgorithm();
		// The regex replaces everything from the first "with", in any case, to the end of the
		// name. For example, "SHA256withECDSA" on an RSA key gives "SHA256withRSA", and the key
		// name "EC" is mapped to "ECDSA". A name that contains no "with" is returned unchanged.
		return cert.getSigAlgName().replaceFirst("(?i)with.*", "with" + ("EC".equals(keyAlgName) ? "ECDSA" : keyAlgName));
	}

	public static final String getSigAlgOID(X509Certificate cert) {
		return cert.getSigAlgOID();
	}

	public static final byte[] getSigAlgParams(X509Certificate cert) {
		return cert.getSigAlgParams();
	}

	public static final boolean[] getIssuerUniqueID(X509Certificate cert) {
		return cert.getIssuerUniqueID();
	}

	public static final boolean[] getSubjectUniqueID(X509Certificate cert) {
		return cert.getSubjectUniqueID();
	}

	/**
	 * The JDK returns null when the certificate has no KeyUsage extension, and getKeyUsageNames
	 * depends on that null.
	 */
	public static final boolean[] getKeyUsage(X509Certificate cert) {
		return cert.getKeyUsage();
	}

	/**
	 * The JDK returns -1 for a non-CA certificate, the path length for a CA, and Integer.MAX_VALUE
	 * when the path length is unlimited.
	 */
	public static final int getBasicConstraints(X509Certificate cert) {
		return cert.getBasicConstraints();
	}

	public static final Collection<List<?>> getIssuerAlternativeNames(X509Certificate cert) throws CertificateParsingException {
		return cert.getIssuerAlternativeNames();
	}

	public static final Collection<List<?>> getSubjectAlternativeNames(X509Certificate cert) throws CertificateParsingException {
		return cert.getSubjectAlternativeNames();
	}

	public static final PublicKey getPublicKey(X509Certificate cert) {
		return cert.getPublicKey();
	}

	public static final String getType(X509Certificate cert) {
		return cert.getType();
	}

	public static final void verify(X509Certificate cert, PublicKey key) throws Exception {
		cert.verify(key);
	}
	
	public static final void verify(X509Certificate cert, PublicKey key, String sigProvider) throws Exception{
		cert.verify(key, sigProvider);
	}
	
	public static final Set<String> getCriticalExtensionOIDs(X509Certificate cert) {
		return cert.getCriticalExtensionOIDs();
	}
	
	public static final byte[] getExtensionValue(X509Certificate cert, String oid) {
		return cert.getExtensionValue(oid);
	}
	
	public static final Set<String> getNonCriticalExtensionOIDs(X509Certificate cert) {
		return cert.getNonCriticalExtensionOIDs();
	}
	
	public static final boolean hasUnsupportedCriticalExtension(X509Certificate cert) {
		return cert.hasUnsupportedCriticalExtension();
	}
	
	public static final byte[] getEncoded(X509Certificate cert) throws CertificateEncodingException {
		return cert.getEncoded();
	}
	
	public static final String getEncodeByHex(X509Certificate cert) throws CertificateEncodingException {
		// This is the hex text of the full DER certificate as produced by getEncoded.
		return Hex.encode(getEncoded(cert));
	}
	

	// ////////////////////////////////////
	// Private Methods
	// ////////////////////////////////////

	
	private static String getIssuerDnInAttrTypeLowerCase(X509Certificate cert) {
		// Produces the same output as getIssuerDN(cert, true, false), because both use
		// RFC4519Style on the encoded issuer.
		byte[] bytes = cert.getIssuerX500Principal().getEncoded();
		
		X500Name x500Name = X500Name.getInstance(RFC4519Style.INSTANCE, bytes);
		
		return x500Name.toString();
	}

	private static String getIssuerEntryInternal(X509Certificate cert, Object id, int index) {
		if (id == null)
			return null;
		try {
			// The issuer is taken from the TBS encoding here, while the list overload and the
			// subject lookups convert the X500Principal. Encoding and IO failures print a stack
			// trace and return null.
			TBSCertificateStructure tbsCert = TBSCertificateStructure.getInstance(cert.getTBSCertificate());
			X500Name name = X500Name.getInstance(tbsCert.getIssuer().getEncoded());
			RDN[] rdns = name.getRDNs((ASN1ObjectIdentifier) id);
			// Arrays.asList gives a fixed-size view over rdns, and Collections.reverse swaps its
			// elements in place, which a view of this kind allows. After the reversal, index 0 is
			// the last matching RDN in encoded order.
			List<RDN> rdnList = java.util.Arrays.asList(rdns);
			Collections.reverse(rdnList);
			if (rdnList.size() > index) {
				// Only the first type/value pair of the chosen RDN is read and returned as its
				// string value.
				return rdnList.get(index).getTypesAndValues()[0].getValue().toString();
			}
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the matches in encoded order with no reversal, or null when the name had no
	 * identifier.
	 */
	private static List<RDN> getIssuerEntryInternal(X509Certificate cert, Object id) {
		if (id == null)
			return null;
		
		X500Name name = JcaX500NameUtil.getX500Name(cert.getIssuerX500Principal());
		RDN[] rdns = name.getRDNs((ASN1ObjectIdentifier) id);
		return java.util.Arrays.asList(rdns);
	}

	private static String getSubejctDnInAttrTypeLowerCase(X509Certificate cert) {
		byte[] bytes = cert.getSubjectX500Principal().getEncoded();
		
		// Uses the same RFC4519Style rendering as getSubjectDN(cert, true, false).
		X500Name x500Name = X500Name.getInstance(RFC4519Style.INSTANCE, bytes);
		return x500Name.toString();
	}

	private static String getSubjectEntryInternal(X509Certificate cert,
			Object id, int index) {
		if (id == null)
			return null;

		// The subject is built from the X500Principal, and no checked exception arises here,
		// unlike the TBS-based issuer variant.
		X500Name name = JcaX500NameUtil.getX500Name(cert.getSubjectX500Principal());

		RDN[] rdns = name.getRDNs((ASN1ObjectIdentifier) id);
		List<RDN> rdnList = java.util.Arrays.asList(rdns);
		// The reversal makes index 0 the last encoded match. For a subject encoded with CN=a,
		// CN=b, index 0 returns "b" and index 1 returns "a".
		Collections.reverse(rdnList);
		if (rdnList.size() > index) {
			return rdnList.get(index).getTypesAndValues()[0].getValue().toString();
		}
		return null;
	}

	private static List<RDN> getSubjectEntryInternal(X509Certificate cert, Object id) {
		if (id == null)
			return null;

		X500Name name = JcaX500NameUtil.getX500Name(cert.getSubjectX500Principal());

		RDN[] rdns = name.getRDNs((ASN1ObjectIdentifier) id);
		return java.util.Arrays.asList(rdns);
	}

	/**
	 * Returns one WVStyle attribute constant for each of the five NAME_* keys and null for
	 * anything else. Callers cast the result to ASN1ObjectIdentifier, so these constants must be
	 * of that type.
	 */
	private static Object getX509NameObjectIdentifier(String name) {
		if (NAME_CN.equals(name)) {
			return WVStyle.CN;
		} else if (NAME_OU.equals(name)) {
			return WVStyle.OU;
		} else if (NAME_O.equals(name)) {
			return WVStyle.O;
		} else if (NAME_C.equals(name)) {
			return WVStyle.C;
		}
		
		else if (NAME_EMAIL.equals(name)) {
			return WVStyle.EmailAddress;
		}
		
		else {
			return null;
		}
	}

	public static final String getSubjectPublicKeyAlgId(X509Certificate cert) throws Exception {
		// Reads the algorithm OID from SubjectPublicKeyInfo and maps known OIDs to names. For
		// example, 1.2.840.113549.1.1.1 gives "RSA", and an OID not in PUB_KEY_ALGS is returned as
		// its dotted string.
		TBSCertificateStructure tbsCert = getTBSCertificateStructure(cert);
		AlgorithmIdentifier idf = tbsCert.getSubjectPublicKeyInfo().getAlgorithm();
		
		String algName = PUB_KEY_ALGS.get(idf.getAlgorithm().getId());
		if(algName == null) {
			return idf.getAlgorithm().getId();
		}
		
		return algName;
	}

	/**
	 * Mirrors getAuthorityKeyIdentifier: it unwraps the OCTET STRING and returns the key
	 * identifier bytes. A missing extension or a parse failure gives null.
	 */
	public static final byte[] getSubejctKeyIdentifier(X509Certificate cert) {
		byte[] extValue = cert.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
		
		byte[] result = null;
		
		SubjectKeyIdentifier subjectKeyIdentifier = null;
		
		if(extValue != null) {
			try {
				subjectKeyIdentifier = SubjectKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extValue));
				result = subjectKeyIdentifier.getKeyIdentifier();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	public static final String getKeyUsageNames(X509Certificate cert) {
		
		// A null result, meaning there is no KeyUsage extension, returns null before any index is
		// read.
		boolean[] keyUsages = getKeyUsage(cert);
		if(keyUsages == null)
			return null;
		
		StringBuffer sb = new StringBuffer();
		
		// Indexes 0 to 8 are read directly, so the array must have at least nine entries. Each set
		// bit appends its name and a comma.
		if(keyUsages[0]) {
			sb.append(KEY_USAGE_DIGITAL_SIGNATURE).append(",");
		}
		
		if(keyUsages[1]) {
			sb.append(KEY_USAGE_NON_REPUDIATION).append(",");
		}
		if(keyUsages[2]) {
			sb.append(KEY_USAGE_KEY_ENCIPHERMENT).append(",");
		}
		if(keyUsages[3]) {
			sb.append(KEY_USAGE_DATA_ENCIPHERMENT).append(",");
		}
		if(keyUsages[4]) {
			sb.append(KEY_USAGE_KEY_AGREEMENT).append(",");
		}
		
		if(keyUsages[5]) {
			sb.append(KEY_USAGE_KEY_CERT_SIGN).append(",");
		}
		
		if(keyUsages[6]) {
			sb.append(KEY_USAGE_CRL_SIGN).append(",");
		}
		
		if(keyUsages[7]) {
			sb.append(KEY_USAGE_ENCIPHER_ONLY).append(",");
		}
		
		if(keyUsages[8]) {
			sb.append(KEY_USAGE_DECIPHER_ONLY).append(",");
		}
		
		// The trailing comma is cut off. For example, with bits 0 and 2 set,
		// "digitalSignature,keyEncipherment," becomes "digitalSignature,keyEncipherment".
		return sb.toString().substring(0, sb.toString().length() - 1);
	}

	public static String getUserNotice(X509Certificate cert) throws Exception{
		
		byte[] extValue = cert.getExtensionValue(X509Extension.certificatePolicies.getId());
		if(extValue == null)
			return null;
		 
		 // Parsing errors from the extension value propagate because the method declares throws
		 // Exception.
		 CertificatePolicies cp = CertificatePolicies.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extValue));
		
		int cpSize = cp.getPolicyInformation().length;
		
		String userNoticeText = null;
		
		// Policies and qualifiers are scanned in encoded order, and the first user notice with
		// non-empty explicit text is returned. If only empty texts are found, the last one seen is
		// returned. If there is no user notice qualifier, the result is null.
		for(int i = 0; i < cpSize; i++) {
			
			PolicyInformation policyInfo = cp.getPolicyInformation()[i];

			int policyQualifierInfoSize = policyInfo.getPolicyQualifiers() == null ? 0 : policyInfo.getPolicyQualifiers().size();
			
			for(int j = 0; j < policyQualifierInfoSize; j++) {
				PolicyQualifierInfo policyQualifierInfo = PolicyQualifierInfo.getInstance(policyInfo.getPolicyQualifiers().getObjectAt(j));
				
				if(policyQualifierInfo.getPolicyQualifierId().equals(PolicyQualifierId.id_qt_unotice)) {
					UserNotice un = UserNotice.getInstance(policyQualifierInfo.getQualifier());
					
					userNoticeText = un.getExplicitText().getString();
					if(userNoticeText != null && userNoticeText.getBytes().length > 0) {
						return userNoticeText;
					}
				}
			}
		}
		
		return userNoticeText;
	}

	public static String getCpsUri(X509Certificate cert) throws Exception{
		
		byte[] extValue = cert.getExtensionValue(X509Extension.certificatePolicies.getId());
		if(extValue == null)
			return null;
		 
		 CertificatePolicies cp = CertificatePolicies.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extValue));
		
		int cpSize = cp.getPolicyInformation().length;
		
		String cpsUri = null;
		
		// Uses the same scan order as getUserNotice, but for CPS pointer qualifiers. The first
		// non-empty IA5 URI wins, and an empty one is kept only as a last resort.
		for(int i = 0; i < cpSize; i++) {
			
			PolicyInformation policyInfo = cp.getPolicyInformation()[i];
			
			int policyQualifierInfoSize = policyInfo.getPolicyQualifiers() == null ? 0 : policyInfo.getPolicyQualifiers().size();
			
			for(int j = 0; j < policyQualifierInfoSize; j++) {
				PolicyQualifierInfo policyQualifierInfo = PolicyQualifierInfo.getInstance(policyInfo.getPolicyQualifiers().getObjectAt(j));
				if(policyQualifierInfo.getPolicyQualifierId().equals(PolicyQualifierId.id_qt_cps)) {

					DERIA5String ia5Str = DERIA5String.getInstance(policyQualifierInfo.getQualifier());
					
					cpsUri = ia5Str.getString();
					if(cpsUri != null && cpsUri.getBytes().length > 0) {
						return cpsUri;
					}
				}
			}
		}
		
		return cpsUri;
	}

	/**
	 * 인증서내 Authority Information Access Location을 추출한다. 
	 * @param cert
	 * @return Authority Infomation Access Location List
	 */
	public static final List<String> getAuthorityInformationAccessLocation(X509Certificate cert) throws Exception {

		// This method, unlike getOcspUrl, lets parse errors propagate, and a missing extension
		// returns null.
		byte[] bytes = cert.getExtensionValue(X509Extension.authorityInfoAccess.getId());
		if (bytes == null)
			return null;

		AuthorityInformationAccess aia = null;
		aia = AuthorityInformationAccess.getInstance(X509ExtensionUtil.fromExtensionValue(bytes));

		List<String> resultList = new ArrayList<String>(0);
		
		if (aia != null) {
			AccessDescription ads[] = aia.getAccessDescriptions();

			// Every access description is included whatever its method, so both OCSP and CA-issuer
			// locations appear in encoded order. URI and rfc822 names are added as IA5 text,
			// directory names as X500Name strings in the default style, and other name types are
			// skipped.
			for (int i = 0; i < ads.length; i++) {
				GeneralName name = ads[i].getAccessLocation();
				
				if (name.getTagNo() == GeneralName.uniformResourceIdentifier || name.getTagNo() == GeneralName.rfc822Name) {
					resultList.add(((DERIA5String) (name.getName())).getString());
				} else if(name.getTagNo() == GeneralName.directoryName) {
					resultList.add(X500Name.getInstance(name.getName()).toString());
				}
			}
			return resultList;
		}
		return null;
	}
	
	/**
	 * 파일 다이제스트 알고리즘으로 해시값을 구한다.
	 * 
	 * @param filePath
	 * @param hashAlgName : 다이제스트 알고리즘 이름. 예, "SHA-256"/
	 * @return 파일의 다이제스트 해시값
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static final byte[] getFileHash(String filePath, String hashAlgName)
			throws NoSuchAlgorithmException, IOException {
		// Both a null path and an empty path are reported as a missing file before any file
		// access.
		if (filePath == null || filePath.getBytes().length == 0) {
			throw new FileNotFoundException("File '" + filePath + "' does not exist");
		}
		File file = new File(filePath);
		InputStream in = null;
		ByteArrayOutputStream output = null;
		
		// The whole file is copied into memory before hashing, so memory use grows with file size.
		// The input stream is closed in finally, and the in-memory output needs no closing.
		try {
			in = openInputStream(file);
			output = new ByteArrayOutputStream();
			
			copy(in, output);
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ignore) {
			}
		}
		
		byte[] content = output.toByteArray();
		
		// The algorithm name must be a JCA digest name such as "SHA-256", otherwise
		// NoSuchAlgorithmException propagates.
		MessageDigest md = MessageDigest.getInstance(hashAlgName);
		return md.digest(content);
	}

	/**
	 * Existence, directory and readability are checked first so that each case gets its own
	 * message.
	 */
	private static FileInputStream openInputStream(File file) throws IOException {
		if (file.exists()) {
			if (file.isDirectory()) {
				throw new IOException("File '" + file + "' exists but is a directory");
			}
			if (file.canRead() == false) {
				throw new IOException("File '" + file + "' cannot be read");
			}
		} else {
			throw new FileNotFoundException("File '" + file + "' does not exist");
		}
		return new FileInputStream(file);
	}

	private static int copy(InputStream input, OutputStream output) throws IOException {
		// The copied byte count is kept as a long. A count above Integer.MAX_VALUE is reported as
		// -1 even though every byte was copied, and getFileHash ignores this return value.
		long count = copyLarge(input, output);
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
	}
	
	private static long copyLarge(InputStream input, OutputStream output) throws IOException {
		// A 4096-byte buffer is used for each read.
		int DEFAULT_BUFFER_SIZE = 4096;
		return copy(input, output, DEFAULT_BUFFER_SIZE);
	}

	private static long copy(InputStream input, OutputStream output, int bufferSize) throws IOException {
		return copyLarge(input, output, new byte[bufferSize]);
	}

	private static long copyLarge(InputStream input, OutputStream output, byte[] buffer) throws IOException {
		long count = 0;
		int n = 0;
		int EOF = -1;
		// Reads until the stream returns -1 and writes exactly n bytes each time, so a short final
		// read is not padded.
		while (EOF != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
	
	
	/**
	 * X509Certificate을 Certificate 객체로 변환한다. 
	 * 
	 * @param x509Cert
	 * @return
	 * @throws CertificateEncodingException
	 * @throws IOException 
	 */
	public static final Certificate convertCertficiate(X509Certificate x509Cert) throws CertificateEncodingException, IOException {
		// Goes through an X509CertificateHolder to obtain the Bouncy Castle ASN.1 Certificate
		// structure for the same certificate.
		X509CertificateHolder certHolder = X509CertUtils.toX509CertificateHolder(x509Cert);
		Certificate certificate = certHolder.toASN1Structure();
		return certificate;
	}
	
}
