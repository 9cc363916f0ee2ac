package stubs;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-ins for the servers that Security talks to (none of them is part of this product), all on 127.0.0.1:
 * one HTTP server (port 18080) for OCSP, OCSP OpenAPI, CRL download and proxy, TSA, VPCG gateway and UCPID gateway;
 * an LDAP server (port 18389) holding the CRL; the UCPID TCP responder (port 18090).
 * It first writes the test PKI under target/standins/.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StandIns
 * Tests start the same stand-ins in-process with StandIns.start().
 */
public class StandIns {

	public static final String HOST = "127.0.0.1";
	public static final int HTTP_PORT = 18080;
	public static final int LDAP_PORT = 18389;
	public static final int UCPID_PORT = 18090;

	private static StandIns running;

	public final TestPki pki;
	public final HttpServer http;
	public final CrlStandIn crl;
	public final OcspResponder ocsp;
	public final VpcgGateway vpcgGateway;
	public final UcpidResponder ucpid;

	public static synchronized StandIns start() throws Exception {
		if (running == null) {
			running = new StandIns();
		}
		return running;
	}

	private StandIns() throws Exception {
		pki = TestPki.create(new File("target/standins"));
		http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
		// each stand-in registers its HTTP contexts here
		crl = new CrlStandIn(http, HOST, LDAP_PORT, pki.ca.cert, pki.ca.key, pki.revoked.cert, pki.revokedLdap.cert);
		ocsp = new OcspResponder(http, pki.ca.cert, crl.crl, pki.ocsp.cert, pki.ocsp.key);
		new OcspOpenApi(http, pki.ca.cert, crl.crl);
		vpcgGateway = new VpcgGateway(pki);
		http.createContext(VpcgGateway.PATH, vpcgGateway);
		http.createContext(Tsa.PATH, new Tsa(pki.tsa));
		ucpid = new UcpidResponder(pki);
		ucpid.listen(HOST, UCPID_PORT);
		http.createContext(UcpidResponder.GATEWAY_PATH, ucpid.gateway());
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-ins running on " + HOST + " (HTTP " + HTTP_PORT + ", LDAP " + LDAP_PORT + ", UCPID " + UCPID_PORT + "); stop with Ctrl-C");
		Thread.currentThread().join();
	}
}
