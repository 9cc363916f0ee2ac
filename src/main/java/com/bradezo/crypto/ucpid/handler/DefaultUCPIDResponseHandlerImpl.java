/*
 * Processes a UCPID response in stages that share state through instance fields. parse reads the
 * status and, on an okay status, opens the enveloped content-person-info and keeps its recipient
 * list. decrypt tries each recipient with the ISP key-management private key and keeps the first
 * plaintext. process runs parse and then decrypt, reads that plaintext as signed-data, verifies
 * signer certificates and signatures, and extracts PersonInfo. Because intermediate results live
 * in fields, one instance handles one response at a time.
 */
package com.bradezo.crypto.ucpid.handler;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CertificateVerifier;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.ucpid.UCPIDException;
import com.bradezo.crypto.ucpid.UCPIDResponseResult;
import com.bradezo.crypto.ucpid.response.PersonInfo;
import com.bradezo.crypto.ucpid.response.UCPIDResponse;
import com.bradezo.crypto.ucpid.response.UCPIDStatusCode;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.util.Store;
import com.bradezo.util.Hex;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

/**
 * UCPID 응답을 parsing, decrypt, verify 하는 구현체.
 */
public class DefaultUCPIDResponseHandlerImpl implements UCPIDResponseHandler {
    
	/**
	 * Filled by parse and returned by process; its successful flag decides whether process runs
	 * decryption.
	 */
	private UCPIDResponseResult ucpidResponseResult;
    /**
     * Set only when parse sees an okay status; otherwise it stays null or keeps an earlier
     * response's value, so decrypt belongs only after a successful parse.
     */
    private RecipientInformationStore recipients;
    /**
     * Plaintext of the enveloped content, written by decrypt and read by process as encoded
     * signed-data.
     */
    private byte[] recipientData = null;
    private CMSSignedData cmsSignedDataPersonInfo;
    private PersonInfo personInfo;
    private BradezoConfig bradezoConfig;

	public DefaultUCPIDResponseHandlerImpl() {
		// Falls back to the default configuration for certificate path validation.
		this(BradezoConfig.getDefaultConfiguration());
	}

	// bradezoConfig: 응답 서명 인증서의 경로 검증에 쓰는 CA 인증서 저장소의 설정
	public DefaultUCPIDResponseHandlerImpl(BradezoConfig bradezoConfig) {
		this.bradezoConfig = bradezoConfig;
	}
	
	@Override
	public void parse(byte[] ucpidResponseData) throws UCPIDException {
		
		UCPIDResponse ucpidResponse = UCPIDResponse.getInstance(ucpidResponseData);
		
		ucpidResponseResult = new UCPIDResponseResult();
		
		ucpidResponseResult.setUcpidResponse(ucpidResponse);
		ucpidResponseResult.setUcpidStatusCode(ucpidResponse.getStatus().getStatusCode());
		ucpidResponseResult.setStatusString(getStatusString(ucpidResponse.getStatus().getStatusString()));
		
		// Debug output appears only when the system property ucpid.logging equals true, ignoring
		// case.
		if("true".equalsIgnoreCase(System.getProperty("ucpid.logging"))){
        	System.out.println(String.format("[DEBUG][parse()]ucpidResponse.getStatus() : %s", ucpidResponse.getStatus()));
        }
		
		// Only an okay status carries content-person-info; any other status gives a normal,
		// unsuccessful result rather than an exception.
		if(ucpidResponse.getStatus().getStatusCode().hasStatusCode(UCPIDStatusCode.okay)){
			
			if("true".equalsIgnoreCase(System.getProperty("ucpid.logging"))){
	        	System.out.println(String.format("[DEBUG][parse()]status-code : %s", ucpidResponse.getStatus().getStatusCode()));
	        }
						
			ucpidResponseResult.setSuccessful(true);
			
			// An okay status without content is treated as a malformed response.
			if(ucpidResponse.getContentPersonInfo() == null){
				int errCode = UCPIDException.UCPID_RSP_PARSE_MALFORMED;
		    	String errMsg = "there is no content-person-info.";
		    	
		    	throw new UCPIDException(errCode, errMsg);
			}

            CMSEnvelopedData cmsEnvelopedData = null;

            try{
                // The content is re-encoded so CMSEnvelopedData can parse it, and any parse error
                // is reported with the build-enveloped-data code.
                cmsEnvelopedData = new CMSEnvelopedData(ucpidResponse.getContentPersonInfo().getEncoded());
            }catch(Exception e){
                int errCode = UCPIDException.UCPID_RSP_PARSE_BUILD_CMS_ENVL_DATA;
                String errMsg = "error has occured while creating the cms-enveloped-data object from the encoded content-person-info data.";

                throw new UCPIDException(errCode, errMsg, e);
            }

			recipients = cmsEnvelopedData.getRecipientInfos();
			
		}else{
			ucpidResponseResult.setSuccessful(false);
		}
		
	}

