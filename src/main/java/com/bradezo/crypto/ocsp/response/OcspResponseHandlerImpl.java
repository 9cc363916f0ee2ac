/*
 * Implements the OCSP response handler on Bouncy Castle types, casting the stored response to
 * OCSPResp. On the first status query, makeSingleResponseList runs handleOcspResponseMessage,
 * which checks the response status, verifies the signature (decoding the BasicOCSPResp as a side
 * effect), checks the version and the nonce, and then keeps the single responses. Status queries
 * turn each target certificate into CertID bytes through the request's single request entries and
 * scan the single responses for one whose serial number plus issuer key hash equals those bytes.
 * The decoded basic response and the single response list are instance state shared by these
 * steps, so one handler serves the one response given to its constructor.
 */
package com.bradezo.crypto.ocsp.response;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import com.bradezo.crypto.ocsp.OcspConfig;
import com.bradezo.crypto.ocsp.OcspException;
import com.bradezo.crypto.ocsp.ext.OcspResponderCheck;
import com.bradezo.crypto.ocsp.request.OcspRequestMessage;
import com.bradezo.crypto.ocsp.request.OcspSingleRequestInfo;
import com.bradezo.crypto.ocsp.util.OcspUtil;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.ocsp.CrlID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import com.bradezo.util.X509CertUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class OcspResponseHandlerImpl extends OcspResponseHandler{
    /**
     * Raw single responses from the decoded body, set by handleOcspResponseMessage.
     */
    private SingleResp[] singleRespses = null;
    /**
     * Fixed-size list view over singleRespses. Null or empty makes the public getters rebuild it,
     * so a response with no single responses is decoded and verified again on every query.
     */
    private List<SingleResp> singleRespList = null;
    /**
     * Decoded basic response, set by verifyOcspRespSignature and read by the version and nonce
     * checks, which therefore run after it.
     */
    private BasicOCSPResp basicOcspResp = null;

    public OcspResponseHandlerImpl(OcspRequestMessage ocspRequestMessage, Object ocspResp, OcspConfig ocspConfig) {
        super(ocspRequestMessage, ocspResp, ocspConfig);
    }

    @Override
    protected void checkExtension(Object ocspResp, OcspRequestMessage ocspRequestMessage) throws OcspException {
        // ocsp request 가 설정한 use noce 값에 대해서만 체크.
        if (ocspConfig.isUseNonce())
        {
            //nonce 를 반드시 사용해야하는 경우에 대해서만 .
            ASN1Encodable extObj = null;
            // Reached only when the configuration requires a nonce; the nonce's absence from the
            // response is then an error rather than a skip.
            Extension nonceExt = basicOcspResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            if (nonceExt == null) {
                throw new OcspException(OcspException.GET_NONCE_FROM_RESPONSE_FAIL, "there is no nonce in ocsp response.");
            }
            try{
                // The extension value is an OCTET STRING wrapping the encoded nonce, so it is
                // re-encoded and unwrapped once to reach the inner octets compared below.
                byte[] extValue = nonceExt.getExtnValue().getEncoded("DER");
                extObj = X509ExtensionUtil.fromExtensionValue(extValue);
            }catch(IOException e){
                throw new OcspException(OcspException.GET_NONCE_FROM_RESPONSE_FAIL, "errror has occured while getting nonce value from ocsp response.", e);
            }

            byte[] nonce = ((ASN1OctetString)extObj).getOctets(); //nonce
            // A byte-for-byte match with the request's nonce ties this response to this request.
            if (!Arrays.equals(nonce, ocspRequestMessage.getNonce())) {
                throw new OcspException(OcspException.OCSP_NONCE_IS_DIFFERENT, "response's nonce value is different from request message's noce value.");
            }
        }
    }

    @Override
    protected void checkOcspRespStatus(final Object ocspResp) throws OcspException {
        OCSPResp tmpOcspResp = (OCSPResp) ocspResp;
        // The raw int status is wrapped only to be read back as a number; any value other than
        // successful throws, naming the status through getResponseStatusName.
        OCSPResponseStatus ocspRspStatus = new OCSPResponseStatus(tmpOcspResp.getStatus());
        if(ocspRspStatus.getValue().intValue() != OCSPResponseStatus.SUCCESSFUL){
            throw new OcspException(OcspException.OCSP_RESPONSE_STSTUS_IS_NOT_SUCCESSFUL, "ocsp response status[" + getResponseStatusName(ocspRspStatus.getValue().intValue()) + "] is not successful.");
        }
    }
    @Override
    protected void checkOCSPVersion(final Object ocspResp) throws OcspException {
        OCSPResp tmpOcspResp = (OCSPResp) ocspResp;
        // Decodes the basic response only when no earlier step did; in the normal flow
        // verifyOcspRespSignature has already set it.
        if (basicOcspResp == null) {
            try {
                basicOcspResp = (BasicOCSPResp)tmpOcspResp.getResponseObject();
            } catch (OCSPException e) {
                throw new OcspException(OcspException.BASIC_OCSP_RESPONSE_DECODING_ERROR, "errror has occured while decoding basic ocsp response.", e);
            }
        }
        //3. 버전확인
        if(basicOcspResp.getVersion() != ocspConfig.getOcspSupportVersion()){
            // The version read from the basic response must equal the configured value exactly.
            throw new OcspException(OcspException.OCSP_RESPONSE_VERSION_IS_NOT_SUPPORTED, "ocsp response version [" + basicOcspResp.getVersion() + "] is not supported.");
        }
    }

    @Override
    protected void checkTimeAccepatance(Object singleResp) throws OcspException {
        SingleResp tmpSingleResp = (SingleResp) singleResp;
        // One clock reading is shared by both checks, so they compare against the same instant
        // when no interval is configured.
        Date currentDate = new Date();
        checkThisUpdateAcceptance(tmpSingleResp.getThisUpdate(), currentDate);
        checkNextUpdateAcceptance(tmpSingleResp.getNextUpdate(), currentDate);
    }

    @Override
    protected Date getArciveCutOff(Object singleResp) throws OcspException {
        Date arciveCutOff = null;
        SingleResp tmpSingleResp = (SingleResp) singleResp;
        // An absent extension yields null; a present but unparsable one throws
        // GET_ARCHIVE_CUT_OFF_FAIL with the parser's message appended.
        Extension ext = tmpSingleResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff);
        if(ext != null) {
            try{
                ASN1GeneralizedTime derGeneralizedTime = DERGeneralizedTime.getInstance(ext.getParsedValue());
                arciveCutOff = derGeneralizedTime.getDate();
            }catch(Exception e){
                throw new OcspException(OcspException.GET_ARCHIVE_CUT_OFF_FAIL, "errror has occured while getting archive cut off from ocsp single response.\n" + e.getMessage(), e);
            }
        }
        return arciveCutOff;
    }

    /**
     * 다수의 인증서리스트를 받아서 인증서 리스트에 대한 검증 결과가 List<OcspResponseResult>로 제공.
     * @param targetCerts
     * @return
     * @throws OcspException
     */
    @Override
    public List<OcspResponseResult> getCertsStatus(X509Certificate[] targetCerts) throws OcspException {
        // Builds and validates the single response list on first use, so any decoding, signature,
        // version or nonce failure surfaces from this call.
        if(singleRespList == null || singleRespList.size() == 0){
            makeSingleResponseList();
        }
        //키스토어컨트롤 인증서리스트일 때
        List<OcspSingleRequestInfo> ocspSingleRequestInfoList = getOcspRequestMessage().getOcspSingleRequestInfoList();

        List<OcspResponseResult> ocspResponseResultList = new ArrayList<>();
        for(X509Certificate cert : targetCerts) {
            // Every target certificate is paired with every single request entry, so the result
            // list holds targets times entries results in that order; for example, 2 certificates
            // and 1 entry give 2 results, while 2 and 2 give 4.
            for (OcspSingleRequestInfo ocspSingleRequestInfo : ocspSingleRequestInfoList) {
                byte[] certId = ocspSingleRequestInfo.getCertId(cert);
                OcspResponseResult ocspResponseResult = getCertStatus(certId, cert.getSerialNumber());
                ocspResponseResultList.add(ocspResponseResult);
            }
        }
        return ocspResponseResultList;
    }

    /**
     * 키스토어컨트롤이용 인증서 하나에 대한 검증 결과 제공.
     * @param certIdData 비교용 CertID 데이터(serialNumber + issuerKeyHash)
     * @param serialNmuber
     * @return
     * @throws OcspException
     */
    @Override
    protected OcspResponseResult getCertStatus(byte[] certIdData, BigInteger serialNmuber) throws OcspException  {
        CertStatusInfo certStatusInfo = null;
        OcspResponseResult ocspResponseResult = null;
        // Scans in response order and stops at the first match, so any later entries for the same
        // CertID are ignored.
        for(SingleResp singleResp : singleRespList) {
            byte[] singleRespCertId = null;
            //임의로 비교 로직 구현
            byte[] serialNumber = singleResp.getCertID().getSerialNumber().toByteArray();
            byte[] keyHashData = singleResp.getCertID().getIssuerKeyHash();
            // The match key is the serial bytes followed directly by the issuer key hash; for
            // example, 2 serial bytes and a 20-byte hash make a 22-byte key.
            singleRespCertId = new byte[serialNumber.length + keyHashData.length];
            System.arraycopy(serialNumber, 0, singleRespCertId, 0, serialNumber.length);
            System.arraycopy(keyHashData, 0, singleRespCertId, serialNumber.length, keyHashData.length);
            if (Arrays.equals(certIdData, singleRespCertId)) {
                // Time checks run only for the matched entry and, when it is stale or dated in the
                // future, throw out of the whole query.
                checkTimeAccepatance(singleResp); //시간값 체크
                ocspResponseResult = new OcspResponseResult();
                // Bouncy Castle reports a good status as null, so null maps to GOOD.
                if(singleResp.getCertStatus() == null){
                    certStatusInfo = CertStatusInfo.GOOD;
                }else if(singleResp.getCertStatus() instanceof RevokedStatus){
                    certStatusInfo = CertStatusInfo.REVOKED;
                    RevokedStatus revokedStatus = (RevokedStatus)singleResp.getCertStatus();
                    // For revoked entries the raw RevokedStatus is kept, and a CRL reference is
                    // attached only when the response carries one.
                    CrlID crlId = getCrlId(singleResp);
                    ocspResponseResult.setRevokedStatus(revokedStatus);
                    if(crlId != null)
                        ocspResponseResult.setCrlId(crlId);
                }else if(singleResp.getCertStatus() instanceof UnknownStatus){
                    certStatusInfo = CertStatusInfo.UNKNOWN;
                }

                //ArciveCutOff값 얻어오기
                Date archiveCutOff = getArciveCutOff(singleResp);
                // The archive cutoff is read for every matched status, not only for revoked ones.
                if(archiveCutOff != null) {
                    ocspResponseResult.setArchiveCutOff(archiveCutOff);
                }

                break;
            }
        }
        // When no entry matches, both stay null, which gives an empty result with NO_STATUS rather
        // than an exception.
        if(certStatusInfo == null)
            certStatusInfo = CertStatusInfo.NO_STATUS;
        if(ocspResponseResult == null)
            ocspResponseResult = new OcspResponseResult();
        ocspResponseResult.setCertStatusInfo(certStatusInfo);
        return ocspResponseResult;
    }

    /**
     * 공개키컨트롤이용 X509Certificate 하나에 대한 검증 결과 제공.
     * @param targetCert
     * @return
     * @throws OcspException
     */
    @Override
    public OcspResponseResult getCertStatus(X509Certificate targetCert) throws OcspException {
        if(singleRespList == null || singleRespList.size() == 0){
            makeSingleResponseList();
        }
        //키스토어컨트롤 인증서리스트일 때
        List<OcspSingleRequestInfo> ocspSingleRequestInfoList = getOcspRequestMessage().getOcspSingleRequestInfoList();
        // Only the first single request entry is used; an empty entry list makes get(0) throw
        // IndexOutOfBoundsException.
        OcspSingleRequestInfo ocspSingleRequestInfo = ocspSingleRequestInfoList.get(0);
        byte[] certId = ocspSingleRequestInfo.getCertId(targetCert);
        OcspResponseResult ocspResponseResult = getCertStatus(certId, targetCert.getSerialNumber());
        return ocspResponseResult;
    }

    @Override
    protected CrlID getCrlId(final Object singleResp) throws OcspException {
        CrlID crlId = null;
        SingleResp tmpSingleResp = (SingleResp) singleResp;
        // Returns null when the single response has no CRL reference extension; a present
        // extension must parse as an ASN.1 sequence.
        Extension ext = tmpSingleResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_crl);
        if(ext != null)
            crlId = CrlID.getInstance(ASN1Sequence.getInstance(ext.getParsedValue()));
        return crlId;
    }

    @Override
    protected void handleOcspResponseMessage(final Object ocspResp) throws OcspException {
        OCSPResp tmpOCSPResp = (OCSPResp) ocspResp;
        //1. OCSP응답메시지 가 성공 상태인지 확인.
        checkOcspRespStatus(tmpOCSPResp);

        //2. OCSP응답메시지 의 서명 검증
        verifyOcspRespSignature(tmpOCSPResp);

        // Runs after the signature step, which resets and decodes basicOcspResp; the nonce check
        // that follows reads that field when a nonce is required.
        checkOCSPVersion(tmpOCSPResp); //버전

        checkExtension(tmpOCSPResp, ocspRequestMessage); //Extension

        // The single responses are kept only after every response-level check has passed.
        singleRespses = basicOcspResp.getResponses();
    }

    @Override
    protected void makeSingleResponseList() throws OcspException {
        // A null response cannot be processed, so the handler reports itself as not initialized.
        if(ocspResp == null)
            throw new OcspException(OcspException.OCSP_RESPONSE_HANDLER_IS_NOT_INITIALIZED, "errror has occured while making sigle response list because OcspResponseHandler is not initialized.");

        handleOcspResponseMessage(ocspResp);
        // Arrays.asList wraps the array without copying and gives a fixed-size list.
        singleRespList = Arrays.asList(singleRespses);
    }

    @Override
    protected void verifyOcspRespSignature(final Object ocspResp) throws OcspException {
        OCSPResp tmpOCSPResp = (OCSPResp) ocspResp;
        //1. 서명값 추출
        basicOcspResp = null;
        X509Certificate[] certs = null;
        // A responder certificate from the configuration is used as is; the extended key usage and
        // revocation checks below apply only to a certificate taken from the response.
        X509Certificate responderCert = ocspConfig.getOcspResponderCert();
        try {
            // Resets and decodes basicOcspResp from the response here, so the later steps see the
            // same body whose signature is verified.
            basicOcspResp = (BasicOCSPResp)tmpOCSPResp.getResponseObject();
        } catch (OCSPException e1) {
            throw new OcspException(OcspException.BASIC_OCSP_RESPONSE_DECODING_ERROR, "errror has occured while decoding basic ocsp response.\n" + e1.getMessage(), e1);
        }

        try{
            // Converting the embedded certificates can fail this method even when a responder
            // certificate is configured.
            certs = X509CertUtils.toX509Certificate(basicOcspResp.getCerts());
        }catch(Exception e){
            throw new OcspException(OcspException.GET_CERT_FROM_BASIC_OCSP_RESPONSE_FAIL, "errror has occured while getting certificate from basic ocsp response.", e);
        }

        if (responderCert == null) {
            if (certs == null || certs.length == 0)
                throw new OcspException(OcspException.CERT_FROM_BASIC_OCSP_RESPONSE_IS_EMPTY, "certificate from basic ocsp response is empty.");
            
            // Only the first embedded certificate is taken as the responder; any others are not
            // consulted.
            responderCert = certs[0];
            //1.2 OCSPSigning확장용도 검증 검증
            boolean trustableResponderCert = OcspUtil.isForOcspResponderCert(responderCert);
            if(!trustableResponderCert)
            {
                throw new OcspException(OcspException.RESPONDER_IS_NOT_UNAUTHORIZED, "responder is not unauthorized(extended key usage).");
            }

            //1.3 respCert가 유효한지 검증
            boolean ocspResponderCertValidity = false;
            // A false result from the responder validity check is reported as a revoked responder
            // certificate.
            ocspResponderCertValidity = OcspResponderCheck.validateOcspResponderCert(responderCert, ocspConfig);
            if(!ocspResponderCertValidity)
            {
                throw new OcspException(OcspException.RESPONDER_CERT_REVOKED, "responder certificate is revoked.");
            }
        }
        //2. 서명검증
        boolean validation = false;
        try{
            //서명검증
            ContentVerifierProvider verifierProvider = new JcaContentVerifierProviderBuilder().build(responderCert.getPublicKey());
            validation = basicOcspResp.isSignatureValid(verifierProvider);
        }catch(Exception e){
            throw new OcspException(OcspException.VERIFY_BASIC_OCSP_RESPONSE_ERROR, "errror has occured while verifing basic ocsp response(signature).", e);
        }

        if( !validation){
            throw new OcspException(OcspException.OCSP_RESPONSE_SIGNATURE_VALDIATION_FAIL, "ocsp response signature validation is fail.");
        }
    }
}
