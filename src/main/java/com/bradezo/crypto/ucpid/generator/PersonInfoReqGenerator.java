/*
 * Signs a person-info request as CMS signed-data with the user's signing key, producing the bytes
 * that ISPReqInfoGenerator.genISPReqInfo takes as signedPersonInfoReq. The public method encodes
 * the result as a DER ContentInfo. The private helper works in the same order as
 * ISPReqInfoGenerator._genSignedISPReqInfo: encode the request, add a signer for the user key, add
 * the user certificate, then generate with the content embedded.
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
import com.bradezo.crypto.ucpid.request.PersonInfoReq;
import org.bouncycastle.asn1.cms.ContentInfo;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class PersonInfoReqGenerator {
	/**
	 * An encoding failure of the final ContentInfo escapes as IOException, while each earlier
	 * failure arrives as a UCPIDException.
	 */
	public static final byte[] genSignedPersonInfoReq(X509Certificate userSignCert, PrivateKey userSignPriKey, PersonInfoReq personInfoReq) throws IOException, UCPIDException{
		
        ContentInfo signedPersonInfoReq = _genSignedPersonInfoReq(userSignCert, userSignPriKey, personInfoReq).toASN1Structure();
        
        return signedPersonInfoReq.getEncoded("DER");
    }

    /**
     * Each failing step maps to its own person-info error code, so a caller can tell apart
     * failures in encoding, signer setup, the certificate store, adding the certificate and
     * signing.
     */
    private static final CMSSignedData _genSignedPersonInfoReq(X509Certificate userSignCert, PrivateKey userSignPriKey, PersonInfoReq personInfoReq) throws UCPIDException {
        
        byte[] tbsData = null;
        
        try{
            // These encoded bytes are exactly what gets signed and embedded.
            tbsData = personInfoReq.getEncoded();
        }catch(IOException e){
        	int errCode = UCPIDException.UCPID_REQ_PERSON_INFO_REQ_GET_ENCODED_FROM_RAW_DATA;
        	String errMsg = "error has occured while fetching the encoded data from personInfoReq.";
        	
        	throw new UCPIDException(errCode, errMsg, e);        	
        }
        
        CMSProcessable cmsPcs = new CMSProcessableByteArray(tbsData);
        
        CMSSignedDataGenerator cmsSignedDataGntr = new CMSSignedDataGenerator();
        
        try{
        	// The algorithm comes from the user certificate via CertUtil and the signature from
        	// the named provider; an unknown provider or an unsuitable key is reported as the
        	// add-signer-info error.
        	cmsSignedDataGntr.addSignerInfoGenerator(
        			new JcaSimpleSignerInfoGeneratorBuilder().setProvider("Bradezo").build(CertUtil.getSigAlgNameForOwnKey(userSignCert), userSignPriKey, userSignCert));
        }catch(Exception e){
        	
        	int errCode = UCPIDException.UCPID_REQ_PERSON_INFO_REQ_SIGNED_DATA_ADD_SIGNER_INFO;
        	String errMsg = "error has occured while adding signer-info to signed-data-generator.";
        	
        	throw new UCPIDException(errCode, errMsg, e);
        }
        
        List certList = new ArrayList();
        // The store holds only the user signing certificate, which lets a reader find the signer's
        // public key inside the message.
        certList.add(userSignCert);
        
        JcaCertStore jcaCertStore = null;
        
        try{
        	jcaCertStore = new JcaCertStore(certList);
        }catch(CertificateEncodingException e){
        	
        	int errCode = UCPIDException.UCPID_REQ_PERSON_INFO_REQ_SIGNED_DATA_GEN_CERT_STORE;
        	String errMsg = "error has occured while generating cert store.";
        	
        	throw new UCPIDException(errCode, errMsg, e);
        }
        
        CMSSignedData cmsSignedData = null;
        
        try{
        	cmsSignedDataGntr.addCertificates(jcaCertStore);
        }catch(CMSException e){
        	
        	int errCode = UCPIDException.UCPID_REQ_PERSON_INFO_REQ_SIGNED_DATA_ADD_USER_CERT;
        	String errMsg = "error has occured while adding the user-sign-cert to signed-data-generator.";
        	
        	throw new UCPIDException(errCode, errMsg, e);
        }
        
        try{
        	// Passing true embeds the encoded PersonInfoReq in the signed-data, so the output is
        	// self-contained rather than a detached signature.
        	cmsSignedData = cmsSignedDataGntr.generate((CMSTypedData) cmsPcs, true);
        }catch(CMSException e){
        	
        	int errCode = UCPIDException.UCPID_REQ_PERSON_INFO_REQ_SIGNED_DATA;
        	String errMsg = "error has occured while generating the signed-data.";
        	
        	throw new UCPIDException(errCode, errMsg, e);    		
        }
        
        return cmsSignedData;
    }
}
