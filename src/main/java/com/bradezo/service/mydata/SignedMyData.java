/*
 * Carries four strings sent by the client: a signed personal-info request, a signed consent, and
 * one nonce for each. They are plain bean properties with no checking or conversion.
 */
package com.bradezo.service.mydata;

/**
 * 클라이언트에서 생성된 서명 데이터를 받기 위한 DTO 객체
 */
public class SignedMyData {

    /**
     * Each field stays null until its setter is called.
     */
    private String signedPersonInfoReq;
    private String ucpidNonce;
    private String signedConsent;
    private String consentNonce;

    public String getSignedPersonInfoReq() {
        return signedPersonInfoReq;
    }

    public String getUcpidNonce() {
        return ucpidNonce;
    }

    public String getSignedConsent() {
        return signedConsent;
    }

    public String getConsentNonce() {
        return consentNonce;
    }

    public void setSignedPersonInfoReq(String signedPersonInfoReq) {
        this.signedPersonInfoReq = signedPersonInfoReq;
    }

    public void setUcpidNonce(String ucpidNonce) {
        this.ucpidNonce = ucpidNonce;
    }

    public void setSignedConsent(String signedConsent) {
        this.signedConsent = signedConsent;
    }

    public void setConsentNonce(String consentNonce) {
        this.consentNonce = consentNonce;
    }
}
