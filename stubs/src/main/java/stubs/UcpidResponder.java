/*
 * Stand-in for a certification authority's UCPID responder (the CA's personal-information server) and for the HTTP
 * gateway in front of it. TCP on 127.0.0.1:18090: a 4-byte big-endian length and the DER UCPIDRequest, answered the
 * same way with a UCPIDResponse. Gateway (context /ucpid/gateway on the stand-ins' HTTP server): POST host=&port=&data=<hex>,
 * relayed to host:port over TCP and answered with the hex response.
 * The responder verifies the ISP's signature (ISPReqInfo) and the user's (UCPIDRequestInfo), builds PersonInfo for the
 * test user with the fields that UserAgreeInfo asks for, signs it with the UCPID responder certificate and envelopes it
 * to the KM certificate in the request; errors are answered with their status bits.
 */
package stubs;

import com.bradezo.crypto.ucpid.request.ISPReqInfo;
import com.bradezo.crypto.ucpid.request.UCPIDRequest;
import com.bradezo.crypto.ucpid.request.UCPIDRequestInfo;
import com.bradezo.crypto.ucpid.response.PersonInfo;
import com.bradezo.crypto.ucpid.response.PersonInfoGender;
import com.bradezo.crypto.ucpid.response.PersonInfoNationalInfo;
import com.bradezo.crypto.ucpid.response.UCPIDResponse;
import com.bradezo.crypto.ucpid.response.UCPIDStatus;
import com.bradezo.crypto.ucpid.response.UCPIDStatusCode;
import com.bradezo.service.mydata.PersonInfoReqInfo;
import com.sun.net.httpserver.HttpHandler;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UcpidResponder {

	public static final String GATEWAY_PATH = "/ucpid/gateway";

	private final TestPki pki;

	public UcpidResponder(TestPki pki) {
		this.pki = pki;
	}

	/** serves UCPID requests on host:port, one thread per connection */
	public void listen(String host, int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread worker = new Thread(() -> {
						try (Socket s = socket) {
							DataInputStream in = new DataInputStream(s.getInputStream());
							byte[] request = new byte[in.readInt()];
							in.readFully(request);
							writeFrame(s, respond(request));
						} catch (IOException e) {
							// the client went away
						}
					});
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "ucpid-responder");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** the HTTP gateway: relays data to host:port and answers the hex response, or a JSON error as the transport reads it */
	public HttpHandler gateway() {
		return exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(read(exchange.getRequestBody()), StandardCharsets.US_ASCII).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			int status = 200;
			String body;
			try (Socket s = new Socket(form.get("host"), Integer.parseInt(form.get("port")))) {
				writeFrame(s, Hex.decode(form.get("data")));
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] response = new byte[in.readInt()];
				in.readFully(response);
				body = Hex.toHexString(response);
			} catch (IOException e) {
				status = 502;
				String error = e instanceof UnknownHostException ? "unknown_host" : e instanceof ConnectException ? "connection_failed" : "io_failed";
				body = "{\"error\":\"" + error + "\",\"error_description\":\"" + e.getClass().getSimpleName() + "\"}";
			}
			byte[] out = body.getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(status, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		};
	}

	/** one DER UCPIDRequest in, one DER UCPIDResponse out */
	public byte[] respond(byte[] data) throws IOException {
		UCPIDRequest request;
		try {
			request = UCPIDRequest.getInstance(data);
		} catch (RuntimeException e) {
			return status(new byte[0], UCPIDStatusCode.unableToDecode, "cannot decode UCPIDRequest", null);
		}
		byte[] issuerKeyHash = request.getIssuerKeyHash().getOctets();
		try {
			CMSSignedData ispSigned = new CMSSignedData(request.getContentISPReqInfo());
			if (verifiedSigner(ispSigned) == null) {
				return status(issuerKeyHash, UCPIDStatusCode.badSignature, "ISP signature does not verify", null);
			}
			ISPReqInfo ispReqInfo = ISPReqInfo.getInstance(ispSigned.getSignedContent().getContent());
			CMSSignedData userSigned = new CMSSignedData(ispReqInfo.getSignedPersonInfoReq());
			X509Certificate userCert = verifiedSigner(userSigned);
			if (userCert == null) {
				return status(issuerKeyHash, UCPIDStatusCode.invalidSignature, "user signature does not verify", null);
			}
			if (!userCert.equals(pki.user.cert)) {
				return status(issuerKeyHash, UCPIDStatusCode.invalidCertificate, "no person known for this certificate", null);
			}
			PersonInfoReqInfo agreed = new PersonInfoReqInfo(
					UCPIDRequestInfo.getInstance(userSigned.getSignedContent().getContent()), userCert);
			PersonInfo personInfo = personInfo(ispReqInfo, request.getCpCode(), userCert, agreed);

			CMSSignedDataGenerator signer = new CMSSignedDataGenerator();
			signer.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", pki.ucpid.key, pki.ucpid.cert));
			signer.addCertificates(new JcaCertStore(Collections.singletonList(pki.ucpid.cert)));
			CMSSignedData signed = signer.generate(new CMSProcessableByteArray(personInfo.getEncoded()), true);

			X509Certificate kmCert = new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(ispReqInfo.getIspKmCert()));
			CMSEnvelopedDataGenerator enveloper = new CMSEnvelopedDataGenerator();
			enveloper.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(kmCert));
			ContentInfo enveloped = enveloper.generate(new CMSProcessableByteArray(signed.getEncoded()),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.SEED_CBC).setProvider(new BouncyCastleProvider()).build()).toASN1Structure();
			return status(issuerKeyHash, UCPIDStatusCode.okay, null, enveloped);
		} catch (Exception e) {
			return status(issuerKeyHash, UCPIDStatusCode.badStructure, e.getClass().getSimpleName() + ": " + e.getMessage(), null);
		}
	}

	/**
	 * PersonInfo of the test user: di and ci are SHA-512 of the identity number (with the CP code for di); birth date,
	 * gender (odd 7th digit: male(0), even: female(1)) and national info (7th digit 5-8: foreigner(1), else national(0))
	 * come from the identity number.
	 */
	private PersonInfo personInfo(ISPReqInfo ispReqInfo, String cpCode, X509Certificate userCert, PersonInfoReqInfo agreed) throws Exception {
		String idn = TestPki.VID_IDN;
		int code = idn.charAt(6) - '0';
		String century = (code == 9 || code == 0) ? "18" : (code == 3 || code == 4 || code == 7 || code == 8) ? "20" : "19";
		return new PersonInfo(new ASN1Integer(2), ispReqInfo.getUcpidNonce(), new DERPrintableString(ispReqInfo.getCpRequestNumber()),
				X500Name.getInstance(userCert.getSubjectX500Principal().getEncoded()), new DERPrintableString(cpCode),
				new DERPrintableString(sha512(idn + cpCode)),
				agreed.isRequestRealName() ? new DERUTF8String(TestPki.VID_NAME) : null,
				agreed.isRequestGender() ? PersonInfoGender.getInstance(new ASN1Enumerated(code % 2 == 1 ? 0 : 1)) : null,
				agreed.isRequestNationalInfo() ? PersonInfoNationalInfo.getInstance(new ASN1Enumerated(code >= 5 && code <= 8 ? 1 : 0)) : null,
				agreed.isRequestBirthDate() ? new DERNumericString(century + idn.substring(0, 6)) : null,
				agreed.isRequestCi() ? new ASN1Integer(1) : null,
				agreed.isRequestCi() ? new DERPrintableString(sha512(idn)) : null,
				null);
	}

	/** the certificate of the one signer whose signature verifies, or null */
	private static X509Certificate verifiedSigner(CMSSignedData signed) throws Exception {
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
		try {
			if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
				return new JcaX509CertificateConverter().getCertificate(holder);
			}
		} catch (Exception e) {
			// a signature that does not verify
		}
		return null;
	}

	private static byte[] status(byte[] issuerKeyHash, long statusCode, String statusString, ContentInfo content) throws IOException {
		UCPIDStatus status = new UCPIDStatus(new UCPIDStatusCode(statusCode), statusString == null ? null : new PKIFreeText(statusString));
		return new UCPIDResponse(new DEROctetString(issuerKeyHash), status, content).getEncoded();
	}

	private static String sha512(String s) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	private static void writeFrame(Socket s, byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
