package com.bradezo.vpcg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradezo.BradezoConfig;
import com.bradezo.service.DelfinoServiceException;
import com.bradezo.service.SignVerifier;
import com.bradezo.service.SignVerifierResult;
import com.bradezo.service.VpcgSignResultAddedService;
import com.bradezo.service.servlet.DelfinoVpcgAgentServlet;
import com.bradezo.vpcg.agent.RewriteAgent;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;
import stubs.VpcgGateway;

/** The browser's requests go through DelfinoVpcgAgentServlet (servlet API objects faked) to the gateway stand-in. */
public class VpcgTest {

	/**
	 * The same name, birthday and phone go into every sign request, and verifyRi must accept
	 * exactly these.
	 */
	static final String NAME = "홍길동", BIRTHDAY = "19800101", PHONE = "01012345678";
	/**
	 * A well-formed Base64 CI that verifyCi must refuse.
	 */
	static final String OTHER_CI = Base64.getEncoder().encodeToString(new byte[64]);

	static StandIns standIns;
	static DelfinoVpcgAgentServlet servlet = new DelfinoVpcgAgentServlet();

	/**
	 * fake() calls a value of this type with the method arguments instead of returning it as is.
	 */
	interface Answer extends Function<Object[], Object> {
	}

	@BeforeClass
	public static void start() throws Exception {
		standIns = StandIns.start();
		// The configuration path is answered only for the "delfinoConfigLocation" init parameter;
		// the file: location is resolved against the working directory.
		servlet.init(fake(ServletConfig.class, "getServletContext", fake(ServletContext.class),
				"getInitParameter", (Answer) a -> "delfinoConfigLocation".equals(a[0]) ? "file:conf/delfino.properties" : null));
	}

	@Test
	public void providersThroughServletThenVerify() throws Exception {
		String[][] signTypes = { { "kakao", "CONFIRM" }, { "kakaotalk", "AUTH" }, { "naver", "AUTH" }, { "naver2", "SIMPLE" },
				{ "toss", "AUTH" }, { "pass", "SIMPLE" }, { "payco", "LOGIN" } };
		// Every provider is run once per VPCG mode, each with its own SignVerifier built from the
		// mode override.
		for (String mode : new String[] { "http", "lib" }) {
			SignVerifier verifier = new SignVerifier(config("vpcg.mode", mode));
			for (String[] providerAndSignType : signTypes) {
				// The mode and provider are prefixed to each assertion message, so a failure names
				// its case.
				String provider = providerAndSignType[0], at = mode + " " + provider;
				String txId = requestSign(new HashMap<String, Object>(), provider, providerAndSignType[1]);
				// statusSign gets a fresh empty session, so the completed result must not depend
				// on what requestSign stored in its session.
				String completed = relay(session(new HashMap<String, Object>()), "GET", "action=statusSign&provider=" + provider + "&txId=" + txId, null);
				// CERT_STATUS_CHECK_TYPE_NONE leaves out the revocation check.
				SignVerifierResult result = verifier.verifyPKCS7(completed, SignVerifier.CERT_STATUS_CHECK_TYPE_NONE);
				// The amount comes from the data field "item=book&amount=1000" sent by
				// requestSign.
				assertEquals(at, "1000", result.getSignedParameter("amount"));
				assertTrue(at, result.verifyCi(VpcgGateway.CI));
				assertFalse(at, result.verifyCi(OTHER_CI));
				assertTrue(at, result.verifyRi(NAME, BIRTHDAY, PHONE));
				assertFalse(at, result.verifyRi(NAME, BIRTHDAY, "01099999999"));
				assertTrue(at, result.saveTxInfo("user-" + mode, "service1"));
				// saveTxInfo is seen at the gateway as the userId stored under this txId.
				assertEquals(at, "user-" + mode, standIns.vpcgGateway.transactions.get(txId).get("userId"));
			}
		}
	}

	@Test
	public void configFromTheClasspath() throws Exception {
		// Passes as long as init throws nothing for a classpath: location.
		new DelfinoVpcgAgentServlet().init(fake(ServletConfig.class, "getServletContext", fake(ServletContext.class),
				"getInitParameter", (Answer) a -> "delfinoConfigLocation".equals(a[0]) ? "classpath:delfino.properties" : null));
	}

	@Test
	public void gatewayErrorsAndDeregister() throws Exception {
		try {
			// An unknown txId is refused by the gateway, and the provider's error comes back as
			// the exception's provider error info.
			new SignVerifier(config()).verifyPKCS7("{\"provider\":\"toss\",\"signType\":\"AUTH\",\"txId\":\"unknown\"}", 0);
			fail();
		} catch (DelfinoServiceException e) {
			assertEquals("toss", e.getVpcgProviderErrorInfo().getProvider());
			assertEquals("invalid_txId", e.getVpcgProviderErrorInfo().getCode());
		}
		VpcgSignResultAddedService.deregister(config(), "kakao", "user1");
		assertTrue(standIns.vpcgGateway.deregistered.contains("kakao:user1"));
		try {
			// A wrong access token gives VpcgSignResultException with the gateway's "unauthorized"
			// code.
			VpcgSignResultAddedService.deregister(config("vpcg.access.token", "wrong"), "kakao", "user2");
			fail();
		} catch (VpcgSignResultException e) {
			assertEquals("unauthorized", e.getErrorCode());
		}
	}

