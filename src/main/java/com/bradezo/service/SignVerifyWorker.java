/*
 * Base for signature verification workers. verifyPKCS7 builds a PKCS7 verifier for the message,
 * checks the signer certificate's policy, path and optionally OCSP status, and finally runs the
 * subclass hook verifyOptionalData. The pkcs7Verifier and certificateVerifier fields are set
 * during that sequence and are read by subclasses, so the hook runs only after both exist.
 * Providers other than pki skip the policy and OCSP checks and get path validation with type 0. A
 * static helper pulls an idn and a base64 R value from a signer's unsigned attributes for the VID
 * checks.
 */
package com.bradezo.service;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CertificateVerifier;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.SignerInfoResult;
import com.bradezo.crypto.ocsp.OcspException;
import com.bradezo.crypto.ocsp.OcspInitializeException;
import com.bradezo.crypto.ocsp.OcspManager;
import com.bradezo.crypto.ocsp.response.CertStatusInfo;
import com.bradezo.crypto.ocsp.response.OcspResponseResult;
import com.bradezo.crypto.ocsp.transport.OcspTransportException;
import com.bradezo.crypto.pkcs7.PKCS7VerifyDefaultImpl;
import com.bradezo.crypto.pkcs7.PKCS7VerifyIF;
import com.bradezo.crypto.pkcs7.PKCS7VerifyWithVpcg;
import com.bradezo.crypto.pkcs7.PKCS7VerifyWithVpcgAgent;
import com.bradezo.crypto.pkcs7.SignedDataProvider;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import com.bradezo.util.Base64;
import com.bradezo.vpcg.VpcgConfig;

import java.net.UnknownServiceException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * SignVerifyWorker
 * 
 */
abstract class SignVerifyWorker {
	// VPCG Configuration information
	protected BradezoConfig bradezoConfig;
	/**
	 * Non-null only when VPCG is enabled in "lib" mode, and verifySignedData uses it to pick the
	 * in-process VPCG verifier.
	 */
	protected VpcgConfig vpcgConfig;
	/**
	 * Created in verifyPollicy for the signer certificate, so it stays null when only the
	 * two-argument verifyPKCS7 runs.
	 */
	protected CertificateVerifier certificateVerifier;
	/**
	 * Replaced on each verifySignedData call, so a worker holds the state of the last verified
	 * message only.
	 */
	protected PKCS7VerifyIF pkcs7Verifier;

	// use optional field of signed data
	abstract protected void verifyOptionalData() throws CryptoException;

	// @throws NullPointerException if bradezoConfig is null
	SignVerifyWorker(BradezoConfig bradezoConfig) {
		this.bradezoConfig = bradezoConfig;
		// check 'VPCG Environment'
		if(bradezoConfig.getUseVPCG() && bradezoConfig.getVpcgMode().equals("lib")){
			// read VPCG Configuration Info
			this.vpcgConfig = this.bradezoConfig.getVpcgConfig();
		}		
	}

	// verify signed data only
	final void verifyPKCS7(String pkcs7, String encoding) throws CryptoException {
		// Builds the verifier only; no policy, path, status or optional-data check runs.
		verifySignedData(pkcs7, encoding);             // verify
	}

	// @throws com.bradezo.crypto.CryptoException
	final void verifyPKCS7(String pkcs7, String encoding, int certStatusCheckType) throws CryptoException {
		verifySignedData(pkcs7, encoding);
		// The try starts after verifySignedData, so a failure while building the verifier is
		// rethrown without the raw message attached.
		try {
			// This must run before path validation and verifyOptionalData, because it creates
			// certificateVerifier, which both of them use.
			verifyPollicy(pkcs7Verifier.getSignerCertificate());
			if(pkcs7Verifier.getSignedDataProvider() != SignedDataProvider.pki){
				// pki가 아닌 provider는 status check 없이 path만 검증한다
				verifyCertificatePath(0);
			} else {
				// 공인 인증 검증
				verifyCertificatePath(certStatusCheckType);
				
				// revolcation ocsp checking process
				if (SignVerifier.CERT_STATUS_CHECK_TYPE_OCSP == certStatusCheckType) {
					verifyCertStatusByOcsp(pkcs7Verifier.getSignerCertificate(), bradezoConfig);
				}
			}
			
			// Subclass checks run last, so any failed certificate check stops them from running.
			verifyOptionalData();
		} catch (CryptoException e) {
			// 실패했을때에만 원본 서명데이터를 CryptoException에 넣어둔다.
			e.setPkcs7SignedData(pkcs7Verifier.getPkcs7RawMessage());
			// Any CryptoException from the steps above carries the raw PKCS7 message when
			// rethrown, while other exception types pass through unchanged.
			throw e;
		}
	}

