// Stand-in for the VPCG gateway, the simple-auth service in front of Kakao, Kakaotalk, Naver, Naver2, Toss, PASS and
// Payco, on http://127.0.0.1:18080/vpcg. It answers what DelfinoVpcgAgentServlet relays from the browser (requestSign,
// statusSign) and what the library asks (resultSign, saveTxInfo, deregister), only with the Bearer token of
// conf/delfino.properties. The test user signs at once: resultSign gives a CMS SignedData made with the test PKI's VPCG
// provider key, its content in the form each provider uses, and the user's CI as eci (IV and AES-256-CBC under
// SHA-256(vpcg.shared.secret), hex); for Kakao the CI is bound by the UID of the signer certificate, for Toss by its VID
// and vidRandom. statusSign gives ri = hex(HMAC-SHA256(SHA-256(secret), txId+userName+userBirthday+userPhone)).
// Errors are {"error":{"code","message","provider","rawResponse"}}.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import com.bradezo.BradezoConfig;

/**
 * Serves every action from one handler: it merges the URL query and the form body into one
 * parameter map, with body values replacing query values of the same name, checks the Bearer token
 * and then dispatches on action. A transaction must be created by requestSign and set to COMPLETED
 * by statusSign before resultSign returns signed data; until then resultSign answers
 * not_completed. Transactions and deregistrations are kept in public concurrent collections that
 * callers can inspect. An error body turns a 200 into 400, and a thrown exception gives 500.
 */
public class VpcgGateway implements HttpHandler {

	public static final String PATH = "/vpcg";
	public static final Set<String> PROVIDERS = new java.util.LinkedHashSet<>(
			Arrays.asList("kakao", "kakaotalk", "naver", "naver2", "toss", "pass", "payco"));
	/** the test user's CI (Base64, as the providers hand it over) */
	public static final String CI = Base64.getEncoder().encodeToString(sha("SHA-512", "stand-in test user".getBytes()));

	/** requestSign'ed transactions by txId (with userId, serviceCode once saveTxInfo came) */
	public final Map<String, JSONObject> transactions = new ConcurrentHashMap<>();
	/** provider:serviceUserId of every deregister */
	public final Set<String> deregistered = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private final TestPki pki;
	private final String accessToken;
	private final byte[] secretKey;
	private final Map<String, X509Certificate> signerCerts = new HashMap<>();

