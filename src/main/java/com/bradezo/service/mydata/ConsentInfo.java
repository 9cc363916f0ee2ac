/*
 * Read-only holder for the consent text, its nonce and the signer certificate taken from a
 * verified consent signature.
 */
package com.bradezo.service.mydata;

import java.security.cert.X509Certificate;

/**
 * 동의관리를 위해 동의서, nonce, 서명자정보를 포함하는 클래스
 */
public class ConsentInfo {
  private String consent;
  private String consentNonce;
  private X509Certificate signerCertificate;

  /**
   * Leaves all three fields null, and since there are no setters they stay null.
   */
  public ConsentInfo() {
  }

  public ConsentInfo(String consent, String consentNonce, X509Certificate signerCertificate) {
    this.consent = consent;
    this.consentNonce = consentNonce;
    this.signerCertificate = signerCertificate;
  }

  public String getConsent() {
    return consent;
  }

  public String getConsentNonce() {
    return consentNonce;
  }

  public X509Certificate getSignerCertificate() {
    return signerCertificate;
  }
}