	// Verify : PKCS7 Signed message 
	// [default rule] 
	private void verifySignedData(String pkcs7, String encoding) throws CryptoException {
		// If vpcgConfig is set (VPCG in lib mode), PKCS7VerifyWithVpcg is used. If VPCG is enabled
		// in any other mode, the agent variant is used, and if VPCG is off, the default
		// implementation is used.
		if (vpcgConfig == null) {
			if (bradezoConfig.getUseVPCG()){
				pkcs7Verifier = new PKCS7VerifyWithVpcgAgent(pkcs7, encoding, bradezoConfig);
			} else {
				pkcs7Verifier = new PKCS7VerifyDefaultImpl(pkcs7, encoding);	
			}
		} else {
			pkcs7Verifier = new PKCS7VerifyWithVpcg(pkcs7, encoding, bradezoConfig, vpcgConfig);
		}
	}

	// @throws com.bradezo.crypto.CryptoException if policy is not allowed(resultCode: -301)
	private void verifyPollicy(X509Certificate userCert) throws CryptoException {
		// 패스 권한 정책 검증
		// pki가 아닌 provider는 권한정책 검증을 건너뛴다
		boolean isAllowPolicy = false;
		// The verifier is built before the provider check, so path validation and the VID checks
		// have it even when non-pki providers skip the policy check.
		certificateVerifier = new CertificateVerifier(userCert, bradezoConfig);
		if (pkcs7Verifier!=null && pkcs7Verifier.getSignedDataProvider() != SignedDataProvider.pki) {
			return;
		}
		
		isAllowPolicy = certificateVerifier.isAllowCertificatePolicy();
		if (!isAllowPolicy) {
			throw new CryptoException(CryptoException.OID_CHECK_FAIL, "is not allowed policy.");
		}
	}

	private void verifyCertificatePath(int certStatusCheckType) throws CryptoException {
		// CRL checking is requested from path validation only for CERT_STATUS_CHECK_TYPE_CRL;
		// every other type validates the path with false.
		if ( SignVerifier.CERT_STATUS_CHECK_TYPE_CRL == certStatusCheckType ) {
			certificateVerifier.verifyPathValidation(true);
		} else {
			certificateVerifier.verifyPathValidation(false);
		}
	}

