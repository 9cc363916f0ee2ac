/*
 * Stand-in for the CA's CRL distribution points and for a CRL proxy (outside servers, not part of this product):
 * the test CA's CRL, signed with BouncyCastle, revoking the given certificates,
 * served over HTTP at CRL_PATH and over LDAP (UnboundID's in-memory server, certificateRevocationList;binary of LDAP_DN),
 * and a proxy that answers GET PROXY_PATH?url=<distribution point> by fetching that distribution point.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.Streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPURL;

public class CrlStandIn {

	public static final String CRL_PATH = "/crl/ca.crl";
	public static final String PROXY_PATH = "/crlproxy";
	public static final String LDAP_DN = "cn=ca,o=yessign,c=kr";

	public final X509CRL crl;
	/** how many times the CRL was downloaded over HTTP (at CRL_PATH) */
	public final AtomicInteger httpDownloads = new AtomicInteger();

	public CrlStandIn(HttpServer http, String host, int ldapPort, X509Certificate caCert, PrivateKey caKey,
			X509Certificate... revoked) throws Exception {
		Date now = new Date();
		X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(caCert, now);
		builder.setNextUpdate(new Date(now.getTime() + 24L * 3600 * 1000));
		for (X509Certificate cert : revoked) {
			builder.addCRLEntry(cert.getSerialNumber(), now, CRLReason.keyCompromise);
		}
		builder.addExtension(Extension.authorityKeyIdentifier, false,
				new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert));
		builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE));
		crl = new JcaX509CRLConverter().getCRL(builder.build(new JcaContentSignerBuilder(caCert.getSigAlgName()).build(caKey)));
		byte[] encoded = crl.getEncoded();

		http.createContext(CRL_PATH, exchange -> {
			httpDownloads.incrementAndGet();
			send(exchange, 200, encoded);
		});
		http.createContext(PROXY_PATH, exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			if (query == null || !query.startsWith("url=")) {
				send(exchange, 400, "url parameter is required".getBytes("UTF-8"));
				return;
			}
			try {
				send(exchange, 200, fetch(URLDecoder.decode(query.substring(4), "UTF-8")));
			} catch (Exception e) {
				send(exchange, 502, String.valueOf(e).getBytes("UTF-8"));
			}
		});

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=kr");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(host), ldapPort, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: c=kr", "objectClass: top", "objectClass: country", "c: kr");
		ldap.add("dn: o=yessign,c=kr", "objectClass: top", "objectClass: organization", "o: yessign");
		ldap.add(new Entry(LDAP_DN, new Attribute("objectClass", "top", "cRLDistributionPoint"),
				new Attribute("cn", "ca"), new Attribute("certificateRevocationList;binary", encoded)));
		ldap.startListening();
	}

	/** what a CRL proxy does: download the CRL from the distribution point (http or ldap) */
	private static byte[] fetch(String distributionPoint) throws Exception {
		if (distributionPoint.startsWith("ldap://")) {
			LDAPURL url = new LDAPURL(distributionPoint);
			try (LDAPConnection connection = new LDAPConnection(url.getHost(), url.getPort())) {
				Entry entry = connection.getEntry(url.getBaseDN().toString(), "certificateRevocationList;binary");
				if (entry == null || !entry.hasAttribute("certificateRevocationList;binary")) {
					throw new IOException("no crl at " + distributionPoint);
				}
				return entry.getAttributeValueBytes("certificateRevocationList;binary");
			}
		}
		try (InputStream in = new URL(distributionPoint).openStream()) {
			return Streams.readAll(in);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/pkix-crl" : "text/plain");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
