/*
 * Defines the shared skeleton for turning a raw OCSP response into per-certificate results. The
 * constructor stores the request message, the undecoded response and the configuration, and
 * subclasses implement decoding, the status, signature, version and nonce checks, and the lookup
 * of single responses. The concrete time checks here compare a single response's thisUpdate and
 * nextUpdate against the current clock, widened by the configured acceptable intervals in seconds.
 * getResponseStatusName maps an OCSP response status code to its name for error messages.
 */
package com.bradezo.crypto.ocsp.response;

import com.bradezo.crypto.ocsp.OcspConfig;
import com.bradezo.crypto.ocsp.OcspException;
import com.bradezo.crypto.ocsp.request.OcspRequestMessage;
import org.bouncycastle.asn1.ocsp.CrlID;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * ocsp 응답처리를 담당하는 handler. 구현체 마다 응답 파싱이 상이하여 인터페이스 추출.
 */
public abstract class OcspResponseHandler {
    /**
     * Request that produced the response; subclasses compare its nonce and single request entries
     * against the response.
     */
    protected OcspRequestMessage ocspRequestMessage = null;
    /**
     * Typed as Object so each subclass can cast it to its own response class.
     */
    protected Object ocspResp = null;
    /**
     * Supplies the acceptable time intervals used below, and gives subclasses the nonce, version
     * and responder settings.
     */
    protected OcspConfig ocspConfig = null;

    protected OcspResponseHandler(OcspRequestMessage ocspRequestMessage, Object ocspResp, OcspConfig ocspConfig) {
        this.ocspRequestMessage = ocspRequestMessage;
        this.ocspResp = ocspResp;
        this.ocspConfig = ocspConfig;
    }

    public OcspRequestMessage getOcspRequestMessage() {
        return ocspRequestMessage;
    }

    /**
     * 공개키 컨트롤러를 이용한 사용자 인증서 하나의 ocsp응답 결과 조회
     * @return
     */
    public abstract OcspResponseResult getCertStatus(X509Certificate targetCert) throws OcspException;

    /**
     * 키스토어 컨트롤을 이용한 ocsp응답결과 조회
     * @param targetCerts X509Certificate[] 검증 대상인 사용자 인증서
     * @return List OCSP 검증 결과 목록
     * @throws OcspException 검증 중 에러발생시
     */
    public abstract List<OcspResponseResult> getCertsStatus(X509Certificate[] targetCerts) throws OcspException;

    /**
     * Internal lookup that both public getters of the implementation shown funnel into, keyed by
     * the caller's CertID bytes.
     */
    protected abstract OcspResponseResult getCertStatus(byte[] certIdData, BigInteger serialNmuber) throws OcspException;

    /**
     * Returns the CRL reference extension of one single response; the implementation shown returns
     * null when the extension is absent.
     */
    protected abstract CrlID getCrlId(Object singleResp) throws OcspException;

    /**
     * Returns the archive cutoff time of one single response, or null when it carries none.
     */
    protected abstract Date getArciveCutOff(Object singleResp) throws OcspException;

    /**
     * Validates thisUpdate and nextUpdate of one single response against the current time and
     * throws when either is out of range.
     */
    protected abstract void checkTimeAccepatance(Object singleResp) throws OcspException;
    /**
     * thisUpdate 누락된 경우
     * 필드로서 반드시 존재하여야한다.
     * @param thisUpdate
     * @param currentDate
     */
    protected void checkThisUpdateAcceptance(Date thisUpdate, Date currentDate) throws OcspException
    {
        // Both bounds come from the configured intervals in seconds; validBeforeDate stays null
        // when no lower bound is configured.
        Date validBeforeDate = null;
        Date validAfterDate = null;
        //1. thisUpdate이 현재시간보다 이후이면 에러
        if(ocspConfig.getAcceptableIntervalTimeAfter() != null) {
            // The upper bound is taken from a fresh clock reading rather than from currentDate, so
            // a positive interval tolerates a responder clock running ahead; with 300 seconds, a
            // thisUpdate two minutes in the future passes and one ten minutes ahead throws.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, ocspConfig.getAcceptableIntervalTimeAfter());
            validAfterDate = calendar.getTime();
        }
        else
            validAfterDate = currentDate; //디폴트는 현재시간

        // With no interval configured, any thisUpdate later than currentDate throws, even by a
        // millisecond.
        if (thisUpdate.after(validAfterDate))
        {
            throw new OcspException(OcspException.THIS_UPDATE_TIME_IS_NOT_UNRELIABLE, "thisUpdate time [" + thisUpdate + "]"
                    + "is not unreliable because thisUpdate is later than the local system time.(compared after time[" + validAfterDate + "]");
        }

        //2. thisUpdate이 현재시간보다 지정된시간 이전이면 에러
        if(ocspConfig.getAcceptableIntervalTimeBefore() != null) {
            // Subtracting the interval gives the oldest acceptable thisUpdate; with 3600 seconds,
            // a thisUpdate two hours old throws as not sufficiently recent and one thirty minutes
            // old passes. When no before interval is configured, thisUpdate has no age limit.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, (0 - ocspConfig.getAcceptableIntervalTimeBefore()));
            validBeforeDate = calendar.getTime();
            if (thisUpdate.before(validBeforeDate)) {
                throw new OcspException(OcspException.THIS_UPDATE_TIME_IS_NOT_SUFFICIENTLY_RECENT, "thisUpdate time[" + thisUpdate + "] is not sufficiently recent.(compared before time[" + validBeforeDate + "]");
            }
        }
    }