	/**
	 * Asks the OcspManager built from the config for the certificate's status and maps each
	 * failure type to its own CryptoException code. Any status other than REVOKED, UNKNOWN or
	 * NO_STATUS returns normally.
	 */
	protected static void verifyCertStatusByOcsp(X509Certificate userCert, BradezoConfig bradezoConfig) throws CryptoException {

		OcspManager ocspManager = null;
		OcspResponseResult ocspResponseResult = null;
		try {
			ocspManager = OcspManager.getInstance(bradezoConfig);
    		ocspResponseResult = ocspManager.getCertStatus(userCert);
		} catch (OcspInitializeException e) {
			throw new CryptoException(CryptoException.OCSP_INITIALIZED_ERROR, "error has occured while initializing ocsp config. check config file.", e);
		} catch (UnknownServiceException e) {
			throw new CryptoException(CryptoException.OCSP_NOT_RESPONSE_MESSAGE_ERROR, "received message is not ocsp response. check ocsp responder config.", e);
		} catch (OcspException e) {
			// The init-failure code is tested before the ranges. For example, -10150 lies between
			// -10101 and -10200 and maps to a request error, -10250 is at or below -10201 and maps
			// to a response error, and -10050 falls through to the general error.
			if ( e.getErrorCode() == OcspException.OCSP_INITIALIZED_FAIL ){
				throw new CryptoException(CryptoException.OCSP_INITIALIZED_ERROR, "error has occured while initializing ocsp config. check config file.", e);
    	    } else if ( -10101 >= e.getErrorCode() && -10201 < e.getErrorCode() ) {
    	    	throw new CryptoException(CryptoException.OCSP_GENERATE_REQUEST_ERROR, "error has occured while generating ocsp request message." + "[" + e.getErrorCode() + "]", e);
    	    } else if ( -10201 >= e.getErrorCode() ) {
				throw new CryptoException(CryptoException.OCSP_HANDLE_RESPONSE_ERROR, "error has occured while handling ocsp response message." + "[" + e.getErrorCode() + "]", e);
			}
    	    throw new CryptoException(CryptoException.OCSP_GENERAL_ERROR, "error has occured while handling ocsp message." + "[" + e.getErrorCode() + "]", e);
		} catch (OcspTransportException e) {
			throw new CryptoException(CryptoException.OCSP_TRANSPORT_ERROR, "error has occured while transporing ocsp message.", e);
		}

		if ( ocspResponseResult.getCertStatusInfo() == CertStatusInfo.REVOKED ) {
			throw new CryptoException(CryptoException.OCSP_RESULT_REVOKED, "certificate has revoked.");                                                   
		} else if ( ocspResponseResult.getCertStatusInfo() == CertStatusInfo.UNKNOWN ) {
			throw new CryptoException(CryptoException.OCSP_RESULT_UNKNOWN, "ocsp responder has no status information for that certificate.");             
		} else if ( ocspResponseResult.getCertStatusInfo() == CertStatusInfo.NO_STATUS ) {
			throw new CryptoException(CryptoException.OCSP_RESULT_NO_STATUS, "response message has no certificate status.");
		}
	}

	// VID unsigned attribute에서 idn과 R값을 꺼낸다
	// 결과는 [idn, R(base64)], 없으면 null
    public static final List<String> extractIdnAndRvalueFromSignerInfo(SignerInfoResult signerInfoResult) {
        List<String> result = null;
        String idn = null;
        String vidRandom = null;
        // Passing true selects the unsigned attributes.
        List<String> attTypeList = signerInfoResult.getAttributeTypes(true); // get unsignedAttributes
        boolean existIdnAndRValue = false;
        if (attTypeList != null && attTypeList.size() > 0) {
            for (String attrType : attTypeList) {
                // The loop stops after the first matching attribute, so any later match is
                // ignored.
                if (existIdnAndRValue) break;
                if ("1.2.410.200005.1.10.1".equalsIgnoreCase(attrType)) {
                    Attribute attr = signerInfoResult.getUnsignedAttribute(attrType);
                    ASN1Set asn1Set = attr.getAttrValues();
                    Enumeration<?> elements = asn1Set.getObjects();
                    // Only the first attribute value is read. It must be an OCTET STRING wrapping
                    // a DER SEQUENCE whose element 0 is a PrintableString idn and whose element 1
                    // is a BIT STRING holding R.
                    if (elements.hasMoreElements()) {
                        Object obj = elements.nextElement();
                        ASN1OctetString octStr = DEROctetString.getInstance(obj);
                        ASN1Sequence seq = DERSequence.getInstance(octStr.getOctets());
                        DERPrintableString idnString = DERPrintableString.getInstance(seq.getObjectAt(0));
                        idn = idnString.getString();
                        DERBitString rValue = DERBitString.getInstance(seq.getObjectAt(1));
                        // R is returned base64-encoded, which is the form the VID workers pass to
                        // isValidVID.
                        vidRandom = Base64.encode(rValue.getBytes());
                        existIdnAndRValue = true;
                    }
                }
            }
        }
        
        // The result is [idn, R] at indexes 0 and 1, or null when no matching attribute with a
        // value is found.
        if (existIdnAndRValue) {
            result = new ArrayList<String>();
            result.add(0, idn);
            result.add(1, vidRandom);
        }
        
        return result;
    }
}
