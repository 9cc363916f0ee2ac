/*
 * Wraps a PKCS7VerifyIF result and exposes its signer certificates, signed parameters, nonces and
 * provider transaction data, mostly by passing calls straight through to that verifier. On top of
 * this it adds identity checks. verifyCi uses checkCi to pick a per-provider comparison of a
 * caller-supplied CI against data in the signature or signer certificate. verifyVid checks an
 * identity number against the signer certificate through VIDChecker. Many accessors branch on
 * getSignedDataProvider() and return null or false for SignedDataProvider.pki results. A
 * certificate set with setManualSignerCert replaces the verifier's in every later
 * getSignerCertificate call, so the UID-based CI check and the VID checks use it too.
 */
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
 * Declared abstract but has no abstract methods, so a subclass only has to pass its constructor
 * arguments through.
 */
public abstract class SignVerifierResultHandler {

    /**
     * Source of nearly every value this class returns; the constructors set it.
     */
    protected PKCS7VerifyIF pkcs7Verifier;
    /**
     * When non-null, getSignerCertificate returns this instead of the verifier's certificate.
     */
    private X509Certificate manualSignerCert;
    /**
     * Null after the one-argument constructor; the catch blocks in verifyCi and verifyVid fill it
     * with the default configuration before wrapping a CryptoException.
     */
    private BradezoConfig bradezoConfig;

    /**
     * The keys of the map that getTossCiInfo builds and isMatchedTossCi reads: the certificate's
     * hash algorithm identifier and its stored hashed VID bytes.
     */
    private static final String CERT_CI_INFO_MAP_KEY_HASH_ALG = "hashAlg";
    private static final String CERT_CI_INFO_MAP_KEY_CALCULATED_CI = "calCi";

    static final String KEY_NAME_CERT_STORE_MEDIA_TYPE = "__CERT_STORE_MEDIA_TYPE";
    static final String KEY_NAME_USER_CONFIRM_FORMAT = "__USER_CONFIRM_FORMAT";
    static final String KEY_NAME_DELFINO_NONCE = "__DELFINO_NONCE";

    /**
     * Maps digest OIDs to JCA algorithm names for getDigestAlgName; the static block fills it once
     * and it is only read afterwards.
     */
    private static final HashMap<String, String> digestAlgs = new HashMap<>();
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

    public SignVerifierResultHandler(PKCS7VerifyIF pkcs7Verifier) {
        this.pkcs7Verifier = pkcs7Verifier;
    }

    public SignVerifierResultHandler(PKCS7VerifyIF pkcs7Verifier, BradezoConfig bradezoConfig) {
        this.pkcs7Verifier = pkcs7Verifier;
        this.bradezoConfig = bradezoConfig;
    }

    protected CertStore getCertStore() {
        return this.pkcs7Verifier.getCertStore();
    }

    protected String getCertStoreMediaType() {
        return this.pkcs7Verifier.getCertStoreMediaType();
    }

    public byte[] getEncoded() {
        return this.pkcs7Verifier.getEncoded();
    }

    protected String getUserConfirmFormat() throws CryptoException {
        return this.pkcs7Verifier.getUserConfirmFormatRawData();
    }

    protected String getSignedParameter(String key) {
        return this.pkcs7Verifier.getSignedParameter(key);
    }

    protected Map getSignedParameterMap() {
        return this.pkcs7Verifier.getSignedParameterMap();
    }

    protected Enumeration getSignedParameterNames() {
        return this.pkcs7Verifier.getSignedParameterNames();
    }

    protected String[] getSignedParameterValues(String name) {
        return this.pkcs7Verifier.getSignedParameterValues(name);
    }

    protected Map<String, byte[]> getMessageDigestMap() {
        return this.pkcs7Verifier.getMessageDigestMap();
    }

    /**
     * Returns the manual override when one has been set, otherwise the verifier's signer
     * certificate.
     */
    public X509Certificate getSignerCertificate() {
        if (this.manualSignerCert != null) {
            return this.manualSignerCert;
        }
        return this.pkcs7Verifier.getSignerCertificate();
    }

    public X509Certificate[] getSignerCertificates() {
        return this.pkcs7Verifier.getSignerCertificates();
    }

    public List<SignerInfoResult> getSignerInfoResults() {
        return this.pkcs7Verifier.getSignerInfoResults();
    }

    /**
     * Uses String.equals, so case and whitespace must match the raw format exactly.
     */
    public boolean verifyUserConfirmFormat(String expectedUserConfirmFormat) throws CryptoException {
        boolean result = false;
        if (getUserConfirmFormat().equals(expectedUserConfirmFormat)) {
            result = true;
        }
        return result;
    }