	@Override
	public void decrypt(PrivateKey ispKmPriKey) throws UCPIDException {

		Collection c = recipients.getRecipients();

        Iterator it = c.iterator();
        
        while (it.hasNext()) {
            RecipientInformation recipient = (RecipientInformation)it.next();

            try{
                // Each recipient is tried with the ISP key-management key through the named
                // provider; the first one that decrypts wins, and the loop stops.
                recipientData = recipient.getContent(new JceKeyTransEnvelopedRecipient(ispKmPriKey).setProvider(BRADEZO_PROVIDER_NAME));

                if("true".equalsIgnoreCase(System.getProperty("ucpid.logging"))){
                    System.out.println("UCPID response Recipient Content :" + Hex.encode(recipientData));
                }

                break;
                
            }catch (CMSException e){
                // A failure is ignored while more recipients remain, and only the last failure is
                // thrown. With two recipients of which only the second matches the key, the first
                // CMSException is skipped and the second yields recipientData.
                if(it.hasNext()){
                    continue;
                }

                int errCode = UCPIDException.UCPID_RSP_DECRYPT_DATA;
                String errMsg = "error has occured while decrypting content.";

                throw new UCPIDException(errCode, errMsg, e);
            }
        }
	}

	@Override
	public UCPIDResponseResult process(byte[] ucpidResponseData, PrivateKey ispKmPriKey) throws UCPIDException {
		
		parse(ucpidResponseData);
		
		if(ucpidResponseResult.isSuccessful()){
			
			decrypt(ispKmPriKey);

            try {
                // The decrypted bytes may hold either a full ContentInfo or a bare SignedData.
                ASN1Sequence seq = ASN1Sequence.getInstance(recipientData);
                ContentInfo contentInfo = null;
                //ContentInfo 로 감싸지지 않은 SignedData 인 경우 signedData 타입으로 감싼다.
                if (seq.size() <= 2) {
                    contentInfo = ContentInfo.getInstance(seq);
                } else {
                    contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, seq);
                }
                cmsSignedDataPersonInfo = new CMSSignedData(contentInfo);
            } catch (Exception e) {
                int errCode = UCPIDException.UCPID_RSP_PROCESS_BUILD_CMS_SIGN_DATA;
                String errMsg = "error has occured while creating the cms-signed-data object from the encoded content-person-info data.";

                throw new UCPIDException(errCode, errMsg, e);
            }
			
			// Verification runs before the content is read, so PersonInfo is parsed only after
			// every signer check has passed.
			verify(cmsSignedDataPersonInfo);
			
			// The cast expects the content to be embedded in the signed-data as a byte-array
			// processable.
			CMSProcessableByteArray cpb = (CMSProcessableByteArray) cmsSignedDataPersonInfo.getSignedContent();
			
			byte[] personInfoData = (byte[]) cpb.getContent();
			
			personInfo = PersonInfo.getInstance(personInfoData);
			
			ucpidResponseResult.setPersonInfo(personInfo);
		}
		
