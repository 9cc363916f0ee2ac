/*
 * Holds the outcome of checking one certificate: its status and, when the response supplied them,
 * revocation details, a CRL reference and an archive cutoff. The handler fills it through setters
 * after a match, and fields left unset stay null.
 */
package com.bradezo.crypto.ocsp.response;

import org.bouncycastle.asn1.ocsp.CrlID;

import java.util.Date;

public class OcspResponseResult {
    /**
     * Null until the handler sets it; both return paths of the handler's lookup set it before
     * returning.
     */
    private CertStatusInfo certStatusInfo = null;
    /** revoked 인 경우 상세한 정보*/
    private Object revokedStatus = null;
    /**
     * Set only for revoked entries whose response carries a CRL reference extension.
     */
    private CrlID crlId = null;
    /**
     * Null when the matched response carries no archive cutoff extension.
     */
    private Date archiveCutOff = null;

    public OcspResponseResult() {
    }

    public OcspResponseResult(CertStatusInfo certStatusInfo) {
        this.certStatusInfo = certStatusInfo;
    }

    public OcspResponseResult(CertStatusInfo certStatusInfo, Object revokedStatus) {
        this.certStatusInfo = certStatusInfo;
        this.revokedStatus = revokedStatus;
    }

    public CertStatusInfo getCertStatusInfo() {
        return certStatusInfo;
    }

    public void setCertStatusInfo(final CertStatusInfo certStatusInfo) {
        this.certStatusInfo = certStatusInfo;
    }

    /**
     * Returns the RevokedStatus object the handler stores for revoked entries; it is typed as
     * Object, so callers must cast it.
     */
    public Object getRevokedStatus() {
        return revokedStatus;
    }

    public void setRevokedStatus(final Object revokedStatus) {
        this.revokedStatus = revokedStatus;
    }

    public CrlID getCrlId() {
        return crlId;
    }

    public void setCrlId(final CrlID crlId) {
        this.crlId = crlId;
    }

    public Date getArchiveCutOff() {
        return archiveCutOff;
    }

    public void setArchiveCutOff(final Date archiveCutOff) {
        this.archiveCutOff = archiveCutOff;
    }
}