    protected String getUserConfirmFormatRawData() throws CryptoException {
        return this.pkcs7Verifier.getUserConfirmFormatRawData();
    }

    protected String getSignedRawData() {
        return this.pkcs7Verifier.getSignedRawData();
    }

    protected String getOriginSignedRawData() {
        return this.pkcs7Verifier.getOriginSignedRawData();
    }

    protected String getDelfinoNonce() throws CryptoException {
        return this.pkcs7Verifier.getDelfinoNonce();
    }

    /**
     * A null result means either no provider is set or the data is plain pki; any other value is
     * the provider's own name.
     */
    public String getProvider() {
        SignedDataProvider signedDataProvider = this.pkcs7Verifier.getSignedDataProvider();
        if (signedDataProvider == null || signedDataProvider == SignedDataProvider.pki) {
            return null;
        }
        return signedDataProvider.getSignedDataProvider();
    }

    protected Map<String, Object> getProviderRawResponse() {
        return this.pkcs7Verifier.getRawResultData();
    }

    public String getPKCS7SignedData() {
        return this.pkcs7Verifier.getPkcs7RawMessage();
    }

    /**
     * pki signed data is rejected before any comparison with CI_CHECK_NOT_SUPPORTED. A
     * CryptoException from checkCi reaches the caller wrapped in a DelfinoServiceException.
     */
    protected boolean verifyCi(String ci) throws DelfinoServiceException {
        if (this.pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.pki) {
            CryptoException e = new CryptoException(CryptoException.CI_CHECK_NOT_SUPPORTED,
                    "the signed-data(PKCS7) requested for verification does not support 'verifyCi()' function.");
            throw new DelfinoServiceException(e, this.bradezoConfig);
        }
        boolean isVerified = false;
        try {
            isVerified = checkCi(ci);
        } catch (CryptoException e) {
            if (this.bradezoConfig == null) {
                this.bradezoConfig = BradezoConfig.getDefaultConfiguration();
            }
            throw new DelfinoServiceException(e, this.bradezoConfig);
        }

        return isVerified;
    }

    /**
     * Same wrapping as verifyCi, but without a provider check; isValidVID decides what counts as a
     * usable random value.
     */
    protected boolean verifyVid(String idn, String vidRandom) throws DelfinoServiceException {
        boolean isVerified = false;
        try {
            isVerified = isValidVID(idn, vidRandom);
        } catch (CryptoException e) {
            if (this.bradezoConfig == null) {
                this.bradezoConfig = BradezoConfig.getDefaultConfiguration();
            }
            throw new DelfinoServiceException(e, this.bradezoConfig);
        }

        return isVerified;
    }