		return ucpidResponseResult;
	}

	/**
	 * Each signer must have at least one matching certificate in the embedded certificate set.
	 * Each matching certificate must pass path validation against the CA store configured by
	 * bradezoConfig and must verify the signature. Any single failure throws, so a normal return
	 * means every check passed.
	 */
	@Override
	public void verify(CMSSignedData signedDataPersonInfo) throws UCPIDException {
		
		Store store = signedDataPersonInfo.getCertificates();
		SignerInformationStore signers = signedDataPersonInfo.getSignerInfos();

        Collection c = signers.getSigners();
        Iterator it = c.iterator();

        // A signed-data with no signers would otherwise skip the loop and pass, so it is rejected
        // here.
        if (c.isEmpty()) {
            int errCode = UCPIDException.UCPID_RSP_VERIFY_FAIL;
            String errMsg = "person-info signed-data has no signer.";

            throw new UCPIDException(errCode, errMsg);
        }

        while (it.hasNext()){
            SignerInformation signer = (SignerInformation) it.next();
            // getMatches selects the embedded certificates whose issuer and serial number, or
            // subject key identifier, equal the signer's identifier.
            Collection certCollection = store.getMatches(signer.getSID());

            if (certCollection.isEmpty()) {
                int errCode = UCPIDException.UCPID_RSP_VERIFY_PERSION_INFO_GET_CERT;
                String errMsg = "there is no signer cert in person-info signed-data.";

                throw new UCPIDException(errCode, errMsg);
            }

            Iterator certIt = certCollection.iterator();

            while(certIt.hasNext()){
            	
                X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();

                X509Certificate cert = null;
                
                try{
                	cert = new JcaX509CertificateConverter().getCertificate(certHolder);
                }catch(CertificateException e){
                	
                	int errCode = UCPIDException.UCPID_RSP_VERIFY_PERSION_INFO_GET_CERT;
					String errMsg = "error has occured while getting the cert from persion-info signed-data.";

					throw new UCPIDException(errCode, errMsg, e);
                }

                try{
                	// Path validation comes before the signature check, so a signature is checked
                	// only against a certificate that chains to a configured CA.
                	new CertificateVerifier(cert, bradezoConfig).verifyPathValidation(false);
                }catch(CryptoException e){
                	int errCode = UCPIDException.UCPID_RSP_VERIFY_FAIL;
					String errMsg = "person-info signer cert is not issued by a trusted CA.";

					throw new UCPIDException(errCode, errMsg, e);
                }

                try{
                    boolean verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));

                    if(!verified){
                        int errCode = UCPIDException.UCPID_RSP_VERIFY_FAIL;
    					String errMsg = "person-info signed-data verification failed.";

    					throw new UCPIDException(errCode, errMsg);
                    }
                }catch(Exception e){
                    int errCode = UCPIDException.UCPID_RSP_VERIFY_ERROR;
					String errMsg = "error has occured while verifying the signed-data.";

					throw new UCPIDException(errCode, errMsg, e);
                }
            }//while

        }//while

	}
	
	/**
	 * Joins every free-text entry with no separator. For entries "a" and "b" the result is "ab",
	 * and a missing status string gives an empty string.
	 */
	private String getStatusString(PKIFreeText statusString) {
		String result = "";
		if(statusString != null){
			StringBuffer sb = new StringBuffer();
			for(int i=0; i!=statusString.size(); i++){
				sb.append(statusString.getStringAt(i).getString());
			}
			result = sb.toString();
		}
		return result;
	}
	
	private byte[] rebuildContentInfo(byte[] signedDataWithNoContentType) throws UCPIDException{
        byte[] result = null;
        
        SignedData signedData = null;
        
        try {
			signedData = SignedData.getInstance(ASN1Primitive.fromByteArray(signedDataWithNoContentType));
		} catch (IOException e) {
			int errCode = UCPIDException.UCPID_RSP_PROCESS_SIGNED_DATA;
			String errMsg = "error occured while parsing signed data.";
			
			throw new UCPIDException(errCode, errMsg, e);
		}

        ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, signedData);
        
        try {
			result = contentInfo.getEncoded("DER");
		} catch (IOException e) {
			int errCode = UCPIDException.UCPID_RSP_PROCESS_GEN_DER_ENCD;
			String errMsg = "error occured while generating der encoded value of ContentInfo object.";
			
			throw new UCPIDException(errCode, errMsg, e);
		}
                
        return result;
    }
	
}
