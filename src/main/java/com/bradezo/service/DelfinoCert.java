package com.bradezo.service;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CertUtil;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import com.bradezo.util.Hex;

import java.io.IOException;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 대행사에서 사용하는 인증서정보 객채
 */
public class DelfinoCert {
	// 전용 인증서용 정책OID KISA-HSM 칩인증서는 이 OID를 따른다.
	public static final String ID_KISA_HSM = "1.2.410.200004.10.1.2";

	/**
	 * Any policy OID starting with this prefix is treated as usage-restricted by getCertUsage,
	 * even if it is in none of the configured lists.
	 */
	private final static String GPKI_OID_PREFIX = "1.2.410.100001";

	/**
	 * 1 : 인증서 발급대상 개인
	 */
	public static final int CERT_ISSUE_TARGET_PERSONAL = 1;

	/**
	 * 2 : 인증서 발급대상 법인
	 */
	public static final int CERT_ISSUE_TARGET_CORPORATION = 2;

	/**
	 * 3 : 인증서 발급대상 기타
	 */
	public static final int CERT_ISSUE_TARGET_ETC = 3;

	/**
	 * 4 : 범용용도의 인증서
	 */
	public static final int CERT_USAGE_GENERAL = 4;

	/**
	 * 5 : 용도제한된 인증서
	 */
	public static final int CERT_USAGE_SPECIAL = 5;

	private X509Certificate cert = null;
	private CertUsagePolicyOID certUsagePolicyOID = null;

	/**
	 * @param cert
	 */
	public DelfinoCert(X509Certificate cert) {
		this.cert = cert;
		// Construction may load the OID file, so it can throw IllegalArgumentException from
		// init().
		this.certUsagePolicyOID = CertUsagePolicyOID.getInstance(BradezoConfig.getDefaultConfiguration());
		// init() runs only when the lists were never loaded or getInstance cleared them for a new
		// config.
		if (!CertUsagePolicyOID.isInitialized()) {
			CertUsagePolicyOID.init();
		}
	}

	/**
	 * @param cert
	 * @param bradezoConfig
	 */
	public DelfinoCert(X509Certificate cert, BradezoConfig bradezoConfig) {
		this.cert = cert;
		// Same loading rule as the default constructor, but the given config decides the file path
		// and reload behaviour.
		this.certUsagePolicyOID = CertUsagePolicyOID.getInstance(bradezoConfig);
		if (!CertUsagePolicyOID.isInitialized()) {
			CertUsagePolicyOID.init();
		}
	}

	/**
	 * 인증서의 유효기간과 일치하는지 확인함 
	 * 	
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 */
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	/**
	 *  인증서의 유효기간이 매개변수로 입력된 날짜가 유효기간 범위 내에 포함되는지 확인
	 * 
	 * @param date
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 */
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	/**
	 * 인증서의 버전을 구함.
	 * 
	 * X.509 표준
	 * <table>
	 * <tr>
	 * <td>인증서 버전</td><td>Extensions</td><td>Unique Subject</td><td>Unique Issuer</td>
	 * </tr>
	 * <tr>
	 * <td>V1</td><td>No</td><td>No</td><td>No</td>
	 * </tr>
	 * <tr>
	 * <td>V2</td><td>No</td><td>Yes</td><td>Yes</td>
	 * </tr>
	 * <tr>
	 * <td>V3</td><td>Yes</td><td>Yes</td><td>Yes</td>
	 * </tr>
	 * </table>
	 * 
	 * @return
	 */
	public int getVersion() {
		return cert.getVersion();
	}

	/**
	 * 인증서 업무 종료 기간을 구함.
	 * 
	 * @return
	 */
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	/**
	 * 인증서 업무 시작 기간을 구함.
	 * 
	 * @return
	 */
	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	/**
	 * 인증서의 TBSCertificate 구조를 구함.
	 * 
	 * @return
	 * @throws CertificateEncodingException
	 */
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	/**
	 * 인증서의 서명 값을 구함.
	 * 
	 * @return 서명 값
	 */
	public byte[] getSignature() {
		return cert.getSignature();
	}