    /**
     * pki data is never CI-verifiable. For toss, a LOGIN sign type needs a non-empty CI and any
     * other sign type needs a non-empty vid random. Every other provider counts as verifiable
     * without further checks.
     */
    protected boolean isVerifiableCi() {
        if (this.pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.pki) {
            return false;
        }

        if (this.pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.toss) {
            if (this.pkcs7Verifier.getSignType().equals("LOGIN")) {
                if (this.pkcs7Verifier.getCi() == null || this.pkcs7Verifier.getCi().getBytes().length == 0) {
                    return false;
                }
            } else {
                if (this.pkcs7Verifier.getVidRandom() == null || this.pkcs7Verifier.getVidRandom().getBytes().length == 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Only pki data can be VID-checked. Even then the answer is false when any issuer O value
     * starts with "KAKAO" or any subject OU starts with "TOSS", compared case-insensitively.
     * Non-pki providers always get false.
     */
    protected boolean isVerifiableVid() {
        if (this.pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.pki) {
            List<String> issuerDnOValueList = CertUtil.getIssuerEntryList(getSignerCertificate(), "O");
            if (issuerDnOValueList != null && issuerDnOValueList.size() > 0) {
                for (String oValue : issuerDnOValueList) {
                    if (oValue.toUpperCase().startsWith("KAKAO")) {
                        return false;
                    }
                }
            }

            List<String> subjectDnOuValueList = CertUtil.getSubjectEntryList(getSignerCertificate(), "OU");
            if (subjectDnOuValueList != null && subjectDnOuValueList.size() > 0) {
                for (String ouValue : subjectDnOuValueList) {
                    if (ouValue.toUpperCase().startsWith("TOSS")) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns null for pki data, where the verifier carries no sign type; otherwise the verifier's
     * sign type as text.
     */
    protected String getSignType() {
        String signType = null;
        if (this.pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.pki) {
            return signType;
        }
        
        signType = this.pkcs7Verifier.getSignType().toString();
        return signType;
    }

    /**
     * Returns null for pki data; otherwise the verifier's completion time.
     */
    protected Long getCompltedAt() {
        Long completedAt = null;
        if (this.pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.pki) {
            return completedAt;
        }
        
        completedAt = this.pkcs7Verifier.getCompletedAt();
        return completedAt;
    }
    
    /**
     * Returns null for pki data; otherwise the verifier's transaction id. saveTxInfo relies on
     * this.
     */
    protected String getTxId() {
        String txId = null;
        if (this.pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.pki) {
            return txId;
        }
        
        txId = this.pkcs7Verifier.getTxId();
        return txId;
    }

    /**
     * Returns true only when the txId is non-empty, a VpcgSignResultService is available and its
     * saveTxInfo call does not throw VpcgSignResultException. Otherwise it returns false and
     * nothing is raised.
     */
    protected boolean saveTxInfo(String userId, String serviceCode) {
        boolean result = false;
        String txId = getTxId();
        if (txId != null && txId.getBytes().length != 0) {
            VpcgSignResultService vpcgSignResultService = this.pkcs7Verifier.getVpcgSignResultService();
            if (vpcgSignResultService != null) {
                try {
                    vpcgSignResultService.saveTxInfo(txId, userId, serviceCode);
                    result = true;
                } catch (VpcgSignResultException e) {
                    // failure is reported through the false result
                }
            }
            return result;
        }

        return result;
    }

    /**
     * Walks the signer infos in order and stops at the first one whose IDN/R pair can be
     * extracted. Element 1 of that pair is the base64 random value. Returns null when there are no
     * signer infos or none yields a pair.
     */
    protected String getVidRandom() {
        List<SignerInfoResult> signerInfoResultList = getSignerInfoResults();
        List<String> idnAndVidRandomList = null;
        String b64VidRandom = null;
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

            return b64VidRandom;
        }

        return null;
    }

    protected String getNonce(String nonceKeyName) throws CryptoException {
        return this.pkcs7Verifier.getNonce(nonceKeyName);
    }

    /**
     * Passing null restores the verifier's certificate. getTossCiInfo reads the verifier's
     * certificate directly, so the override does not reach that path.
     */
    public void setManualSignerCert(X509Certificate manualSignerCert) {
        this.manualSignerCert = manualSignerCert;
    }

    /**
     * Picks the comparison by provider. Any provider without a branch here yields false.
     */
    private boolean checkCi(String userCi) throws CryptoException {
        boolean isMatched = false;
        if (this.pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.kakao) {
            isMatched = isMatchedKaKaoCi(userCi, getSignerCertificate());
        } else if (this.pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.toss) {
            // A LOGIN result carries the CI itself, so a plain equality check is enough. Other
            // sign types must go through the hashed VID comparison.
            if (this.pkcs7Verifier.getSignType().equals("LOGIN")) {
                return userCi.equals(this.pkcs7Verifier.getCi());
            }
            String vidRandom = this.pkcs7Verifier.getVidRandom();
            isMatched = isMatchedTossCi(userCi, vidRandom);
        } else if (this.pkcs7Verifier.getSignedDataProvider() == SignedDataProvider.naver) {
            return userCi.equals(this.pkcs7Verifier.getCi());
        }

        return isMatched;
    }

    // The certificate's UID is the hex SHA-256 of the decoded CI followed by the certificate serial number
    private static boolean isMatchedKaKaoCi(String userCi, X509Certificate signerCert) throws CryptoException {
        // The hash input is the decoded CI bytes followed by the serial's two's-complement bytes.
        // For example, a 32-byte CI and serial 128 (bytes 00 80, because of the sign byte) give a
        // 34-byte input.
        byte[] bExpectedCi = Base64.decode(userCi);
        byte[] bSerialNumber = signerCert.getSerialNumber().toByteArray();

        byte[] inputData = new byte[bExpectedCi.length + bSerialNumber.length];

        System.arraycopy(bExpectedCi, 0, inputData, 0, bExpectedCi.length);
        System.arraycopy(bSerialNumber, 0, inputData, bExpectedCi.length, bSerialNumber.length);

        MessageDigest md = null;
        byte[] hashedValue = null;
        try {
            // SHA-256 is requested from BradezoProvider explicitly instead of the default JCA
            // provider list.
            md = MessageDigest.getInstance("SHA-256", new BradezoProvider());
            md.update(inputData);
            hashedValue = md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CryptoException.CI_VERIFY, "[KAKAO]not supported SHA-256 algorithm.");
        }

        // The result is compared with String.equals, so the certificate's UID must use the same
        // hex letter case as Hex.encode.
        String calculatedUid = Hex.encode(hashedValue);

        String kakaoCertUid = extractUidFromKakaoCert(signerCert);

        if (kakaoCertUid.equals(calculatedUid)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recomputes the certificate's stored VID from the caller's CI. The CI is SHA-1 hashed into
     * lowercase hex, combined with the random value in a VID structure, encoded, and hashed twice
     * with the certificate's algorithm. The result must match the certificate's hashed data byte
     * for byte.
     */
    private boolean isMatchedTossCi(String userCI, String vidRandom) throws CryptoException {
        Map<String, Object> tossCiInfoMap = getTossCiInfo();
        AlgorithmIdentifier hashAlgId = (AlgorithmIdentifier)tossCiInfoMap.get(CERT_CI_INFO_MAP_KEY_HASH_ALG);
 
        byte[] hashedCi = null;
        try {
            // String.getBytes() uses the platform default charset, so a non-ASCII CI hashes
            // differently across platforms.
            hashedCi = hashSHA1(userCI.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CryptoException.CI_VERIFY, "[TOSS]error has occurred while hashing the parameter user ci.(" + e.getMessage() + ")");
        }

        String hexEncHashedCi = Hex.encode(hashedCi).toLowerCase();
        
        String orignVidRandom = null;
        try {
            orignVidRandom = new String(Base64.decode(vidRandom), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(CryptoException.CI_VERIFY, "[TOSS]error has occurred while converting vid-random(UTF-8 encoding)." + "(" + e.getMessage() + ")");
        }

        VID vid = new VID();
        vid.setCi(hexEncHashedCi);
        vid.setRandom(Base64.decode(orignVidRandom));

        byte[] vidEncoedValue;
        try {
            vidEncoedValue = vid.getEncoded();
        } catch (IOException e) {
            throw new CryptoException(CryptoException.CI_VERIFY, "[TOSS]error has occurred while generating the ci and vid-random converted value."
                                            + "(" + e.getMessage() + ")");
        }

        byte[] calcVIDValue;
        try {
            // With a count of 2 this computes H(H(encoded VID)), because digest() resets the
            // MessageDigest after each round.
            calcVIDValue = hash(vidEncoedValue, 2, hashAlgId);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CryptoException.CI_VERIFY, "[TOSS]error has occurred while generating the ci and vid-random converted value using hash agorithm."
                                            + "(" + e.getMessage() + ")");
        }

        // Arrays.equals gives false when either array is null or the lengths differ.
        byte[] ciFromProvider = (byte[])tossCiInfoMap.get(CERT_CI_INFO_MAP_KEY_CALCULATED_CI);
        return Arrays.equals(calcVIDValue, ciFromProvider);
    }

    /**
     * Finds the IdentifyData inside the verifier's subject alternative name and returns its VID
     * hash algorithm and hashed data under the two map keys. Returns null when no matching entry
     * exists.
     */
    private Map<String, Object> getTossCiInfo() throws CryptoException {
        Map<String, Object> certTossCiInfoMap = null;
        byte[] certCi = null;
        byte[] bytes = pkcs7Verifier.getSignerCertificate().getExtensionValue(Extension.subjectAlternativeName.getId());

        GeneralNames generalNames = null;
        try {
            generalNames = GeneralNames.getInstance(X509ExtensionUtil.fromExtensionValue(bytes));
        } catch (IOException e) {
            throw new CryptoException(CryptoException.CI_VERIFY, "[TOSS]error has occurred while generating the ci and vid-random converted value." + "(" + e.getMessage() + ")");
        }

        // the identity data sits in an otherName entry of the subject alternative name
        IdentifyData identifyData = null;
        for (GeneralName generalName : generalNames.getNames()) {
            // Tag 0 in a GeneralName is otherName. Its value is read as a sequence of a type OID
            // at index 0 followed by the data at index 1.
            if (generalName.getTagNo() == 0) {
                if (!(generalName.getName() instanceof DLSequence)) {
                    continue;
                }
                DLSequence name = (DLSequence)generalName.getName();
                ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)name.getObjectAt(0);
                if (oid.getId().equals(IdentifyData.OID)) {
                    identifyData = IdentifyData.getInstance(name.getObjectAt(1));
                    break;
                }
            }
        }

        if (identifyData == null) {
            return null;
        }

        certCi = identifyData.getUserInfo().getVID().getHashedData();
        certTossCiInfoMap = new HashMap<String, Object>();
        certTossCiInfoMap.put(CERT_CI_INFO_MAP_KEY_HASH_ALG, identifyData.getUserInfo().getVID().getHashAlgID());
        certTossCiInfoMap.put(CERT_CI_INFO_MAP_KEY_CALCULATED_CI, certCi);

        return certTossCiInfoMap;
    }

    /**
     * Returns null when count is below 1. Otherwise each round hashes the previous digest,
     * starting from data.
     */
    private static byte[] hash(byte[] data, int count, AlgorithmIdentifier hashAlgId) throws NoSuchAlgorithmException {
        if (count < 1) {
            return null;
        }

        // An OID missing from digestAlgs is passed through unchanged, so MessageDigest.getInstance
        // throws NoSuchAlgorithmException unless some installed provider accepts the raw OID
        // string.
        MessageDigest md = MessageDigest.getInstance(getDigestAlgName(hashAlgId.getAlgorithm().getId()));
        byte[] digest = data;
        for (int i = 0; i < count; i++) {
            md.update(digest);
            digest = md.digest();
        }

        return digest;
    }

    /**
     * Unlike isMatchedKaKaoCi, this asks the default JCA provider list for the algorithm.
     */
    private static byte[] hashSHA1(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(data);
        byte[] digest = md.digest();

        return digest;
    }

    /**
     * Falls back to the OID string itself, which lets a provider that registers OID aliases still
     * resolve the name.
     */
    private static String getDigestAlgName(String digestAlgOID) {
        String algName = digestAlgs.get(digestAlgOID);

        if (algName != null) {
            return algName;
        } else {
            return digestAlgOID;
        }
    }

    /**
     * Splits the subject DN string on commas, then each RDN on '='. Returns the trimmed value of
     * the first RDN whose key is exactly UID, or null when there is none.
     */
    private static final String extractUidFromKakaoCert(X509Certificate kakaoCert) {
        String subjectDN = kakaoCert.getSubjectDN().getName();
        for (String rdn : subjectDN.split(",")) {
            String[] kv = rdn.split("=");
            String key = kv[0].trim();
            String value = kv[1].trim();
            if ("UID".equals(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * An empty idn throws VID_INVALID_PARAM_IDN_VALUE. A missing random value is taken from the
     * first signer info that yields an IDN/R pair. No signer infos at all gives false rather than
     * an exception. IOException and NoSuchAlgorithmException are rethrown as VID_PARSING_ERROR and
     * CRYPTOGRAPHY_ERROR respectively.
     */
    private boolean isValidVID(String idn, String b64VidRandom) throws CryptoException {
        if (idn == null || idn.length() == 0) {
            throw new CryptoException(CryptoException.VID_INVALID_PARAM_IDN_VALUE, "idn value is empty.");
        }

        try {
            if (b64VidRandom == null || b64VidRandom.getBytes().length == 0) {
                List<SignerInfoResult> signerInfoResultList = this.pkcs7Verifier.getSignerInfoResults();
                List<String> idnAndVidRandomList = null;
                if (signerInfoResultList != null && signerInfoResultList.size() > 0) {
                    for (SignerInfoResult signerInfoResult : signerInfoResultList) {
                        idnAndVidRandomList = SignVerifyWorker.extractIdnAndRvalueFromSignerInfo(signerInfoResult);
                        if (idnAndVidRandomList != null)
                            break;
                    }

                    if (idnAndVidRandomList != null) {
                        b64VidRandom = idnAndVidRandomList.get(1);
                    }

                } else {
                    return false;
                }
            }

            // Reached when the caller gave no random value and no signer info supplied one, or the
            // supplied value was empty.
            if (b64VidRandom == null || b64VidRandom.length() == 0) {
                throw new CryptoException(CryptoException.VID_INVALID_PARAM_RANDOM_VALUE, "random(R) value is empty.");
            }
            // The base64 random value is decoded to raw bytes before VIDChecker compares it,
            // together with idn, against the signer certificate, which may be the manual override.
            return VIDChecker.checkVID(getSignerCertificate(), idn, Base64.decode(b64VidRandom));
        } catch (IOException e) {
            throw new CryptoException(CryptoException.VID_PARSING_ERROR, "인증서의 VID 파싱에 문제가 발생했습니다.", e);
        } catch (NoSuchAlgorithmException nae) {
            throw new CryptoException(CryptoException.CRYPTOGRAPHY_ERROR, "해당 알고리즘을 발견하지 못했습니다.", nae);
        }
    }
}
