package com.bradezo.service;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.PKCS7Verifier;
import com.bradezo.crypto.SignerInfoResult;
import com.bradezo.crypto.VIDChecker;
import com.bradezo.crypto.pkcs7.PKCS7VerifyIF;
import com.bradezo.crypto.pkcs7.SignedDataProvider;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import com.bradezo.provider.jce.provider.BradezoProvider;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import com.bradezo.util.Base64;
import com.bradezo.util.Hex;
import com.bradezo.vpcg.VpcgSignResultException;
import com.bradezo.vpcg.VpcgSignResultService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 전자서명의 (서명)검증결과를 담기위한 클래스.<br/>
 * 전자서명 검증수행 후 결과를 얻기 위한 다양한 메소드를 제공
 *
 */
public class SignVerifierResult {
	/**
	 * Maps digest OIDs to JCA algorithm names for getDigestAlgName. It is filled once in the
	 * static block and only read afterwards.
	 */
	private static final HashMap<String, String> digestAlgs = new HashMap<String, String>();
	
	private static final String CERT_CI_INFO_MAP_KEY_HASH_ALG = "hashAlg";
	private static final String CERT_CI_INFO_MAP_KEY_CALCULATED_CI = "calCi";
	
	static {
        digestAlgs.put(PKCSObjectIdentifiers.md2.getId(), "MD2");
        digestAlgs.put(PKCSObjectIdentifiers.md4.getId(), "MD4");
        digestAlgs.put(PKCSObjectIdentifiers.md5.getId(), "MD5");
        digestAlgs.put(OIWObjectIdentifiers.idSHA1.getId(), "SHA1");
        digestAlgs.put(NISTObjectIdentifiers.id_sha224.getId(), "SHA-224");
        digestAlgs.put(NISTObjectIdentifiers.id_sha256.getId(), "SHA-256");
        digestAlgs.put(NISTObjectIdentifiers.id_sha384.getId(), "SHA-384");
        digestAlgs.put(NISTObjectIdentifiers.id_sha512.getId(), "SHA-512");
    }
	
	protected PKCS7VerifyIF pkcs7Verifier;
	
	protected X509Certificate manualSignerCert;

	protected BradezoConfig bradezoConfig;

	/**
	 * Constructor for internal usage. 
	 */
	SignVerifierResult(PKCS7VerifyIF pkcs7Verifier) {
		this.pkcs7Verifier = pkcs7Verifier;
	}
	
	SignVerifierResult(PKCS7VerifyIF pkcs7Verifier, BradezoConfig bradezoConfig) {
		this.pkcs7Verifier = pkcs7Verifier;
		this.bradezoConfig = bradezoConfig;
	}
	
	public SignVerifierResult() {
		; 
	}
	
	
	public CertStore getCertStore() {
		return pkcs7Verifier.getCertStore();
	}
	
	public String getCertStoreMediaType() {
		return pkcs7Verifier.getCertStoreMediaType();
	}
	
	public String getDelfinoNonce() throws CryptoException {
		return pkcs7Verifier.getDelfinoNonce();
	}
	
	public byte[] getEncoded() {
		return pkcs7Verifier.getEncoded();
	}
	
	public Map<String, byte[]> getMessageDigestMap() {
		return pkcs7Verifier.getMessageDigestMap();
	}
	
	/**
	 * Retrieves the unmodified signed data.
	 *  
	 * @return unmodified signed data
	 */
	public String getOriginSignedRawData() {
		return pkcs7Verifier.getOriginSignedRawData();
	}
	
	/**
	 * 전자서명을 생성하기 위해 서명할 원문과 부가정보들이 포함되어 있는 전자서명값의 바이너리 데이터(PKCS#7 데이터)를 문자열로 반환.
	 * 
	 * @return PKCS#7 서명값의 바이너리 데이터
	 */
	public String getPKCS7SignedData() {
		return pkcs7Verifier.getPkcs7RawMessage();
	}
	
	/**
	 * 보안매체를 제공하는 제공자명을 반환.
	 * 
	 * 
	 * @return 보안매체 제공자명 
	 */
	public String getProvider() {
		SignedDataProvider signedDataProvider = pkcs7Verifier.getSignedDataProvider();
		// pki signatures report no provider name, the same as a missing provider.
		if(signedDataProvider == null || signedDataProvider ==  SignedDataProvider.pki) {
			return null;
		}else{
			return signedDataProvider.getSignedDataProvider();
		}
	}
	
