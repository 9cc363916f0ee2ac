/*
 * Lists the certificate states an OCSP check can report; toString returns the description text,
 * such as "good" for GOOD.
 */
package com.bradezo.crypto.ocsp.response;

/**
 * cert의 상태를 알려주는 값
 */
public enum CertStatusInfo {
    GOOD("good"), //valid
    REVOKED("revoked"), //폐기
    UNKNOWN("unknown"),
    NO_STATUS("no status from response");
    private String description;
    private CertStatusInfo(String desc){
        this.description = desc;
    }

    @Override
    public String toString() {
        return this.description;
    }
}
