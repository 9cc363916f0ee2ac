/*
 * Inherits all parsing and verification behaviour from PKCS7VerifyResultVpcgPass unchanged, adding
 * only its own private signType read from the processor in each constructor.
 */
package com.bradezo.crypto.pkcs7;

public class PKCS7VerifyResultVpcgPayco extends PKCS7VerifyResultVpcgPass {
    
    private String signType = null;
    
    public PKCS7VerifyResultVpcgPayco(PKCS7VerifyProcessor pkcs7VerifyProcessor) {
        super(pkcs7VerifyProcessor);
        this.signType = pkcs7VerifyProcessor.vpcgSignResult.getSignType();
    }
    
    public PKCS7VerifyResultVpcgPayco(PKCS7VerifyProcessor pkcs7VerifyProcessor, String encoding) {
        super(pkcs7VerifyProcessor, encoding);
        this.signType = pkcs7VerifyProcessor.vpcgSignResult.getSignType();
    }
}