	/**
	 * 인증서를 구성하고 있는 서명 알고리즘의 이름을 구함.
	 * 
	 * @return 서명 알고리즘의 이름
	 */
	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	/**
	 * 인증서를 구성하고 있는 서명 알고리즘의 OID 값을 구함.
	 * 
	 * @return 서명 알고리즘의 OID 값
	 */
	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	/**
	 * 인증서를 구성하고 있는 서명 알고리즘의 파라미터 값을 구함.
	 * 
	 * @return 서명 알고리즘의 파라미터 값
	 */
	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	/**
	 * 인증서 버전 2 또는 3에서 IssuerUniqueID 정보를 획득.
	 * 
	 * IssuerUniqueID 정보가 없으면 NULL을 리턴.
	 * 
	 * @return
	 */
	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	/**
	 * 인증서 버전 2 또는 3에서 SubjectUniqueID 정보를 획득.
	 * 
	 * SubjectUniqueID 정보가 없으면 NULL을 리턴.
	 * 
	 * @return
	 * 
	 */
	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	/**
	 * 인증서의 keyUsage 값을 구함.
	 * 
	 * @return용도들
	 */
	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	/**
	 * 인증서의 BasicContraints 값을 구함.
	 * 
	 * @return
	 */
	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	/**
	 * 인증서의 IssuerAlternativeNames 값을 구함.
	 * 
	 * @return
	 * @throws CertificateParsingException
	 */
	public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
		return cert.getIssuerAlternativeNames();
	}

	/**
	 * 인증서의 SubjectAlternativeNames 값을 구함.
	 * 
	 * @return
	 * @throws CertificateParsingException
	 */
	public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
		return cert.getSubjectAlternativeNames();
	}

	/**
	 * 인증서에 있는 공개키를 구함.
	 * 
	 * @return
	 */
	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	/**
	 * 인증서 타입을 구한다.
	 * 
	 * @return
	 */
	public String getType() {
		return cert.getType();
	}

	/**
	 * 입력된 공개키를 이용해서 인증서 서명을 검증. 검증에 실패하면 예외를 던짐.
	 * 
	 * @param key
	 */
	public void verify(PublicKey key) throws InvalidKeyException, CertificateException, NoSuchAlgorithmException,
			NoSuchProviderException, SignatureException {
		cert.verify(key);
	}

	/**
	 * 입력된 공개키를 이용해서 인증서 서명을 검증, 이때 지정한 JCE provider를 이용함. 검증에 실패하면 예외를 던짐.
	 * 
	 * @param key
	 * @param sigProvider
	 */
	public void verify(PublicKey key, String sigProvider) throws InvalidKeyException, CertificateException,
			NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	/**
	 * 인증서 확장영역에서 중요한 OID 리스트 값 구해야 함.
	 * 
	 * @return
	 */
	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	/**
	 * 인증서 확장 영역에서 주어진 oid의 확장 값을 리턴.
	 * 
	 * @param oid
	 * @return
	 */
	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}

	/**
	 * 인증서 확장영역에서 중요하지 않은 OID 리스트 값 구해야 함.
	 * 
	 * @return
	 */
	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	/**
	 * 지원하지 않는 critical 확장이 있는지 여부
	 * 
	 * @return
	 */
	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	/**
	 * 인증서를 binary로 인코딩해서 바이트 배열로 리턴
	 * 
	 * @return
	 * @throws CertificateEncodingException
	 */
	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	/**
	 * 인증서로부터 정책 OID 구하기.
	 * 
	 * @return 정책 OID 값
	 */
	public String[] getCertificatePolicyOIDs() {
		return CertUtil.getCertificatePolicyOIDs(cert);
	}
	
	/**
	 * 첫번째 정책 OID를 구한다.
	 * 
	 * @return
	 */
	public String getCertificatePolicyOID() {
		String[] oids = getCertificatePolicyOIDs();
		
		// A certificate with no policy OIDs yields null rather than an exception.
		if (oids.length == 0) {
			return null;
		}
		
		return oids[0];
	}

	/**
	 * 인증서 시리얼(16진수) 구하기
	 * 
	 * 인증서의 일련번호를 구한다.
	 * 
	 * @return 인증서 일련번호
	 */
	public String getSerialHex() {
		// BigInteger.toString(16) gives lowercase hex with no leading zeros. It is padded to whole
		// bytes, e.g. serial 0xABC gives "abc", returned as "0abc".
		String certSerial = cert.getSerialNumber().toString(16);

		// 자릿수가 홀수이면 앞에 0을 붙임
		if ((certSerial.length() % 2) == 1) {
			certSerial = "0" + certSerial;
		}

		return certSerial;
	}
	
	/**
	 * 인증서 시리얼(10진수) 구하기
	 * 
	 * @return
	 */
	public String getSerialDecimal() {
		// Decimal form, no padding; 0xABC gives "2748".
		String certSerial = cert.getSerialNumber().toString(10);
		return certSerial;
	}

	/**
	 * 인증서의 확장용도를 구함.
	 * 
	 * @return
	 */
	public String[] getCertExtKeyUsages() throws CertificateEncodingException {
		return CertUtil.getCertExtKeyUsages(cert);
	}
	
	/**
	 * 첫번째 인증서의 확장용도를 구함.
	 * 
	 * @return
	 * @throws CertificateEncodingException
	 */
	public String getCertExtKeyUsage() throws CertificateEncodingException {
		String[] ret = getCertExtKeyUsages();
		
		// Both a null and an empty result map to null.
		if (ret == null || ret.length == 0) {
			return null;
		}
		
		return ret[0];
	}
	
	/**
	 * 칩인증서 KISA HSM 여부
	 * @return
	 */
	public boolean isKisaHSM() {
		return CertUtil.isKisaHSM(cert);
	}

	/**
	 * 인증서를 PEM 형식 문자열로 변환함.
	 * 
	 * @return PEM 문자열 (오류 시 null)
	 */
	public String toPEM() {		
		// JcaPEMWriter buffers its output. The close in finally flushes it into sw, which is why
		// sw is read only after the try block. Returns null if writing fails.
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
	 * 인증서 IssuerDN 구하기
	 * 
	 * @return
	 */
	public String getIssuerDN() {
		// RFC 2253 string form, the same format getSubjectDN uses.
		return cert.getIssuerX500Principal().getName("RFC2253");
	}
	
	/**
	 * 주어진 OID에 대한 값을 가져옴.
	 * 
	 * @param entry IssuerDN OID (예: 2.5.4.5 == 시리얼)
	 * @param index 동일 엔트리가 여러 개일 경우 사용 인덱스 (0부터 시작)
	 * @return 주어진 OID에대한 값 리턴
	 */
	public String getIssuerEntry(String entry, int index) {
		return CertUtil.getIssuerEntry(cert, entry, index);
	}
	
	
	/**
	 * 인증서 SubjectDN 구하기
	 * 
	 * @return
	 */
	public String getSubjectDN() {
		return cert.getSubjectX500Principal().getName("RFC2253");
	}
	
	/**
	 * 주어진 OID에 대한 값을 가져옴.
	 * 
	 * @param entry SubjectDN OID (예: 2.5.4.5 == 시리얼)
	 * @param index 동일 엔트리가 여러 개일 경우 사용 인덱스 (0부터 시작)
	 * @return 주어진 OID에대한 값 리턴
	 */
	public String getSubjectEntry(String entry, int index) {
		return CertUtil.getSubjectEntry(cert, entry, index);
	}

	/**
	 * 인증서 발급 대상 구하기
	 * 
	 *         정책 OID값으로 인증서 발급대상(개인, 법인)을 확인. 행정전자서명 개인용/기관용 OID도 확인함.
	 * 
	 * @return 1 - 개인, 2 - 법인, 3 - 기타
	 */
	public int getIssueTarget() {
		// Stays 3 when no OID matches any list, including certificates with no policy OIDs at all.
		int result = CERT_ISSUE_TARGET_ETC;
		String[] policyOids = getCertificatePolicyOIDs();
		
		// The first policy OID that matches anything decides. For one OID the order is personal,
		// corporation, GPKI personal, GPKI institution, so an OID listed as both personal and
		// corporation counts as personal.
		for (String policyOid : policyOids) {
			if (certUsagePolicyOID.getCertTargetPersonalOidList().contains(policyOid)) {
				result = CERT_ISSUE_TARGET_PERSONAL;
				break;
			}

			if (certUsagePolicyOID.getCertTargetCorporationOidList().contains(policyOid)) {
				result = CERT_ISSUE_TARGET_CORPORATION;
				break;
			}

			if (certUsagePolicyOID.getGPKIPersionalOidList().contains(policyOid)) {
				result = CERT_ISSUE_TARGET_PERSONAL;
				break;
			}

			if (certUsagePolicyOID.getGPKIInstitutionOidList().contains(policyOid)) {
				result = CERT_ISSUE_TARGET_CORPORATION;
				break;
			}
		}// for

		return result;
	}

	/**
	 * 인증서 용도 확인
	 * 
	 *         OID값으로 해당 인증서 용도(범용용도, 용도제한용도)를 확인. 1.2.410.100001로 시작하는 행정전자서명 OID는 용도제한으로 봄.
	 * 
	 * @return 4 - 범용용도, 5 - 용도제한, 0 - 해당 없음
	 */
	public int getCertUsage() {
		// 0 is returned when nothing matches. It is not one of the named constants.
		int result = 0;
		String[] policyOids = getCertificatePolicyOIDs();
		
		// The general list is checked before the special list, so an OID in both counts as
		// general. The GPKI prefix is tried only after both lists miss, e.g.
		// "1.2.410.100001.2.2.1" then gives 5.
		for (String policyOid : policyOids) {
			if (certUsagePolicyOID.getCertUsageGeneralOidList().contains(policyOid)) {
				result = CERT_USAGE_GENERAL;
				break;
			}
	
			if (certUsagePolicyOID.getCertUsageSpecialOidList().contains(policyOid)) {
				result = CERT_USAGE_SPECIAL;
				break;
			}
	
			if (policyOid.startsWith(GPKI_OID_PREFIX)) {
				result = CERT_USAGE_SPECIAL;
				break;
			}
		}

		return result;
	}
	
	/**
	 * 인증서를 binary로 인코딩해서 16진수 값으로 리턴
	 * 
	 * @return
	 * @throws CertificateEncodingException
	 */
	public String getEncodeByHex() throws CertificateEncodingException {
		return Hex.encode(getEncoded());
	}

}