    /**
     * nextUpdate 누락된 경우
     * 선택적이다. 버전(1)에서는 권장된다.
     * @param nextUpdate
     * @param currentDate
     */
    protected void checkNextUpdateAcceptance(Date nextUpdate, Date currentDate) throws OcspException
    {
        // A missing nextUpdate is accepted without any check, since the field is optional.
        Date comparedDate = null;
        if(nextUpdate != null)
        {
            if(ocspConfig.getAcceptableIntervalTimeBefore() != null)
            {
                // Reuses the before interval as grace after expiry; with 600 seconds, a nextUpdate
                // five minutes in the past still passes and one fifteen minutes past throws.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.SECOND, (0 - ocspConfig.getAcceptableIntervalTimeBefore()));
                comparedDate = calendar.getTime();
            }
            else
                comparedDate = currentDate; //디폴트는 현재시간

            if(nextUpdate != null && nextUpdate.before(comparedDate))
            {
                throw new OcspException(OcspException.NEXT_UPDATE_TIME_IS_NOT_UNRELIABLE, "nextUpdate time[" + nextUpdate + "] is not unreliable because nextUpdate is earlier than the local system time.(compared before time[" + comparedDate + "]");
            }
        }
    }

    /**
     * Decodes and validates the stored response and fills the subclass's list of single responses;
     * the public getters of the implementation shown call it on first use.
     */
    protected abstract void makeSingleResponseList() throws OcspException;

    /**
     * Runs the response-level checks and extracts the single responses from the decoded body.
     */
    protected abstract void handleOcspResponseMessage(Object ocspResp) throws OcspException;

    /**
     * Verifies response extensions, such as the nonce, against the request that produced the
     * response.
     */
    protected abstract void checkExtension(Object ocspResp, OcspRequestMessage ocspRequestMessage) throws OcspException;

    /**
     * Rejects a response whose version differs from the configured supported one.
     */
    protected abstract void checkOCSPVersion(Object ocspResp) throws OcspException;

    /**
     * Throws unless the response signature verifies against the responder certificate.
     */
    protected abstract void verifyOcspRespSignature(Object ocspResp) throws OcspException;

    /**
     * Throws unless the response status is successful.
     */
    protected abstract void checkOcspRespStatus(Object ocspResp) throws OcspException;
    /**
     * Returns null for any status code outside the six listed, so an error message built from it
     * shows "null" for such a code.
     */
    public static final String getResponseStatusName(int status)
    {
        String statusName = null;
        if (status == OCSPResponseStatus.SUCCESSFUL)
            statusName = "successful" ;
        else if (status == OCSPResponseStatus.MALFORMED_REQUEST)
            statusName = "malformedRequest" ;
        else if (status == OCSPResponseStatus.INTERNAL_ERROR)
            statusName = "internalError" ;
        else if (status == OCSPResponseStatus.TRY_LATER)
            statusName = "tryLater" ;
        else if (status == OCSPResponseStatus.SIG_REQUIRED)
            statusName = "sigRequired" ;
        else if (status == OCSPResponseStatus.UNAUTHORIZED)
            statusName = "unauthorized" ;

        return statusName;

    }
}
