/*
 * Implements the dump hooks on Bouncy Castle's parsed OCSP objects. A request dump decodes the
 * bytes into an OCSPReq and walks the tbsRequest: the version, the optional requestor name, each
 * single request's certID and extension ids, and the request extensions. If the request is signed,
 * it also prints the signature and certificate subjects. A response dump decodes the outer
 * OCSPResponse and prints its status through the base class; when response bytes are present, it
 * descends through the responder id, each single response's certID, status and update times, and
 * then the signature and certificates. Each level adds its own indent prefix, so nesting in the
 * text follows call depth.
 */
package com.bradezo.crypto.ocsp.util;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import com.bradezo.crypto.ocsp.OcspException;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import com.bradezo.util.Hex;
import com.bradezo.util.X509CertUtils;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

public class OcspMessageDumpProcessorImpl extends OcspMessageDumpProcessor {
    /**
     * Reads exactly one ASN.1 object from the bytes as the outer response. A decode error is
     * printed rather than thrown.
     */
    protected String dumpOcspResponse(byte[] ocspResponseData) {
        OCSPResponse ocspResponse = null;
        ASN1InputStream asn1Is = new ASN1InputStream(ocspResponseData);
        try {
            ocspResponse = OCSPResponse.getInstance(asn1Is.readObject());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so it is released whether or not readObject
            // succeeded.
            try {
                asn1Is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("OCSPResponse").append("\n");
        pareseResponseStatus(ocspResponse, sb);
        // When there are no response bytes, only the status section is written. Any exception from
        // the nested parsing is printed, and the text built up to that point is still returned.
        if (ocspResponse.getResponseBytes() != null) {
            try {
                parseResponseBytes(ocspResponse, sb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    public String dumpOcspRequest(byte[] ocspRequestData) {
        OCSPReq ocspReq = null;
        try {
            // The OCSPReq constructor does the decoding. An IOException is printed and not
            // rethrown.
            ocspReq = new OCSPReq(ocspRequestData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuffer sb = new StringBuffer();
        sb.append("OCSPRequest").append("\n");
        parseTBSRequest(ocspReq, sb);
        // The signature section is written only for a signed request. A failure inside it is
        // printed, and the partial text is returned.
        if (ocspReq.getSignature() != null) {
            try {
                parseSignature(ocspReq, sb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Writes responseData first, then the basic response's signature algorithm OID and its
     * signature in hex, and finally the subject of each embedded certificate.
     */
    protected void parseBasicOcspResponse(Object basicOcspResp, StringBuffer sb) throws NoSuchProviderException,
            OcspException {

        BasicOCSPResp basicOCSPResp = (BasicOCSPResp) basicOcspResp;
        sb.append(TAB_TWO).append("response(basicOCSPResponse)").append("\n");

        parseResponseData(basicOcspResp, sb);
        sb.append(TAB_THREE).append("signatureAlgorithm : " + basicOCSPResp.getSignatureAlgOID()).append("\n");
        sb.append(TAB_THREE).append("signature : " + Hex.encode(basicOCSPResp.getSignature())).append("\n");

        X509CertificateHolder[] certHolders = basicOCSPResp.getCerts();
        X509Certificate[] certs = null;

        // A conversion failure is wrapped in OcspException with
        // GET_CERT_FROM_BASIC_OCSP_RESPONSE_FAIL. It propagates through parseResponseBytes to the
        // catch in dumpOcspResponse.
        try {
            certs = X509CertUtils.toX509Certificate(certHolders);
        } catch (Exception e) {
            throw new OcspException(OcspException.GET_CERT_FROM_BASIC_OCSP_RESPONSE_FAIL, "errror has occured while getting certificate from basic ocsp response.", e);
        }

        // The certs heading appears only when there is at least one certificate. With two
        // certificates the lines read "cert[0] : ..." and "cert[1] : ...".
        if (certs.length != 0) {
            sb.append(TAB_THREE).append("certs").append("\n");
            for (int i = 0; i < certs.length; i++) {
                sb.append(TAB_FOUR).append("cert[" + i + "] : " + certs[i].getSubjectDN().getName()).append("\n");
            }
        }

    }

    /**
     * Sits under a 20-space "singleResponse" heading, so it uses TAB_FOUR plus TAB_TWO (24 spaces)
     * for the heading and TAB_FOUR plus TAB_THREE (28 spaces) for the fields.
     */
    protected void parseCertId(Object certificateId, StringBuffer sb) {
        CertificateID certId = (CertificateID) certificateId;
        sb.append(TAB_FOUR).append(TAB_TWO).append("certID").append("\n");
        sb.append(TAB_FOUR).append(TAB_THREE).append("hashAlgorithm : " + certId.getHashAlgOID()).append("\n");
        sb.append(TAB_FOUR).append(TAB_THREE).append("issuerNameHash : " + Hex.encode(certId.getIssuerNameHash()))
                .append("\n");
        sb.append(TAB_FOUR).append(TAB_THREE).append("issuerKeyHash : " + Hex.encode(certId.getIssuerKeyHash()))
                .append("\n");
        // BigInteger.toByteArray gives the minimal two's-complement form. A serial whose top bit
        // is set gets a leading zero byte: 128 becomes the two bytes 0x00 0x80.
        sb.append(TAB_FOUR).append(TAB_THREE)
                .append("serialNumber : " + Hex.encode(certId.getSerialNumber().toByteArray())).append("\n");
    }

    protected void parseCertStatus(Object certStatus, StringBuffer sb) {
        sb.append(TAB_FOUR).append(TAB_TWO).append("certStatus").append("\n");

        // a null status means the certificate is good
        if (certStatus == null) {
            sb.append(TAB_FOUR).append(TAB_THREE).append("good").append("\n");
        } else if (certStatus instanceof RevokedStatus) {
            sb.append(TAB_FOUR).append(TAB_THREE).append("revoked").append("\n");
            parseRevokedStatus(certStatus, sb);
        } else if (certStatus instanceof UnknownStatus) {
            sb.append(TAB_FOUR).append(TAB_THREE).append("unknown").append("\n");
        }

    }

    /**
     * Prints the certID inline instead of calling parseCertId, because a request entry sits at a
     * shallower indent. The reqCert heading is at 16 spaces and its fields at 20.
     */
    protected void parseRequest(Object req, StringBuffer sb) {
        Req tmpReq = (Req) req;

        CertificateID reqCert = tmpReq.getCertID();
        sb.append(TAB_THREE).append("request").append("\n");
        sb.append(TAB_FOUR).append("reqCert(certID)").append("\n");
        sb.append(TAB_FOUR).append(TAB).append("hashAlgorithm : " + reqCert.getHashAlgOID()).append("\n");
        sb.append(TAB_FOUR).append(TAB).append("issuerNameHash : " + Hex.encode(reqCert.getIssuerNameHash())).append("\n");
        sb.append(TAB_FOUR).append(TAB).append("issuerKeyHash : " + Hex.encode(reqCert.getIssuerKeyHash())).append("\n");
        sb.append(TAB_FOUR).append(TAB).append("serialNumber : " + Hex.encode(reqCert.getSerialNumber().toByteArray()))
                .append("\n");

        Extensions singleReqeustExts = tmpReq.getSingleRequestExtensions();
        // Only extension OIDs are listed here, not their values. The whole block is skipped when
        // the request has no single-request extensions.
        if (singleReqeustExts != null) {
            sb.append(TAB_THREE).append("singleRequestExtensions").append("\n");
            ASN1ObjectIdentifier[] asn1Oids = singleReqeustExts.getExtensionOIDs();
            for (ASN1ObjectIdentifier asn1Oid : asn1Oids) {
                sb.append(TAB_FOUR).append("extesion").append("\n");
                sb.append(TAB_FOUR).append(TAB).append("extesion id : " + asn1Oid.getId()).append("\n");
            }
        }

    }

    /**
     * Runs only when the request has at least one extension. An octet-string value prints in hex,
     * and a sequence value prints one line per element as a dotted OID. A value of any other type
     * prints just its id.
     */
    protected void parseRequestExtensions(Object ocspReq, StringBuffer sb) {
        OCSPReq tmpOcspReq = (OCSPReq) ocspReq;
        List extOidList = tmpOcspReq.getExtensionOIDs();
        if (extOidList != null && extOidList.size() != 0) {
            sb.append(TAB_TWO).append("requestExtensions").append("\n");
            ASN1ObjectIdentifier[] asn1Oids = (ASN1ObjectIdentifier[]) extOidList.toArray(new ASN1ObjectIdentifier[extOidList
                    .size()]);
            for (ASN1ObjectIdentifier asn1Oid : asn1Oids) {
                sb.append(TAB_THREE).append("extension").append("\n");
                Extension ext = tmpOcspReq.getExtension(asn1Oid);
                sb.append(TAB_FOUR).append("extesion id : " + asn1Oid.getId()).append("\n");
                if (ext.getParsedValue() instanceof DEROctetString) {
                    sb.append(TAB_FOUR).append("extesion value : "
                            + Hex.encode(((DEROctetString) ext.getParsedValue()).getOctets())).append("\n");
                } else if (ext.getParsedValue() instanceof ASN1Sequence) {
                    ASN1Sequence asn1Seq = ASN1Sequence.getInstance(ext.getParsedValue());
                    // Each element is read through an Enumeration typed as object identifiers and
                    // printed by its dotted id, one "extesion value" line per element.
                    Enumeration<ASN1ObjectIdentifier> en = asn1Seq.getObjects();
                    while (en.hasMoreElements()) {
                        ASN1ObjectIdentifier oid = en.nextElement();
                        sb.append(TAB_FOUR).append("extesion value : " + oid.getId()).append("\n");
                    }
                }
            }
        }
    }

    protected void parseRequestList(Object ocspReq, StringBuffer sb) {
        OCSPReq tmpOcspReq = (OCSPReq) ocspReq;
        // The reqestList heading is written even when the list is empty. Each Req is then handed
        // to parseRequest in list order.
        sb.append(TAB_TWO).append("reqestList").append("\n");
        Req[] reqList = tmpOcspReq.getRequestList();
        for (Req req : reqList) {
            parseRequest(req, sb);
        }
    }

    protected void parseResponderID(Object respId, StringBuffer sb) {
        sb.append(TAB_FOUR).append("responderID").append("\n");
        RespID tmpRespId = (RespID) respId;
        ResponderID responderId = tmpRespId.toASN1Primitive();
        // The name is checked before the key hash, and the key hash prints in hex. If neither is
        // set, only the responderID heading appears.
        if (responderId.getName() != null) {
            sb.append(TAB_FOUR).append(TAB).append("byName : " + responderId.getName()).append("\n");
        } else if (responderId.getKeyHash() != null) {
            sb.append(TAB_FOUR).append(TAB).append("byKey : " + Hex.encode(responderId.getKeyHash())).append("\n");
        }
    }

    protected void parseResponseBytes(OCSPResponse ocspResponse, StringBuffer sb) throws IOException,
            NoSuchProviderException, OcspException {
        ResponseBytes responseBytes = ocspResponse.getResponseBytes();

        sb.append(TAB).append("responseBytes").append("\n");
        sb.append(TAB_TWO).append("responseType : " + responseBytes.getResponseType().getId()).append("\n");

        BasicOCSPResp basicOcspResp = null;
        // Only the basic response type, matched by comparing its OID with id_pkix_ocsp_basic, is
        // decoded further. Any other type has its raw octets dumped as hex.
        if (responseBytes.getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic)) {
            // The octet string holds the DER of a BasicOCSPResponse. It is decoded as a sequence
            // and then wrapped in BasicOCSPResp so the higher-level accessors used by the later
            // hooks are available.
            ASN1Sequence asn1Seq = ASN1Sequence.getInstance(responseBytes.getResponse().getOctets());
            basicOcspResp = new BasicOCSPResp(BasicOCSPResponse.getInstance(asn1Seq));
            parseBasicOcspResponse(basicOcspResp, sb);
        } else {
            sb.append(TAB_TWO).append("response : " + Hex.encode(responseBytes.getResponse().getOctets())).append("\n");
        }
    }

    /**
     * Writes the version, responder id and produced time, then each single response in the order
     * the response holds them.
     */
    protected void parseResponseData(Object basicOcspResp, StringBuffer sb) {
        sb.append(TAB_THREE).append("responseData").append("\n");

        BasicOCSPResp basicOCSPResp = (BasicOCSPResp) basicOcspResp;

        sb.append(TAB_FOUR).append("version : " + basicOCSPResp.getVersion()).append("\n");
        parseResponderID(basicOCSPResp.getResponderId(), sb);
        sb.append(TAB_FOUR).append("produceAt : " + basicOCSPResp.getProducedAt()).append("\n");

        SingleResp[] singleResps = basicOCSPResp.getResponses();
        sb.append(TAB_FOUR).append("responses").append("\n");
        for (SingleResp singleResp : singleResps) {
            parseSingleResponse(singleResp, sb);
        }
    }

    /**
     * The revokedInfo heading sits at 32 spaces (TAB_FOUR twice) and its fields at 36 spaces.
     */
    protected void parseRevokedStatus(Object revokedStatus, StringBuffer sb) {
        sb.append(TAB_FOUR).append(TAB_FOUR).append("revokedInfo").append("\n");
        RevokedStatus tmpRevokedStatus = (RevokedStatus) revokedStatus;
        sb.append(TAB_FOUR).append(TAB_FOUR).append(TAB).append("revocationTime : " + tmpRevokedStatus.getRevocationTime())
                .append("\n");
        // The reason is optional. When present, its code indexes reasonString directly: code 4
        // prints "revocationReason : superseded[4]".
        if (tmpRevokedStatus.hasRevocationReason()) {
            sb.append(TAB_FOUR).append(TAB_FOUR).append(TAB)
                    .append("revocationReason : "
                    + reasonString[tmpRevokedStatus.getRevocationReason()] + "["
                    + tmpRevokedStatus.getRevocationReason() + "]").append("\n");
        }

    }

    protected void parseSingleExtensions(Object singleResp, StringBuffer sb) {
        SingleResp tmpSingleResp = (SingleResp) singleResp;
        List extensionOIDList = tmpSingleResp.getExtensionOIDs();
        // The heading and extension ids are written only when the single response has at least one
        // extension.
        if (extensionOIDList != null && extensionOIDList.size() != 0) {
            ASN1ObjectIdentifier[] asn1Oids = (ASN1ObjectIdentifier[]) extensionOIDList.toArray(new ASN1ObjectIdentifier[extensionOIDList
                    .size()]);
            sb.append(TAB_FOUR).append(TAB_TWO).append("singleExtensions").append("\n");
            for (ASN1ObjectIdentifier asn1Oid : asn1Oids) {
                sb.append(TAB_FOUR).append(TAB_THREE).append("extesion id : " + asn1Oid.getId()).append("\n");
            }
        }
    }

    /**
     * Writes the fields in a fixed order: certID, status, thisUpdate, then nextUpdate (only when
     * non-null), then extensions.
     */
    protected void parseSingleResponse(Object singleResp, StringBuffer sb) {
        sb.append(TAB_FOUR).append(TAB).append("singleResponse").append("\n");

        SingleResp tmpSingleResp = (SingleResp) singleResp;
        parseCertId(tmpSingleResp.getCertID(), sb);
        parseCertStatus(tmpSingleResp.getCertStatus(), sb);
        sb.append(TAB_FOUR).append(TAB_TWO).append("thisUpdate : " + tmpSingleResp.getThisUpdate()).append("\n");
        if (tmpSingleResp.getNextUpdate() != null) {
            sb.append(TAB_FOUR).append(TAB_TWO).append("nextUpdate : " + tmpSingleResp.getNextUpdate()).append("\n");
        }
        parseSingleExtensions(tmpSingleResp, sb);
    }

    protected void parseTBSRequest(Object ocspReq, StringBuffer sb) {
        sb.append(TAB).append("tbsRequest").append("\n");
        OCSPReq tmpOcspReq = (OCSPReq) ocspReq;
        sb.append(TAB_TWO).append("version : " + tmpOcspReq.getVersionNumber()).append("\n");

        // The requestor name is optional. The request list and the request extensions follow in
        // that order.
        if (tmpOcspReq.getRequestorName() != null) {
            sb.append(TAB_TWO).append("requestName : " + tmpOcspReq.getRequestorName().getName().toString()).append("\n");
        }

        parseRequestList(tmpOcspReq, sb);
        parseRequestExtensions(tmpOcspReq, sb);
    }

    /**
     * Writes the signature algorithm OID and the hex signature, then each certificate's subject.
     * The certs heading appears only when at least one certificate is attached.
     */
    private static void parseSignature(OCSPReq ocspReq, StringBuffer sb) throws NoSuchProviderException,
            OcspException {

        sb.append(TAB).append("optionalSignature").append("\n");
        sb.append(TAB_TWO).append("sinatureAlgorithm : " + ocspReq.getSignatureAlgOID()).append("\n");
        sb.append(TAB_TWO).append("sinature : " + Hex.encode(ocspReq.getSignature())).append("\n");

        X509CertificateHolder[] certHolders = ocspReq.getCerts();

        if (certHolders.length != 0) {
            sb.append(TAB_TWO).append("certs").append("\n");
            for (int i = 0; i < certHolders.length; i++) {
                sb.append(TAB_THREE).append("cert[" + i + "] : " + certHolders[i].getSubject().toString()).append("\n");
            }
        }
    }

}