	/**
	 * Gets the raw response map from the provider.
	 * 
	 * @return raw response map
	 */
	public Map<String, Object> getProviderRawResponse() {
		return pkcs7Verifier.getRawResultData();
	} 

	/**
	 * 전자서명 생성 출력용 매개변수를 요청.
	 * 
	 * @param key 전자서명 출력용 매개변수명 
	 * @return 전자서명 출력용 매개변수값 
	 */
	public String getSignedParameter(String key) {
		return pkcs7Verifier.getSignedParameter(key);
	}

	/**
	 * 전자서명 생성 출력용 매개변수를 요청.
	 * 
	 * @return 전자서명 출력용 매개변수 맵
	 */
	public Map getSignedParameterMap() {
		return pkcs7Verifier.getSignedParameterMap();
	}

	/**
	 * 전자서명 출력용 매개변수명 나열을 요청.
	 * 
	 * @return 전자서명 출력용 매개변수명 Enumeration
	 */
	public Enumeration getSignedParameterNames() {
		return pkcs7Verifier.getSignedParameterNames();
	}

	/**
	 * 전자서명 생성 출력용 매개변수 값 배열을 요청.
	 * 
	 * @param name 전자서명 출력용 매개변수명
	 * @return 전자서명 생성 출력용 매개변수 값 배열
	 */
	public String[] getSignedParameterValues(String name) {
		return pkcs7Verifier.getSignedParameterValues(name);
	}
	
	/**
	 * 전자서명을 생성하기 위해 서명한 원문을 반환.
	 * 
	 * @return 전자서명 서명원본 데이터
	 */
	public String getSignedRawData() {
		return pkcs7Verifier.getSignedRawData();
	}
	
	/**
	 * 전자서명을 생성한 사용자의 인증서 정보를 반환.
	 * 수동으로 설정된 인증서가 있으면 그 인증서를 반환한다.
	 * 
	 * @return 사용자 전자서명용 인증서 {@link X509Certificate}(PKCS#7데이터의  사용자 인증서)
	 */
	public X509Certificate getSignerCertificate() {
		// A manually set certificate overrides the one from the signed data for every caller of
		// this method.
		if (manualSignerCert  != null) {
			return manualSignerCert;
		}
		return pkcs7Verifier.getSignerCertificate();
	}
	
	public X509Certificate[] getSignerCertificates() {
		return pkcs7Verifier.getSignerCertificates();
	}
	
	public List<SignerInfoResult> getSignerInfoResults() {
		return pkcs7Verifier.getSignerInfoResults();
	}
	
	/**
	 * 전자서명 타입을 반환.
	 * 
	 * @return signed-data(PKCS7)의 전자서명 타입 정보  
	 */
	public String getSignType() {
		String signType = null;
		// pki signatures have no sign type, and this returns null for them. getTxId and getCi
		// follow the same rule.
		if(pkcs7Verifier.getSignedDataProvider() != SignedDataProvider.pki) {
			signType = pkcs7Verifier.getSignType().toString();
		}
		return signType;
	}
	
	/**
	 * Gets the cert-ci info from the signer certificate's subject alternative name.
	 * 
	 * @return map of the hash algorithm and the hashed CI, or null if the certificate has no VID
	 * @see VID
	 */
	private Map<String, Object> getTossCiInfo() throws CryptoException {
		Map<String, Object> certTossCiInfoMap = null;
		byte[] certCi = null;
		
		// Reads the certificate straight from the verifier, so a certificate set through
		// setManualSignerCert is not used here. The Kakao check does use it.
		byte[] bytes = pkcs7Verifier.getSignerCertificate().getExtensionValue(Extension.subjectAlternativeName.getId());
				
		GeneralNames generalNames = null;
		
        try {
            generalNames = GeneralNames.getInstance(X509ExtensionUtil.fromExtensionValue(bytes));
        } catch (IOException e) {
        	throw new CryptoException(CryptoException.CI_VERIFY,  "[TOSS]error has occurred while generating the ci and vid-random converted value.(" + e.getMessage() + ")");
        } 
        
        IdentifyData identifyData = null;
        
        GeneralName[] names = generalNames.getNames();
        // Looks only at otherName entries (tag 0) whose type OID equals IdentifyData.OID. The
        // first match is used and any later ones are ignored.
        for (GeneralName name : names) {
        	if(name.getTagNo() == 0 && name.getName() instanceof DLSequence) {
        		DLSequence otherName = (DLSequence)name.getName(); 
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)otherName.getObjectAt(0);
				if(oid.getId().equals(IdentifyData.OID)) {
					identifyData = IdentifyData.getInstance(otherName.getObjectAt(1));
					break;
				}
        	}
        }
        
