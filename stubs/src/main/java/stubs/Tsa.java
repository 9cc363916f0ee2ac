/*
 * Stands in for the TSA (RFC 3161 time-stamping authority over HTTP) that TimeStampManager asks for tokens.
 * It answers a TimeStampReq, plain or wrapped in the CMS SignedData that the manager makes when request signing is on
 * (the signature is checked against the certificate in it), with a token signed by the test TSA certificate
 * (BouncyCastle's TimeStampResponseGenerator). When delfino.properties sets tsp.basic.auth.user, it asks for the same
 * basic-auth credentials (401 otherwise).
 */
package stubs;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.BradezoConfigPasswordCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

public class Tsa implements HttpHandler {

	public static final String PATH = "/tsa";
	/** TSA policy of the tokens (a test OID) */
	private static final String POLICY = "1.2.3.4.1";

	/** signer of the last signed request that was received (null after a plain one) */
	public static volatile X509CertificateHolder lastRequestSigner;

	private final TimeStampResponseGenerator generator;
	private final String authorization;
	private long serial;

	public Tsa(TestPki.Entity tsa) throws Exception {
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsa.key, tsa.cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier(POLICY));
		tokenGenerator.addCertificates(new JcaCertStore(Collections.singletonList(tsa.cert)));
		generator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);

		BradezoConfig config = BradezoConfig.getDefaultConfiguration();
		String user = config.getProperty("tsp.basic.auth.user", "");
		authorization = user.isEmpty() ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":"
				+ new String(new BradezoConfigPasswordCipher().decryptRawPassword(config.getProperty("tsp.basic.auth.password")))).getBytes("UTF-8"));
	}

	public void handle(HttpExchange exchange) {
		try {
			if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			byte[] request = readAll(exchange.getRequestBody());
			X509CertificateHolder signer = null;
			// ContentInfo (SEQUENCE { contentType OID, ... }) for a signed request, TimeStampReq (SEQUENCE { version INTEGER, ... }) otherwise
			if (ASN1Sequence.getInstance(request).getObjectAt(0) instanceof ASN1ObjectIdentifier) {
				CMSSignedData signedData = new CMSSignedData(request);
				SignerInformation signerInfo = signedData.getSignerInfos().getSigners().iterator().next();
				signer = (X509CertificateHolder) signedData.getCertificates().getMatches(signerInfo.getSID()).iterator().next();
				if (!signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer))) {
					throw new IllegalArgumentException("request signature does not verify");
				}
				request = (byte[]) signedData.getSignedContent().getContent();
			}
			lastRequestSigner = signer;
			byte[] response;
			synchronized (this) {
				response = generator.generate(new TimeStampRequest(request), BigInteger.valueOf(++serial), new Date()).getEncoded();
			}
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, response.length);
			OutputStream out = exchange.getResponseBody();
			out.write(response);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(400, -1);
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}
}