	public VpcgGateway(TestPki pki) throws Exception {
		this.pki = pki;
		BradezoConfig config = BradezoConfig.getDefaultConfiguration();
		accessToken = config.getProperty("vpcg.access.token");
		secretKey = sha("SHA-256", config.getProperty("vpcg.shared.secret").getBytes("UTF-8"));
		for (String provider : PROVIDERS) {
			signerCerts.put(provider, pki.vpcg.cert);
		}
		// Kakao: subject UID = hex(SHA-256(CI || serial))
		BigInteger serial = new BigInteger(63, new SecureRandom()).add(BigInteger.ONE);
		byte[] ci = Base64.getDecoder().decode(CI);
		byte[] serialBytes = serial.toByteArray();
		byte[] uidInput = Arrays.copyOf(ci, ci.length + serialBytes.length);
		System.arraycopy(serialBytes, 0, uidInput, ci.length, serialBytes.length);
		long now = System.currentTimeMillis();
		signerCerts.put("kakao", new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				pki.ca.cert.getSubjectX500Principal(), serial, new Date(now - 86400000L), new Date(now + 365 * 86400000L),
				new X500Principal("UID=" + Hex.toHexString(sha("SHA-256", uidInput)) + ",CN=Kakao User Test,O=yessign,C=kr"),
				pki.vpcg.cert.getPublicKey()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.ca.key))));
		// Toss: VID over hex(SHA-1(CI)) and the test random
		Extension vid = TestPki.vid(TestPki.VID_NAME, Hex.toHexString(sha("SHA-1", CI.getBytes())), TestPki.VID_RANDOM);
		signerCerts.put("toss", pki.issue("CN=Toss User Test,OU=TOSS,O=yessign,C=kr", pki.vpcg.cert.getPublicKey(), vid));
	}

	@Override
	public void handle(HttpExchange exchange) {
		Map<String, String> params = new HashMap<>();
		JSONObject result;
		int status = 200;
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				body.write(b);
			}
			parse(params, exchange.getRequestURI().getRawQuery());
			parse(params, body.toString("UTF-8"));
			String provider = params.get("provider");
			String action = params.get("action");
			if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				result = error("unauthorized", "invalid access token", "vpcg", params);
			} else if ("requestSign".equals(action)) {
				result = requestSign(params);
			} else if ("saveTxInfo".equals(action) || "statusSign".equals(action) || "resultSign".equals(action)) {
				JSONObject tx = transactions.get(String.valueOf(params.get("txId")));
				if (tx == null || (provider != null && !provider.equals(tx.getString("provider")))) {
					result = error("invalid_txId", "no such transaction", provider, params);
				} else if ("saveTxInfo".equals(action)) {
					tx.put("userId", params.get("userId")).put("serviceCode", params.get("serviceCode"));
					result = new JSONObject().put("success", true).put("txId", tx.getString("txId"));
				} else if ("statusSign".equals(action)) {
					result = statusSign(tx);
				} else {
					result = resultSign(tx);
				}
			} else if ("deregister".equals(action) && provider != null && params.get("serviceUserId") != null) {
				deregistered.add(provider + ":" + params.get("serviceUserId"));
				result = new JSONObject().put("success", true);
			} else {
				result = error("invalid_Request", "bad action or parameters", provider, params);
			}
			if (status == 200 && result.has("error")) {
				status = 400;
			}
		} catch (Exception e) {
			status = 500;
			result = error("server_error", e.toString(), params.get("provider"), params);
		}
		try {
			byte[] bytes = result.toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private JSONObject requestSign(Map<String, String> params) {
		String provider = params.get("provider");
		if (!PROVIDERS.contains(provider) || params.get("signType") == null || params.get("data") == null) {
			return error("invalid_Request", "provider, signType and data are required", provider, params);
		}
		JSONObject tx = new JSONObject(params).put("txId", UUID.randomUUID().toString()).put("status", "REQUESTED");
		tx.remove("action");
		transactions.put(tx.getString("txId"), tx);
		return new JSONObject().put("provider", provider).put("signType", tx.get("signType")).put("txId", tx.get("txId"))
				.put("status", "REQUESTED");
	}

	/** the user has signed in the app: COMPLETED, with ri when the site gave the user's name, birthday and phone */
	private JSONObject statusSign(JSONObject tx) throws Exception {
		tx.put("status", "COMPLETED");
		JSONObject result = new JSONObject().put("provider", tx.get("provider")).put("signType", tx.get("signType"))
				.put("txId", tx.get("txId")).put("status", "COMPLETED");
		if (tx.has("userName") && tx.has("userBirthday") && tx.has("userPhone")) {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey, "HmacSHA256"));
			String data = tx.getString("txId") + tx.getString("userName") + tx.getString("userBirthday") + tx.getString("userPhone");
			result.put("ri", Hex.toHexString(mac.doFinal(data.getBytes("UTF-8"))));
		}
		return result;
	}

	private JSONObject resultSign(JSONObject tx) throws Exception {
		String provider = tx.getString("provider");
		if (!"COMPLETED".equals(tx.getString("status"))) {
			return error("not_completed", "the user has not signed yet", provider, tx.toMap());
		}
		X509Certificate cert = signerCerts.get(provider);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", pki.vpcg.key, cert));
		generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		byte[] content = content(provider, tx.getString("signType"), tx.getString("data")).getBytes("UTF-8");
		JSONObject result = new JSONObject().put("provider", provider).put("signType", tx.get("signType")).put("txId", tx.get("txId"))
				.put("signedData", Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(content), true).getEncoded()))
				.put("completedAt", System.currentTimeMillis())
				.put("rawResponse", new JSONObject().put("tx_id", tx.get("txId")).put("status", "COMPLETED"));
		if ("toss".equals(provider)) {
			result.put("vidRandom", Base64.getEncoder().encodeToString(TestPki.VID_RANDOM_BASE64.getBytes("UTF-8")));
		} else {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey, "AES"), new IvParameterSpec(iv));
			result.put("eci", Hex.toHexString(iv) + Hex.toHexString(aes.doFinal(CI.getBytes("UTF-8"))));
		}
		return result;
	}

	/** the signed text in the form the provider signs it */
	static String content(String provider, String signType, String data) {
		boolean auth = "AUTH".equals(signType) || "AUTH2".equals(signType) || "LOGIN".equals(signType);
		JSONObject naverData = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("내용", data)));
		switch (provider) {
		case "kakao":
			return "CONFIRM".equals(signType) ? data + "\n\n<!-- kakao confirm -->" : data;
		case "kakaotalk":
			return new JSONObject().put("data", data).toString();
		case "toss":
			return auth ? new JSONObject().put("identifier", data).toString() : data;
		case "naver":
			return auth ? new JSONObject().put("text", data).toString() : naverData.toString();
		case "naver2":
			return naverData.toString();
		default: // pass, payco
			return data;
		}
	}

	private static JSONObject error(String code, String message, String provider, Map<String, ?> rawResponse) {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
				.put("provider", provider).put("rawResponse", new JSONObject(rawResponse)));
	}

	private static void parse(Map<String, String> params, String query) throws Exception {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static byte[] sha(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
