/*
 * Stand-in for the CA's OCSP responders (RFC 6960 over HTTP; outside servers, not part of this product):
 * a main, a backup and an additional responder, each a context of the stand-ins' HTTP server.
 * Each takes a DER OCSPRequest by POST, checks a signed request's signature and that its signer was issued by the test CA,
 * and answers every CertID (SHA-1 or SHA-256, echoed as received) from the test CA's CRL: revoked when the CRL lists the
 * serial, good otherwise, unknown for another issuer, each with an archive cutoff (the CA's start: it keeps every status);
 * it echoes the nonce (unless echoNonce is off) and signs the BasicOCSPResponse with the responder's key, its certificate
 * (or the one setResponderCert gives) attached. stop/start take a responder off the server and put it back.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.io.Streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class OcspResponder {

	public static final String MAIN_PATH = "/ocsp";
	public static final String BACKUP_PATH = "/ocsp-backup";
	public static final String ADDITIONAL_PATH = "/ocsp-additional";

	private final HttpServer http;
	private final X509CertificateHolder caCert;
	private final X509CRL crl;
	private volatile X509CertificateHolder responderCert;
	public volatile boolean echoNonce = true;
	private final PrivateKey responderKey;

	public OcspResponder(HttpServer http, X509Certificate caCert, X509CRL crl, X509Certificate responderCert,
			PrivateKey responderKey) throws Exception {
		this.http = http;
		this.caCert = new JcaX509CertificateHolder(caCert);
		this.crl = crl;
		this.responderCert = new JcaX509CertificateHolder(responderCert);
		this.responderKey = responderKey;
		for (String path : new String[] { MAIN_PATH, BACKUP_PATH, ADDITIONAL_PATH }) {
			start(path);
		}
	}

	/** another certificate for the responder's key, e.g. an expired one */
	public void setResponderCert(X509Certificate cert) throws Exception {
		responderCert = new JcaX509CertificateHolder(cert);
	}

	public void stop(String path) {
		http.removeContext(path);
	}

	public void start(String path) {
		http.createContext(path, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] response;
				try {
					response = respond(Streams.readAll(exchange.getRequestBody())).getEncoded();
				} catch (Exception e) {
					throw new IOException(e);
				}
				exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
				exchange.sendResponseHeaders(200, response.length);
				OutputStream out = exchange.getResponseBody();
				out.write(response);
				out.close();
			}
		});
	}

	OCSPResp respond(byte[] request) throws Exception {
		OCSPReq req;
		try {
			req = new OCSPReq(request);
		} catch (Exception e) {
			return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null);
		}
		if (req.isSigned() && !signedByCaUser(req)) {
			return new OCSPRespBuilder().build(OCSPRespBuilder.UNAUTHORIZED, null);
		}

		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(responderCert.getSubject()));
		Date now = new Date();
		for (Req single : req.getRequestList()) {
			CertificateID id = single.getCertID();
			CertificateStatus status = new UnknownStatus();
			if (id.matchesIssuer(caCert, new BcDigestCalculatorProvider())) {
				X509CRLEntry entry = crl.getRevokedCertificate(id.getSerialNumber());
				status = entry == null ? CertificateStatus.GOOD : new RevokedStatus(entry.getRevocationDate(),
						entry.getRevocationReason() == null ? CRLReason.unspecified : entry.getRevocationReason().ordinal());
			}
			builder.addResponse(id, status, now, crl.getNextUpdate(), new Extensions(new Extension(
					OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff, false, new DERGeneralizedTime(caCert.getNotBefore()).getEncoded())));
		}
		Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null && echoNonce) {
			builder.setResponseExtensions(new Extensions(nonce));
		}
		String signatureAlgorithm = "EC".equals(responderKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
				new JcaContentSignerBuilder(signatureAlgorithm).build(responderKey),
				new X509CertificateHolder[] { responderCert }, now));
	}

	private boolean signedByCaUser(OCSPReq req) {
		try {
			X509CertificateHolder signer = req.getCerts()[0];
			return signer.isSignatureValid(new JcaContentVerifierProviderBuilder().build(caCert))
					&& req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(signer));
		} catch (Exception e) {
			return false;
		}
	}
}
