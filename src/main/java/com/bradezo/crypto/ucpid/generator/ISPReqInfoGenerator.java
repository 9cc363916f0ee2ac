/*
 * Builds the ISP request part of a UCPID request and signs it as CMS signed-data. genISPReqInfo
 * turns plain Java values into ASN.1 fields and parses the caller's already signed person-info
 * request back into a ContentInfo. The genSignedISPReqInfo overloads pass that ISPReqInfo to
 * _genSignedISPReqInfo, which encodes it, signs it with the ISP signing key and embeds both the
 * content and the signing certificate. The resulting encoded ContentInfo is what
 * UCPIDRequestGenerator.genUCPIDRequest takes as signedISPReqInfo, and every method is static with
 * no shared state.
 */
package com.bradezo.crypto.ucpid.generator;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.ucpid.UCPIDException;
import com.bradezo.crypto.ucpid.request.ISPReqInfo;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.Certificate;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * UCPID 요청메시지 중 ISPReqInfo를 작성하기 위한 assist class
 */
public class ISPReqInfoGenerator {
    
	/**
	 * Each argument becomes its ASN.1 counterpart in the order the ISPReqInfo constructor takes
	 * them, while ispKmCert is passed on unchanged. signedPersonInfoReq must be an encoded
	 * ContentInfo, such as the bytes from PersonInfoReqGenerator.genSignedPersonInfoReq, or the
	 * parse below fails.
	 */
	public static ISPReqInfo genISPReqInfo(int version, String ucpidNonce, String cpRequestNumber, Certificate ispKmCert, byte[] signedPersonInfoReq){
	
		ASN1Integer _ucpidVersion = new ASN1Integer(version);
		// The nonce is stored as the raw bytes of the string in the platform default charset, not
		// as a text type.
		DEROctetString _ucpidNonce = new DEROctetString(ucpidNonce.getBytes());
		DERPrintableString _cpRequestNumber = new DERPrintableString(cpRequestNumber);
		ContentInfo _signedPersonInfoReq = ContentInfo.getInstance(signedPersonInfoReq);
		
		ISPReqInfo ispReqInfo = new ISPReqInfo(_ucpidVersion, _ucpidNonce, _cpRequestNumber, ispKmCert, _signedPersonInfoReq);
		
		return ispReqInfo;
    }
	
	public static ISPReqInfo genISPReqInfo(String ucpidNonce, String cpRequestNumber, Certificate ispKmCert, byte[] signedPersonInfoReq){
		// Same as the overload above with the version fixed at 2.
		return genISPReqInfo(2, ucpidNonce, cpRequestNumber, ispKmCert, signedPersonInfoReq);
    }
	
	/**
	 * SignedIspReqInfo를 생성한다.
	 * @param int version
	 * @param String ucpidNonce
	 * @param String cpRequestNumber
	 * @param Certificate ispKmCert
	 * @param byte[] signedPersonInfoReq
	 * @param X509Certificate ispSignCert
	 * @param PrivateKey ispSignPriKey
	 */
	public static final byte[] genSignedISPReqInfo(
			int version,
			String ucpidNonce, 
			String cpRequestNumber, 
			Certificate ispKmCert, 
			byte[] signedPersonInfoReq,
			X509Certificate ispSignCert,
			PrivateKey ispSignPriKey) throws UCPIDException, IOException {
		
			ISPReqInfo ispReqInfo = genISPReqInfo(version, ucpidNonce, cpRequestNumber, ispKmCert, signedPersonInfoReq);
			// toASN1Structure wraps the signed-data in a ContentInfo, so the returned bytes carry
			// the signed-data content type rather than a bare SignedData.
			ContentInfo signedISPReqInfo = _genSignedISPReqInfo(ispSignCert, ispSignPriKey, ispReqInfo).toASN1Structure();
			
			// An encoding failure surfaces as IOException here, unlike the X509Certificate
			// overload, which wraps it in a UCPIDException.
			return signedISPReqInfo.getEncoded("DER");
	}
	
	/**
	 * SignedIspReqInfo를 생성한다.
	 * @param String ucpidNonce
	 * @param String cpRequestNumber
	 * @param org.bouncycastle.asn1.x509.Certificate ispKmCert
	 * @param byte[] signedPersonInfoReq
	 * @param X509Certificate ispSignCert
	 * @param PrivateKey ispSignPriKey
	 */
	public static final byte[] genSignedISPReqInfo(
			String ucpidNonce, 
			String cpRequestNumber, 
			Certificate ispKmCert, 
			byte[] signedPersonInfoReq,
			X509Certificate ispSignCert,
			PrivateKey ispSignPriKey) throws UCPIDException, IOException {
		
			// Uses the default version 2 and is otherwise identical to the overload above.
			ISPReqInfo ispReqInfo = genISPReqInfo(ucpidNonce, cpRequestNumber, ispKmCert, signedPersonInfoReq);
			ContentInfo signedISPReqInfo = _genSignedISPReqInfo(ispSignCert, ispSignPriKey, ispReqInfo).toASN1Structure();
			
			return signedISPReqInfo.getEncoded("DER");
	}
	