        // extension 정보에 VID 값이 없을 경우,
        if (identifyData == null) {
        	return null;
        }
        
        // The map holds the AlgorithmIdentifier under "hashAlg" and the hashed CI bytes under
        // "calCi". isMatchedTossCi casts them back to those types.
        certCi = identifyData.getUserInfo().getVID().getHashedData();

        certTossCiInfoMap = new HashMap<String, Object>();       
        certTossCiInfoMap.put(CERT_CI_INFO_MAP_KEY_HASH_ALG, identifyData.getUserInfo().getVID().getHashAlgID());
        certTossCiInfoMap.put(CERT_CI_INFO_MAP_KEY_CALCULATED_CI, certCi);
        
		return certTossCiInfoMap;		
	}
	
	/**
	 * 전자서명 검증에 사용된 거래 ID 반환.
	 * @return 거래 ID
	 */
	public String getTxId() {
		String txId = null;
		if(pkcs7Verifier.getSignedDataProvider() != SignedDataProvider.pki) {
			txId = pkcs7Verifier.getTxId();
		} 
		return txId;
	}
	/**
	 * Gets CI value included in PKCS7 structure.
	 * @return CI
	 */
	public String getCi() {
		String ci = null;
		if(pkcs7Verifier.getSignedDataProvider() != SignedDataProvider.pki) {
			ci = pkcs7Verifier.getCi();
		} 
		return ci;
	}
	
	/**
	 * UserConfirmFormat 원본 데이터를 반환.
	 * 
	 * @return (UserConfirmFormat Raw Data)
	 * @throws CryptoException 암호화 처리가 실패
	 */
	public String getUserConfirmFormat() throws CryptoException {
		return pkcs7Verifier.getUserConfirmFormatRawData();
	}
	
	/**
	 * (변환된) 서명자 실명인증 정보를 반환.
	 * 
	 * @return (변환된)실명정보
	 * @throws CryptoException 암호화 처리가 실패
	 */
	public String getUserConfirmFormatRawData() throws CryptoException {
		return pkcs7Verifier.getUserConfirmFormatRawData();
	}
	
	/**
	 * (Base64로 인코딩된) VID random 값을 반환
	 * 
	 * @return (Base64 인코딩된) VID random 값
	 */
	public String getVidRandom() {
		List<SignerInfoResult> signerInfoResultList = getSignerInfoResults();
		List<String> idnAndVidRandomList = null;
        String b64VidRandom = null;
        // The first SignerInfo that yields a list wins, and element 1 is the Base64 random. With
        // no SignerInfos, or none yielding a list, this returns null.
        if (signerInfoResultList != null && signerInfoResultList.size() > 0) {
        	for (SignerInfoResult signerInfoResult : signerInfoResultList) {
        		idnAndVidRandomList = PKCS7Verifier.extractIdnAndRvalueFromSignerInfo(signerInfoResult);
        		if (idnAndVidRandomList != null) {
        			break;
        		}
        	}
        	if (idnAndVidRandomList != null) {
        		b64VidRandom = idnAndVidRandomList.get(1);
        	}
        } else {
        	return null;
        }
        return b64VidRandom;
	}

	/**
	 * Checks the pkcs7 structure is including the CI value.
	 * 
	 * @return true if it's suite to CI
	 * 
	 * @see #getCi()
	 * @see #verifyCi(String)
	 */
	public boolean isVerifiableCi() {
		if(pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.pki) {
			return false;
		} else if(pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.toss) {
			// This must mirror checkCi. Toss can be checked with either a non-empty CI or a
			// non-empty VID random, and Kakao is always reported checkable because it derives from
			// the certificate UID.
			if((pkcs7Verifier.getCi() != null && pkcs7Verifier.getCi().length() > 0) || (pkcs7Verifier.getVidRandom() != null && pkcs7Verifier.getVidRandom().length() > 0)) {
				return true;
			}
		} else if(pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.kakao) {
			return true;
		}
		else {		
			if(pkcs7Verifier.getCi() != null && pkcs7Verifier.getCi().getBytes().length != 0) {
				return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * Checks whether the VID of the signer certificate can be verified
	 * (PKI signatures only, excluding Kakao and Toss certificates).
	 * 
	 * @return true if it's suite to VID
	 * 
	 * @see #verifyVid(String, String)
	 */
	public boolean isVerifiableVid() {
		// Only pki signatures qualify. Certificates whose issuer O starts with "KAKAO" or whose
		// subject OU starts with "TOSS" are excluded; the prefix tests ignore case through
		// toUpperCase.
		if(pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.pki) {
			List<String> issuerDnOValueList = CertUtil.getIssuerEntryList(getSignerCertificate(), "O");
			if( issuerDnOValueList != null && issuerDnOValueList.size() > 0 ){
				for ( String oValue : issuerDnOValueList ) {
					if( oValue.toUpperCase().startsWith("KAKAO") ) {
						return false;
					}
				}
			}
			
			List<String> subjectDnOuValueList = CertUtil.getSubjectEntryList(getSignerCertificate(), "OU");
			if( subjectDnOuValueList != null && subjectDnOuValueList.size() > 0 ){
				for ( String ouValue : subjectDnOuValueList ) {
					if( ouValue.toUpperCase().startsWith("TOSS") ) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Provider별 사용자 단말이 서명을 완료한 시간을 반환.
	 * 
	 * @return 서명 완료 시간
	 */
	public Long getCompltedAt() {
		return pkcs7Verifier.getCompletedAt();
	}
	/**
	 * 전자서명 검증에 사용된 거래 정보를 저장.
	 * 
	 * @param userId 사용자 ID
	 * @param serviceCode 서비스 코드
	 * 
	 * @return true if it's success, false if it's fail.
	 */
	public boolean saveTxInfo(String userId, String serviceCode) {
		boolean result = false;
		String txId = getTxId();
		// Returns false without calling the service when there is no transaction id (always the
		// case for pki) or no service. A VpcgSignResultException is also turned into false.
		if (txId == null || txId.getBytes().length == 0) {
			return result;
		}
		VpcgSignResultService vpcgSignResultService = pkcs7Verifier.getVpcgSignResultService();
		if (vpcgSignResultService == null) {
			return result;
		} else {
			try {
				vpcgSignResultService.saveTxInfo(txId, userId, serviceCode); 
				result = true;
			} catch (VpcgSignResultException e) {}
		}
		return result;
	}
	
	public void setManualSignerCert(X509Certificate manualSignerCert) {
		this.manualSignerCert = manualSignerCert;
	}
	
	/**
	 * Verifies the given CI value against the signed data.<br/>
	 * Note that {@link #isVerifiableCi()} should be set to "true".
	 * 
	 * @param ci the user's CI value
	 * @return true if success, otherwise returns false.
	 * @throws DelfinoServiceException delfino service error has occurred
	 * @see #isVerifiableCi()
	 */
	public boolean verifyCi(String ci) throws DelfinoServiceException  {
		// For pki this throws instead of returning false, so callers should check isVerifiableCi
		// first.
		if(pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.pki) {
			CryptoException e = new CryptoException(CryptoException.CI_CHECK_NOT_SUPPORTED, "the signed-data(PKCS7) requested for verification does not support 'verifyCi()' function.");
			throw new DelfinoServiceException(e, bradezoConfig);
		}
		else {
			boolean isVerified = false;
			try {
				isVerified = checkCi(ci);
				return isVerified;
			} catch (CryptoException e){
				// The default configuration is stored in the field, so later error paths on this
				// object reuse it.
				if (bradezoConfig == null)
					bradezoConfig = BradezoConfig.getDefaultConfiguration();
				
				throw new DelfinoServiceException(e, bradezoConfig);
			} 
		}		
	}
	
	/**
	 * UserConfirmFormat 데이터가 기대값과 같은지 확인.
	 * 
	 * @param expectedUserConfirmFormat 기대하는 UserConfirmFormat 값
	 * @return true if equal, otherwise returns false.
	 * @throws CryptoException 암호화 처리가 실패
	 */
	public boolean verifyUserConfirmFormat(String expectedUserConfirmFormat) throws CryptoException {
		boolean result = false;
		
		String userConfirmFormatRawData = this.getUserConfirmFormat();
		// The comparison is case-sensitive. A null expected value gives false.
		if(userConfirmFormatRawData.equals(expectedUserConfirmFormat))
			result = true;

		return result;
	}

	/**
	 * Verifies the VID of the current user's identification code(SNN:주민등록번호)<br/>
	 * Note that {@link #isVerifiableVid()} should be set to "true".
	 *
	 * @param idn the user's personal identification code
	 * 
	 * @param vidRandom VID_Random if it's empty, the method tries to retrieve the vid-random from SignerInfo
	 * @return true if success, otherwise returns false.
	 * @throws DelfinoServiceException delfino service error has occurred
	 */
	public boolean verifyVid(String idn, String vidRandom) throws DelfinoServiceException {
		boolean isVerified = false;
		try {
			isVerified = isValidVID(idn, vidRandom);
			return isVerified;
		}  catch (CryptoException e){
			if (bradezoConfig == null)
				bradezoConfig = BradezoConfig.getDefaultConfiguration();
			
			throw new DelfinoServiceException(e, bradezoConfig);
		} 
	}
	
	/**
	 * 실명정보 검증에 사용.
	 * 
	 * @param userName 사용자 실명
	 * @param userBirthday 사용자 생년월일
	 * @param userPhone 사용자 전화번호
	 * @return true if success, otherwise returns false.
	 */
	public boolean verifyRi(String userName, String userBirthday, String userPhone) throws CryptoException {
		boolean isVerified = false;
		
		// pki signatures are never checked here and always yield false.
		if (pkcs7Verifier.getSignedDataProvider() != SignedDataProvider.pki) {
			isVerified = pkcs7Verifier.verifyRi(userName, userBirthday, userPhone);
		} 
		return isVerified;
	}
	
	/**
	 * Extracts the Kakao user's identification value(UID attribute) from the given Kakao certificate.
	 * @param kakaoCert the given Kakao certificate.
	 * @return the Kakao user's identification value.
	 */
	private static final String extractUidFromKakaoCert(X509Certificate kakaoCert) {
		
		String calUid = null;
		
		// The subject DN is split on ',' and then '='. The first piece whose trimmed key is
		// exactly "UID" wins. If there is none, the method returns null.
		String[] dnPieces = kakaoCert.getSubjectDN().getName().split(",");
		
		for (String dnPiece : dnPieces) {
			String[] kv = dnPiece.split("=");
			String key = kv[0].trim(); String value = kv[1].trim();
			
			if ("UID".equals(key)) {
				calUid = value; break;
			}
		}
		
		return calUid;
	}
	
	private static String getDigestAlgName(String digestAlgOID) {
        String algName = digestAlgs.get(digestAlgOID);

        if (algName != null) {
            return algName;
        }

        return digestAlgOID;
        
    }
	
	/**
	 * Chained digest: each round hashes the previous round's output, so count 2 gives H(H(data)).
	 * A count below 1 returns null instead of the input. An OID missing from digestAlgs is passed
	 * as-is to MessageDigest.getInstance.
	 */
	private static byte[] hash(byte[] data, int count, AlgorithmIdentifier hashAlgId) throws NoSuchAlgorithmException {
        if (count < 1) {
            return null;
        }

        
        MessageDigest md = MessageDigest.getInstance(getDigestAlgName(hashAlgId.getAlgorithm().getId()));
		
        byte[] digest = data;
		
		for (int i=0;i<count;i++) {
			md.update(digest);
			digest = md.digest();
		}
		
		return digest;
        
    }
	
	private static byte[] hashSHA1(byte[] data) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		md.update(data);
		
		byte[] digest = md.digest();
		
		return digest;
	}
	
	
	/**
	 * Checks the CI against the Kakao certificate's UID, which is the hex-encoded
	 * SHA-256 hash of the decoded CI followed by the certificate serial number.
	 * @param userCi Base64-encoded CI
	 * @param signerCert Kakao signer certificate
	 * @return true if the calculated value matches the certificate's UID
	 */
	private static boolean isMatchedKaKaoCi(String userCi, X509Certificate signerCert) throws CryptoException {
		byte[] bExpectedCi = null;
		
		// A CI that is not valid Base64 is reported as a mismatch, not as an error.
		try {
			bExpectedCi = Base64.decode(userCi);
		} catch (Exception e) {
			return false;
		}
		
		// toByteArray is two's-complement big-endian, so a serial whose top bit is set gets a
		// leading zero byte. For example, serial 0x80 gives {0x00, 0x80}, and both bytes go into
		// the hash.
		byte[] bSerialNumber = signerCert.getSerialNumber().toByteArray();
		
		// The hash input is decoded CI bytes followed by serial bytes. For example, a 64-byte CI
		// and a 2-byte serial give 66 bytes.
		byte[] inputData = new byte[bExpectedCi.length + bSerialNumber.length];
		
		System.arraycopy(bExpectedCi, 0, inputData, 0, bExpectedCi.length);
		System.arraycopy(bSerialNumber, 0, inputData, bExpectedCi.length, bSerialNumber.length);
		
		
		MessageDigest md = null; byte[] hashedValue = null;
		
		try {
			// The digest comes from BradezoProvider explicitly, not from the provider list
			// installed in the JVM.
			md = MessageDigest.getInstance("SHA-256", new BradezoProvider());
			md.update(inputData); hashedValue = md.digest();
			
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoException.CI_VERIFY, "[KAKAO]not supported SHA-256 algorithm.");
		}
		
		
		
		String calculatedUid = Hex.encode(hashedValue);
		String kakaoCertUid = extractUidFromKakaoCert(signerCert);
		
		// Case-sensitive string match. If the certificate has no UID, kakaoCertUid is null and
		// this is false.
		if(calculatedUid.equals(kakaoCertUid)) {
			return true;
		}
		
		return false;
	}
	
	private boolean checkCi(String userCi) throws CryptoException {
		
		if(pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.kakao) {
			return isMatchedKaKaoCi(userCi, getSignerCertificate());
		} else if(pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.toss) {
			// For Toss, a CI carried in the signed data takes precedence. The VID-random path
			// through the certificate is used only when that CI is null or empty.
			if(pkcs7Verifier.getCi() != null && pkcs7Verifier.getCi().length() > 0) {
				return userCi.equals(pkcs7Verifier.getCi());
			} else if(pkcs7Verifier.getVidRandom() != null && pkcs7Verifier.getVidRandom().length() > 0) {
				return isMatchedTossCi(userCi, pkcs7Verifier.getVidRandom()); 
			} else {
				return false;
			}
		} else if(pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.naver || 
				pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.pass || 
				pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.payco ||
				pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.naver2 ||
				pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.kakaotalk) {
			// These providers compare the CI by exact string equality. Any provider not listed
			// here, including pki, falls through to false.
			return userCi.equals(pkcs7Verifier.getCi());
		}
		
		return false;
	}
	
	
	private boolean isMatchedTossCi(String userCI, String vidRandom)  throws CryptoException {
        Map<String, Object> tossCiInfoMap = getTossCiInfo();
        
        // the certificate carries no VID
        if (tossCiInfoMap == null) {
        	return false;
        }
        
        AlgorithmIdentifier hashAlgId = (AlgorithmIdentifier)tossCiInfoMap.get(CERT_CI_INFO_MAP_KEY_HASH_ALG);
        
        // 1. do hashing sha1 on the transmitted Ci
    	byte[] hashedCi = null;
    	
		try {
			// getBytes() uses the platform default charset, so the SHA-1 input depends on it for
			// non-ASCII CI text. The digest is then lowercase hex, which becomes the VID's ci
			// field.
			hashedCi = hashSHA1(userCI.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoException.CI_VERIFY,  "[TOSS]error has occurred while hashing the parameter user ci.(" + e.getMessage() + ")");
		}
    	
		String hexEncHashedCi = Hex.encode(hashedCi).toLowerCase();
		
        // 2. generate Toss VID whose 'ci' is the hashed ci value hex-converted
        //    and 'random' is the original random value base64-decoded.
        
        String orignVidRandom = null;
		try {
			// vidRandom is decoded twice. The Base64 text decodes to UTF-8 text, which is itself
			// Base64 and is decoded again at the VID step to get the raw random bytes.
			orignVidRandom = new String(Base64.decode(vidRandom), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(CryptoException.CI_VERIFY,  "[TOSS]error has occurred while converting vid-random(UTF-8 encoding).(" + e.getMessage() + ")");
		}
        
        VID vid = new VID();
        vid.setCi(hexEncHashedCi);
        vid.setRandom(Base64.decode(orignVidRandom));
        
    	byte[] vidEncoedValue;
		try {
			vidEncoedValue = vid.getEncoded();
		} catch (IOException e) {
			throw new CryptoException(CryptoException.CI_VERIFY,  "[TOSS]error has occurred while generating the ci and vid-random converted value.(" + e.getMessage() + ")");
		}
        
        // 3. do hashing on the result of 2-stage
        // 4. compare the result of second hashing with the hashed CI in the certificate's VID

        // hashing the encodedValue of TOSS VID object twice
		byte[] calcVIDValue;
        try {
			// The VID-encoded value is hashed twice in a chain, with the algorithm named in the
			// certificate's VID, and must equal the hashed CI stored in that VID byte for byte.
			calcVIDValue = hash(vidEncoedValue, 2, hashAlgId);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoException.CI_VERIFY,  "[TOSS]error has occurred while generating the ci and vid-random converted value using hash agorithm.(" + e.getMessage() + ")");
		}
        
        byte[] ciFromProvider = (byte[])tossCiInfoMap.get(CERT_CI_INFO_MAP_KEY_CALCULATED_CI);	// 인증서 VID 내의 해시된 ci
        return Arrays.equals(calcVIDValue, ciFromProvider);
	}
	
	
	
	private boolean isValidVID(String idn, String b64VidRandom) throws CryptoException {
		// An empty idn always throws, whether or not a random is available.
		if (idn == null || idn.length() == 0)
			throw new CryptoException(CryptoException.VID_INVALID_PARAM_IDN_VALUE, "idn value is empty.");
		
		try {
			// An empty random falls back to the first SignerInfo that yields an idn/random list,
			// and element 1 of that list is the random. With no SignerInfos at all the result is
			// false, not an exception.
			if (b64VidRandom == null || b64VidRandom.getBytes().length == 0) {
		        List<SignerInfoResult> signerInfoResultList = pkcs7Verifier.getSignerInfoResults();
		        List<String> idnAndVidRandomList = null;
		        
		        if (signerInfoResultList != null && signerInfoResultList.size() > 0) {
		        	for (SignerInfoResult signerInfoResult : signerInfoResultList) {
		        		idnAndVidRandomList = SignVerifyWorker.extractIdnAndRvalueFromSignerInfo(signerInfoResult);
		        		
		        		if (idnAndVidRandomList != null)
		        			break;
		        	}
		        	
		        	if (idnAndVidRandomList != null)
		        		b64VidRandom = idnAndVidRandomList.get(1);
		        } else
		        	return false;
				
				 
			}
			 
			// If no random is found even after the fallback, the method throws instead of
			// returning false.
			if (b64VidRandom == null || b64VidRandom.length() == 0)
				throw new CryptoException(CryptoException.VID_INVALID_PARAM_RANDOM_VALUE, "random(R) value is empty.");
			
			
			
			boolean checkResult = VIDChecker.checkVID(getSignerCertificate(), idn, Base64.decode(b64VidRandom));
			
			return checkResult;
			
		} catch (IOException e) {
			throw new CryptoException(CryptoException.VID_PARSING_ERROR, "인증서의 VID 파싱에 문제가 발생했습니다.", e);
		} catch (NoSuchAlgorithmException nae) {
			throw new CryptoException(CryptoException.CRYPTOGRAPHY_ERROR, "해당 알고리즘을 발견하지 못했습니다.", nae);
		}
	}
	
	public byte[] getSignedRawDataBytes() {
		return pkcs7Verifier.getSignedRawDataBytes();
	}
}
