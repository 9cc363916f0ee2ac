/*
 * Holds the two results of a verification, a ConsentInfo and a PersonInfoReqInfo, set once through
 * the constructor with no setters, so callers read both through getters.
 */
package com.bradezo.service.mydata;

public class MyDataVerifyResult {

    private ConsentInfo consentInfo;
    private PersonInfoReqInfo personInfoReqInfo;

    public MyDataVerifyResult(ConsentInfo consentInfo, PersonInfoReqInfo personInfoReqInfo) {
        this.consentInfo = consentInfo;
        this.personInfoReqInfo = personInfoReqInfo;
    }

    public ConsentInfo getConsentInfo() {
        return consentInfo;
    }

    public PersonInfoReqInfo getPersonInfoReqInfo() {
        return personInfoReqInfo;
    }
}