	@Test
	public void naverCallbackPageCarriesSessionValues() throws Exception {
		Map<String, Object> attributes = new HashMap<String, Object>();
		// The same attributes map is used here and for the controller below, so values requestSign
		// stored in the session reach NaverController.
		String txId = requestSign(attributes, "naver", "SIMPLE");
		StringWriter page = new StringWriter();
		// getParameter gives the txId for "txId" and "signCallback" for every other name.
		new NaverController().doService(fake(HttpServletRequest.class, "getParameter", (Answer) a -> "txId".equals(a[0]) ? txId : "signCallback"),
				fake(HttpServletResponse.class, "getWriter", new PrintWriter(page, true)), session(attributes));
		// The page is expected to be exactly one script tag, and the regex keeps only its JSON
		// argument. If the page does not match, the JSON parse or the comparison fails with the
		// page as the message.
		String message = page.toString().replaceAll("^<script>opener\\.VPCGPostMessage\\((.*), location\\.href\\)</script>$", "$1");
		// similar() compares keys and values regardless of order.
		assertTrue(page.toString(), new JSONObject(message).similar(new JSONObject().put("provider", "naver").put("signType", "SIMPLE")
				.put("txId", txId).put("action", "signCallback").put("status", "COMPLETED")));
	}

	@Test
	public void redirectKeepsTheProviderStateAsSent() throws Exception {
		// the provider's state in the redirect target: Base64 with '+', '/' and '=', percent-encoded
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path answers 302 with no body (length -1). The state in Location is
		// percent-encoded.
		gateway.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Location", "https://provider.test/authorize?client_id=c1&state=ab%2Bc%2Fd%3D%3D");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		gateway.start();
		try {
			Map<String, Object> attributes = new HashMap<String, Object>();
			new RewriteAgent(null, "http://127.0.0.1:" + gateway.getAddress().getPort() + "/vpcg").rewrite(fake(HttpServletRequest.class, "getMethod", "GET",
					"getParameter", (Answer) a -> "provider".equals(a[0]) ? "naver" : null, "getHeaderNames", Collections.emptyEnumeration(), "getRemoteAddr", "127.0.0.1"),
					fake(HttpServletResponse.class), session(attributes));
			// The state is stored in the session decoded: %2B, %2F and %3D become '+', '/' and
			// '='.
			assertEquals("ab+c/d==", attributes.get("vpcg.naver.state"));
		} finally {
			gateway.stop(0);
		}
	}

	/**
	 * Form values are one-element arrays, the shape getParameterMap returns.
	 */
	static String requestSign(Map<String, Object> sessionAttributes, String provider, String signType) throws Exception {
		Map<String, String[]> form = new HashMap<String, String[]>();
		String[] pairs = { "action", "requestSign", "provider", provider, "signType", signType, "data", "item=book&amount=1000",
				"userName", NAME, "userBirthday", BIRTHDAY, "userPhone", PHONE };
		for (int i = 0; i < pairs.length; i += 2) {
			form.put(pairs[i], new String[] { pairs[i + 1] });
		}
		// A POST with no query string; the relayed answer is JSON carrying the txId.
		return new JSONObject(relay(session(sessionAttributes), "POST", null, form)).getString("txId");
	}

	/** a request of the browser through the servlet; returns the answer relayed */
	static String relay(HttpSession session, String method, String query, Map<String, String[]> form) throws Exception {
		// Collects the response body. isReady is always true and the listener is ignored, so
		// writes only ever block.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ServletOutputStream body = new ServletOutputStream() {
			public void write(int b) {
				out.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		// The empty header enumeration and fixed remote address are the only request details the
		// servlet gets beyond method, query, form and session.
		servlet.service(fake(HttpServletRequest.class, "getMethod", method, "getQueryString", query, "getParameterMap", form,
				"getHeaderNames", Collections.emptyEnumeration(), "getRemoteAddr", "127.0.0.1", "getSession", session),
				fake(HttpServletResponse.class, "getOutputStream", body));
		// The relayed answer is read back as UTF-8.
		return out.toString("UTF-8");
	}

	static HttpSession session(Map<String, Object> attributes) {
		// The proxy's return value for the void setAttribute is discarded, so passing back
		// Map.put's previous value does no harm.
		return fake(HttpSession.class, "getAttribute", (Answer) a -> attributes.get(a[0]), "setAttribute", (Answer) a -> attributes.put((String) a[0], a[1]));
	}

	/** a servlet API object answering by method name (an Answer is called with the arguments); other methods return null */
	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, Object... answers) {
		// Answers alternate method name and value; overloads sharing a name get the same answer.
		Map<String, Object> byName = new HashMap<String, Object>();
		for (int i = 0; i < answers.length; i += 2) {
			byName.put((String) answers[i], answers[i + 1]);
		}
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object answer = byName.get(method.getName());
			// Non-Answer values, and null for unlisted names, are returned as they are.
			return answer instanceof Answer ? ((Answer) answer).apply(args) : answer;
		});
	}

	static BradezoConfig config(String... overrides) {
		// A copy of the default configuration, so overrides never change the shared default.
		// vpcg.use is forced on, and later pairs replace earlier ones.
		Properties properties = new Properties();
		properties.putAll(BradezoConfig.getDefaultConfiguration());
		properties.setProperty("vpcg.use", "true");
		for (int i = 0; i < overrides.length; i += 2) {
			properties.setProperty(overrides[i], overrides[i + 1]);
		}
		return new BradezoConfig(properties);
	}
}
