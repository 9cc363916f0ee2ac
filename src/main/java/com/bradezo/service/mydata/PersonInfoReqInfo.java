/*
 * Wraps a parsed UCPIDRequestInfo and the certificate that signed it, and answers questions about
 * it. Each getter walks the request's nested structure on every call, so a null anywhere along
 * that chain ends in a NullPointerException. The only values kept apart are the certificate and
 * the nonce, which is read once when the object is built.
 */
package com.bradezo.service.mydata;

import com.bradezo.crypto.ucpid.request.ModuleInfo;
import com.bradezo.crypto.ucpid.request.ModuleVersion;
import com.bradezo.crypto.ucpid.request.UCPIDRequestInfo;
import com.bradezo.crypto.ucpid.request.UserAgreeInfo;

import java.security.cert.X509Certificate;

public class PersonInfoReqInfo {

    private final UCPIDRequestInfo ucpidRequestInfo;
    private final X509Certificate signerCertificate;
    private final byte[] ucpidNonce;

    public PersonInfoReqInfo(UCPIDRequestInfo ucpidRequestInfo, X509Certificate signerCertificate) {
        this.ucpidRequestInfo = ucpidRequestInfo;
        this.signerCertificate = signerCertificate;
        // The nonce is fetched here once; getUcpidNonce later returns this stored reference and
        // does not call the request again.
        this.ucpidNonce = ucpidRequestInfo.getUcpidNonce();
    }

    public String getUserAgreement() {
        return ucpidRequestInfo.getPersonInfoReq().getUserAgreement().getString();
    }

    /**
     * The five isRequest methods each test one bit of the user-agree value: 0x80, 0x40, 0x20, 0x10
     * and 0x08. For example, a value of 0x90 gives true for real name (0x90 & 0x80 = 0x80) and
     * birth date (0x90 & 0x10 = 0x10), and false for the other three.
     */
    public boolean isRequestRealName() {
        UserAgreeInfo userAgreeInfo = ucpidRequestInfo.getPersonInfoReq().getUserAgree();

        return (userAgreeInfo.intValue() & 0x80) != 0; // 실명여부
    }

    public boolean isRequestGender() {
        UserAgreeInfo userAgreeInfo = ucpidRequestInfo.getPersonInfoReq().getUserAgree();
        return (userAgreeInfo.intValue() & 0x40) != 0; // 성별
    }

    public boolean isRequestNationalInfo() {
        UserAgreeInfo userAgreeInfo = ucpidRequestInfo.getPersonInfoReq().getUserAgree();
        return (userAgreeInfo.intValue() & 0x20) != 0; // 내외국인
    }

    public boolean isRequestBirthDate() {
        UserAgreeInfo userAgreeInfo = ucpidRequestInfo.getPersonInfoReq().getUserAgree();
        return (userAgreeInfo.intValue() & 0x10) != 0; // - 생년월일 동의가 필요한가
    }

    public boolean isRequestCi() {
        UserAgreeInfo userAgreeInfo = ucpidRequestInfo.getPersonInfoReq().getUserAgree();
        return (userAgreeInfo.intValue() & 0x08) != 0; // - CI 동의가 필요한가
    }

    public String getIspUrlInfo() {
        return ucpidRequestInfo.getIspUrlInfo();
    }

    public byte[] getUcpidNonce() {
        return ucpidNonce;
    }

    public String getModuleName() {
        ModuleInfo moduleInfo = ucpidRequestInfo.getModuleInfo();
        return moduleInfo.getModuleName();
    }

    public String getModuleVendorName() {
        ModuleInfo moduleInfo = ucpidRequestInfo.getModuleInfo();
        return moduleInfo.getModuleVendorName();
    }

    /**
     * The four version getters each return one Long part of the module version, taken from the
     * same ModuleVersion object.
     */
    public Long getModuleVersionMajor() {
        ModuleInfo moduleInfo = ucpidRequestInfo.getModuleInfo();
        ModuleVersion moduleVersion = moduleInfo.getModuleVersion();
        return moduleVersion.getMajor();
    }

    public Long getModuleVersionMinor() {
        ModuleInfo moduleInfo = ucpidRequestInfo.getModuleInfo();
        ModuleVersion moduleVersion = moduleInfo.getModuleVersion();
        return moduleVersion.getMinor();
    }

    public Long getModuleVersionBuild() {
        ModuleInfo moduleInfo = ucpidRequestInfo.getModuleInfo();
        ModuleVersion moduleVersion = moduleInfo.getModuleVersion();
        return moduleVersion.getBuild();
    }

    public Long getModuleVersionRevision() {
        ModuleInfo moduleInfo = ucpidRequestInfo.getModuleInfo();
        ModuleVersion moduleVersion = moduleInfo.getModuleVersion();
        return moduleVersion.getRevision();
    }

    public X509Certificate getSignerCertificate() {
        return signerCertificate;
    }
}
