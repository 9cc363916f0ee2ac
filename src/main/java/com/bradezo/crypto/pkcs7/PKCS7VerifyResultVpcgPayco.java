package com.bradezo.crypto.pkcs7;

public class PKCS7VerifyResultVpcgPayco extends PKCS7VerifyResultVpcgPass {
    
    private String signType = null;
    
    public PKCS7VerifyResultVpcgPayco(PKCS7VerifyProcessor pcks7VerifyProcessor) {
        super(pcks7VerifyProcessor);
        this.signType = pcks7VerifyProcessor.vpcgSignResult.getSignType();
    }
    
    public PKCS7VerifyResultVpcgPayco(PKCS7VerifyProcessor pcks7VerifyProcessor, String encoding) {
        super(pcks7VerifyProcessor, encoding);
        this.signType = pcks7VerifyProcessor.vpcgSignResult.getSignType();
    }
}
