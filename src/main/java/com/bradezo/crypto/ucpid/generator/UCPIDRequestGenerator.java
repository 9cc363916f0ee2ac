/*
 * Assembles the outer UCPID request from the issuer key hash, the CP code and the signed ISP
 * request bytes returned by ISPReqInfoGenerator.genSignedISPReqInfo, which are parsed back into a
 * ContentInfo.
 */
package com.bradezo.crypto.ucpid.generator;

import com.bradezo.crypto.ucpid.request.UCPIDRequest;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.cms.ContentInfo;

/**
 * UCPID 요청메시지를 생성하기 위한 assist class
 */
public class UCPIDRequestGenerator {
    
	public static UCPIDRequest genUCPIDRequest(byte[] issuerKeyHash, String cpCode, byte[] signedISPReqInfo) {
	
		ASN1OctetString _issuerKeyHash = new DEROctetString(issuerKeyHash);
		DERPrintableString _cpCode = new DERPrintableString(cpCode);
		ContentInfo contentISPReqInfo = ContentInfo.getInstance(signedISPReqInfo);
				
        UCPIDRequest ucpidRequest = new UCPIDRequest(_issuerKeyHash, _cpCode, contentISPReqInfo);
        
        return ucpidRequest;
	    
    }
	
}