	/**
	 * SignedIspReqInfo를 생성한다.
	 * @param String ucpidNonce
	 * @param String cpRequestNumber
	 * @param X509Certificate ispKmCert
	 * @param byte[] signedPersonInfoReq
	 * @param X509Certificate ispSignCert
	 * @param PrivateKey ispSignPriKey
	 */
	public static final byte[] genSignedISPReqInfo(String ucpidNonce, String cpRequestNumber, X509Certificate ispKmCert, byte[] signedPersonInfoReq, X509Certificate ispSignCert, PrivateKey ispSignPriKey) throws UCPIDException{
        
        Certificate cert = null;
        
        try{
        	// The key-management certificate arrives in JCA form and is converted to the Bouncy
        	// Castle ASN.1 form that ISPReqInfo holds; any failure is reported with its own
        	// load-certificate error code.
        	cert = CertUtil.convertCertficiate(ispKmCert);
        }catch(Exception e){
        	int errCode = UCPIDException.UCPID_REQ_ISP_REQ_INFO_LOAD_KM_CERT;
        	String errMsg = "error has occured while loading isp-km-cert.";
        	
        	throw new UCPIDException(errCode, errMsg, e);
        }
        
        ISPReqInfo ispReqInfo = genISPReqInfo(ucpidNonce, cpRequestNumber, cert, signedPersonInfoReq);
        ContentInfo signedISPReqInfo = _genSignedISPReqInfo(ispSignCert, ispSignPriKey, ispReqInfo).toASN1Structure();
        
        try{
        	return signedISPReqInfo.getEncoded();
        }catch(IOException e){
        	int errCode = UCPIDException.UCPID_REQ_ISP_REQ_INFO_GET_ENCODED_FROM_SIGNED_DATA;
        	String errMsg = "error has occured while encoding the singed-isp-req-info.";
        	
        	throw new UCPIDException(errCode, errMsg, e);
        }
        
    }
	
	/**
	 * Signs the encoding of ispReqInfo with ispSignPriKey and returns signed-data that carries the
	 * content itself and the signer certificate. Each step has its own try block, so a failure
	 * maps to a distinct UCPIDException code that tells the caller which stage broke.
	 */
	private static final CMSSignedData _genSignedISPReqInfo(X509Certificate ispSignCert, PrivateKey ispSignPriKey, ISPReqInfo ispReqInfo) throws UCPIDException {
        
        byte[] tbsData = null;
        
        try{
        	tbsData = ispReqInfo.getEncoded();	
        }catch(IOException e) {
        	int errCode = UCPIDException.UCPID_REQ_ISP_REQ_INFO_GET_ENCODED_FROM_RAW_DATA;
        	String errMsg = "error has occured while fetching the encoded data from ispReqInfo.";
        	
        	throw new UCPIDException(errCode, errMsg, e);
        }
        
        // Built from bytes alone, this processable has the id-data content type, and it is cast to
        // CMSTypedData for generate below.
        CMSProcessable cmsPcs = new CMSProcessableByteArray(tbsData);
        
        CMSSignedDataGenerator cmsSignedDataGntr = new CMSSignedDataGenerator();
        
        try{
        	// CertUtil picks the signature algorithm from the signing certificate, and the named
        	// JCA provider does the signing, so it must be registered. An unknown provider or a
        	// key that does not fit the algorithm is reported as the add-signer-info error.
        	cmsSignedDataGntr.addSignerInfoGenerator(
        			new JcaSimpleSignerInfoGeneratorBuilder().setProvider("Bradezo").build(CertUtil.getSigAlgNameForOwnKey(ispSignCert), ispSignPriKey, ispSignCert));
        }catch(Exception e){
        	
        	int errCode = UCPIDException.UCPID_REQ_ISP_REQ_INFO_SIGNED_DATA_ADD_SIGNER_INFO;
        	String errMsg = "error has occured while adding signer-info to signed-data-generator.";
        	
        	throw new UCPIDException(errCode, errMsg, e);
        }
        
        // Only the signer's own certificate goes into the signed-data; no chain certificates are
        // added.
        List certList = new ArrayList();
        certList.add(ispSignCert);
        
        JcaCertStore jcaCertStore = null;
        
        try{
        	jcaCertStore = new JcaCertStore(certList);
        }catch(CertificateEncodingException e){
        	
        	int errCode = UCPIDException.UCPID_REQ_ISP_REQ_INFO_SIGNED_DATA_GEN_CERT_STORE;
        	String errMsg = "error has occured while generating cert store.";
        	
        	throw new UCPIDException(errCode, errMsg, e);
        }
        
        CMSSignedData cmsSignedData = null;
        
        try{
        	cmsSignedDataGntr.addCertificates(jcaCertStore);
        }catch(CMSException e){
        	
        	int errCode = UCPIDException.UCPID_REQ_ISP_REQ_INFO_SIGNED_DATA_ADD_USER_CERT;
        	String errMsg = "error has occured while adding the user-sign-cert to signed-data-generator.";
        	
        	throw new UCPIDException(errCode, errMsg, e);
        }
        
        try{
        	// Passing true embeds the signed bytes in the output, so the recipient gets ISPReqInfo
        	// and its signature in one structure.
        	cmsSignedData = cmsSignedDataGntr.generate((CMSTypedData) cmsPcs, true);
        }catch(CMSException e){
        	
        	int errCode = UCPIDException.UCPID_REQ_ISP_REQ_INFO_SIGNED_DATA;
        	String errMsg = "error has occured while generating the signed-data.";
        	
        	throw new UCPIDException(errCode, errMsg, e);    		
        }
       
        return cmsSignedData;

    }
}
