/*
 * Calls a remote sign-result service over HTTP(S) for three operations. deregister and saveTxInfo
 * send form-encoded POST bodies, while getSignResult either answers fincert and pubcert locally
 * from the caller's JSON or issues a GET with action, provider, signType and txId in the query
 * string. Each request builds its URL from Config, optionally rewrites it through the configured
 * GatewayUrl, connects through the configured Proxy if one is set, applies the TLS socket factory
 * and timeouts, and adds a Bearer header when an access token is set. Bodies are read with
 * readAndClose and decoded with the charset from getCharsetFromContentType, falling back to UTF-8;
 * non-200 statuses, unparsable JSON, an "error" object and IOExceptions are turned into
 * VpcgSignResultException.
 */
package com.bradezo.vpcg.agent;

import com.bradezo.vpcg.VpcgSignResult;
import com.bradezo.vpcg.VpcgSignResultException;
import com.bradezo.vpcg.VpcgSignResultService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VpCG Sign Result Service 를 호출하기 위한 agent.
 */
public class VpcgSignResultServiceAgentLite implements VpcgSignResultService {
	/**
	 * Protocol name handed to SSLContext.getInstance for HTTPS connections; because it is public
	 * and not final, setting it to null makes setSSLSocketFactory leave each connection's default
	 * socket factory in place.
	 */
	public String TLS_PROTOCOL = "TLSv1.2"; 
	
	/** fincert provider 명 */
	final static String PROVIDER_FINCERT = "fincert";
	
	/** pubcert provider 명 */
	final static String PROVIDER_PUBCERT = "pubcert";
	
	/**
	 * Fluent settings holder: each setter returns this so calls can be chained, and each getter
	 * shares the setter's name without an argument. Timeouts default to 20000 ms; URL, token,
	 * secret, proxy and gateway start as null, and a null proxy, gateway or token just skips that
	 * step in each request.
	 */
	public static class Config {
		private String vpcgResultServiceUrl;
		private int connectionTimeoutMillis = 20000;
		private int readTimeoutMillis = 20000;
		private String accessToken;
		private String sharedSecret;
		private Proxy proxy;
		/**
		 * Set only through gatewayUrl(String); when present, each request URL goes through its
		 * toGateway before the connection is opened.
		 */
		private GatewayUrl gatewayUrl; 

		public Config vpcgResultServiceUrl(String vpcgResultServiceUrl) {
			this.vpcgResultServiceUrl = vpcgResultServiceUrl;
			return this;
		}

		public String vpcgResultServiceUrl() {
			return vpcgResultServiceUrl;
		}

		public Config connectionTimeoutMillis(int connectionTimeoutMillis) {
			this.connectionTimeoutMillis = connectionTimeoutMillis;
			return this;
		}

		public int connectionTimeoutMillis() {
			return connectionTimeoutMillis;
		}

		public Config readTimeoutMillis(int readTimeoutMillis) {
			this.readTimeoutMillis = readTimeoutMillis;
			return this;
		}

		public int readTimeoutMillis() {
			return readTimeoutMillis;
		}

		public Config accessToken(String accessToken) {
			this.accessToken = accessToken;
			return this;
		}

		public String accessToken() {
			return accessToken;
		}

		public Config sharedSecret(String sharedSecret) {
			this.sharedSecret = sharedSecret;
			return this;
		}

		public String sharedSecret() {
			return sharedSecret;
		}

		/**
		 * The GatewayUrl object is constructed here, once, and the same instance is reused by
		 * every later request.
		 */
		public Config gatewayUrl(String gatewayUrl) {
			this.gatewayUrl = new GatewayUrl(gatewayUrl);
			return this;
		}

		public GatewayUrl gatewayUrl() {
			return gatewayUrl;
		}

		public Config proxy(Proxy proxy) {
			this.proxy = proxy;
			return this;
		}
		
		public Proxy proxy() {
			return proxy;
		}
	}
	
	/**
	 * Config 생성
	 */
	public static Config config() {
		return new Config();
	}

	/**
	 * @param vpcgResultServiceUrl VpCG 서버 URL
	 * @param connectionTimeoutMillis HTTP 연결 타임아웃
	 * @param readTimeoutMillis HTTP 읽기 타임아웃
	 */
	public VpcgSignResultServiceAgentLite(
			String vpcgResultServiceUrl, 
			int connectionTimeoutMillis, 
			int readTimeoutMillis) {
		// Builds a Config with only URL and timeouts, so token, shared secret, proxy and gateway
		// stay null.
		this(VpcgSignResultServiceAgentLite.config()
				.vpcgResultServiceUrl(vpcgResultServiceUrl)
				.connectionTimeoutMillis(connectionTimeoutMillis)
				.readTimeoutMillis(readTimeoutMillis));
	}
	
	/**
	 * Read field by field on every request and never copied, so changes made to a shared Config
	 * after construction show up in later calls.
	 */
	private final Config config;
	
	public VpcgSignResultServiceAgentLite(Config config) {
		this.config = config;
	}
	
	/**
	 * VpCG 서버의 등록정보를 삭제한다.
	 * @param provider
	 * @param serviceUserId
	 */
	@Override
	public void deregister(String provider, String serviceUserId) throws VpcgSignResultException {
		// MalformedURLException and UnsupportedEncodingException are both IOExceptions, so a bad
		// configured URL ends up as network_error too.
		try {
			StringBuilder params = new StringBuilder();
			URL url = new URL(config.vpcgResultServiceUrl);
			// The rewrite happens before openConnection, so proxy, TLS and timeouts all apply to
			// the gateway URL rather than the configured one.
			url = null != config.gatewayUrl() ? config.gatewayUrl().toGateway(url) : url;

			// Body example: provider "a b" and serviceUserId "u&1" give
			// action=deregister&provider=a+b&serviceUserId=u%261, since URLEncoder turns spaces
			// into + and escapes &.
			params.append("action=deregister");
			params.append("&provider=");
			params.append(URLEncoder.encode(provider, "UTF-8"));
			params.append("&serviceUserId=");
			params.append(URLEncoder.encode(serviceUserId, "UTF-8"));

			HttpURLConnection conn;
			if (null != config.proxy()) {
				conn = (HttpURLConnection) url.openConnection(config.proxy());
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// Must run before the connection is used; plain HTTP connections pass through
			// unchanged.
			setSSLSocketFactory(conn);
			conn.setConnectTimeout(config.connectionTimeoutMillis);
			conn.setReadTimeout(config.readTimeoutMillis);
			conn.setDoInput(true);
			// Output must be enabled before getOutputStream is called, otherwise writing the body
			// fails.
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			if (null != config.accessToken) {
				conn.setRequestProperty("Authorization", "Bearer "+config.accessToken);
			}
			OutputStream out = conn.getOutputStream();
			out.write(params.toString().getBytes("UTF-8"));

			// getResponseCode sends the request and waits for the reply, bounded by the read
			// timeout.
			int resStatus = conn.getResponseCode();
			// Example: "application/json; charset=EUC-KR" decodes both error and success bodies as
			// EUC-KR, while a Content-Type with no charset falls back to UTF-8.
			String charset = getCharsetFromContentType(conn.getContentType());
			if (null == charset) charset = "UTF-8";
			if (resStatus != HttpURLConnection.HTTP_OK) {
				// A 404 is reported as network_error without reading the error body.
				if (resStatus == HttpURLConnection.HTTP_NOT_FOUND) {
					System.out.println("VpcgSignResultServiceAgent not found error url:"+url);
					throw new VpcgSignResultException("network_error", "vpcgResultServiceUrl not found");
				} else {
					// getErrorStream may return null; readAndClose then yields an empty array, the
					// empty string fails to parse, and invalid_Error_Json_Response is thrown.
					byte[] data = readAndClose(conn.getErrorStream());
					String strError = new String(data, charset);
					JSONObject errResult = null;
					try {
						errResult = new JSONObject(strError);
					} catch (Exception e) {
						System.out.println("VpcgSignResultServiceAgent url:"+url);
						System.out.println("VpcgSignResultServiceAgent error:"+strError);
						throw new VpcgSignResultException("invalid_Error_Json_Response", e.getMessage());
					}
					// A parsable error body that lacks an error object still fails, with the
					// status in the message, e.g. status:500.
					JSONObject error = errResult.optJSONObject("error");
					if (null != error) {
						throw new VpcgSignResultException(error);
					} else {
						throw new VpcgSignResultException("error_status_response", "status:"+resStatus);
					}
				}
			}
			
			byte[] data = readAndClose(conn.getInputStream());
			String strData = new String(data, charset);
			
			JSONObject okResult = null;
			try {
				okResult = new JSONObject(strData);
			} catch (JSONException e) {
				System.out.println("VpcgSignResultServiceAgent url:"+url);
				System.out.println("VpcgSignResultServiceAgent error response:"+strData);
				throw new VpcgSignResultException("invalid_Json_Response", "json parsing error", e);
			}

			// Even with HTTP 200 the body can carry an error object, and it is checked before the
			// success flag.
			JSONObject error = okResult.optJSONObject("error");
			if (null != error) {
				throw new VpcgSignResultException(error);
			}
			// A missing success field counts as false, so deregistration returns normally only
			// when the server reports success.
			boolean success = okResult.optBoolean("success", false);
			if (!success) {
				// errorMessage is null when the server omits it.
				String errorMessage = okResult.optString("errorMessage", null);
				throw new VpcgSignResultException("Fail_deregister", errorMessage);
			}
			return;
		} catch (IOException e) {
			throw new VpcgSignResultException("network_error", e.getMessage());
		}
	} // deregister()

	/**
	 * Creates a fresh SSLContext for TLS_PROTOCOL per connection, initialised with null key and
	 * trust managers so the JVM defaults are used, and installs its socket factory on HTTPS
	 * connections only. An unknown protocol name or failed init becomes an unchecked
	 * RuntimeException, which the callers' IOException handlers do not catch.
	 */
	private void setSSLSocketFactory(HttpURLConnection conn) {
		if (conn instanceof HttpsURLConnection && null != TLS_PROTOCOL) {
			try {
				SSLContext sslContext = SSLContext.getInstance(TLS_PROTOCOL);
				sslContext.init(null, null, new SecureRandom());
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) conn;
				httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			} catch (KeyManagementException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * txId 와 userId, serviceCode 를 함께 저장한다.<br>
	 * 요청 액션은 saveTxInfo 이며 파라미터는 txId, userId, serviceCode 세가지이다.
	 * 
	 * @param txId txId
	 * @param userId uid
	 * @param serviceCode 서비스 코드
	 * @throws VpcgSignResultException
	 */
	@Override
	public void saveTxInfo(String txId, String userId, String serviceCode)
			throws VpcgSignResultException {
		
		// Same URL, connection and error handling as deregister, but success here only needs a 200
		// JSON body without an error object; no success flag is checked.
		try {
			StringBuilder params = new StringBuilder();
			URL url = new URL(config.vpcgResultServiceUrl);
			url = null != config.gatewayUrl() ? config.gatewayUrl().toGateway(url) : url;
			
			params.append("action=saveTxInfo");
			params.append("&txId=");
			params.append(URLEncoder.encode(txId, "UTF-8"));
			params.append("&userId=");
			params.append(URLEncoder.encode(userId, "UTF-8"));
			params.append("&serviceCode=");
			params.append(URLEncoder.encode(serviceCode, "UTF-8"));

			HttpURLConnection conn;
			if (null != config.proxy()) {
				conn = (HttpURLConnection) url.openConnection(config.proxy());
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			setSSLSocketFactory(conn);
			conn.setConnectTimeout(config.connectionTimeoutMillis);
			conn.setReadTimeout(config.readTimeoutMillis);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			if (null != config.accessToken) {
				conn.setRequestProperty("Authorization", "Bearer "+config.accessToken);
			}
			OutputStream out = conn.getOutputStream();
			out.write(params.toString().getBytes("UTF-8"));

			int resStatus = conn.getResponseCode();
			String charset = getCharsetFromContentType(conn.getContentType());
			if (null == charset) charset = "UTF-8";
			if (resStatus != HttpURLConnection.HTTP_OK) {
				if (resStatus == HttpURLConnection.HTTP_NOT_FOUND) {
					System.out.println("VpcgSignResultServiceAgent not found error url:"+url);
					throw new VpcgSignResultException("network_error", "vpcgResultServiceUrl not found");
				} else {
					byte[] data = readAndClose(conn.getErrorStream());
					String strError = new String(data, charset);
					JSONObject errResult = null;
					try {
						errResult = new JSONObject(strError);
					} catch (Exception e) {
						System.out.println("VpcgSignResultServiceAgent url:"+url);
						System.out.println("VpcgSignResultServiceAgent error:"+strError);
						throw new VpcgSignResultException("invalid_Error_Json_Response", e.getMessage());
					}
					JSONObject error = errResult.optJSONObject("error");
					if (null != error) {
						throw new VpcgSignResultException(error);
					} else {
						throw new VpcgSignResultException("error_status_response", "status:"+resStatus);
					}
				}
			}
			
			byte[] data = readAndClose(conn.getInputStream());
			String strData = new String(data, charset);
			
			JSONObject okResult = null;
			try {
				okResult = new JSONObject(strData);
			} catch (JSONException e) {
				System.out.println("VpcgSignResultServiceAgent url:"+url);
				System.out.println("VpcgSignResultServiceAgent error response:"+strData);
				throw new VpcgSignResultException("invalid_Json_Response", "json parsing error", e);
			}

			JSONObject error = okResult.optJSONObject("error");
			if (null != error) {
				throw new VpcgSignResultException(error);
			}
			okResult.optString("txId", null);
		} catch (IOException e) {
			throw new VpcgSignResultException("network_error", e.getMessage());
		}
	} // saveTxInfo()

	/**
	 * Parses the caller's completion JSON. For fincert and pubcert it builds a SignResult from
	 * provider, signedData and the whole object as a map without contacting the server; for any
	 * other provider it requires txId and signType, fetches the result with a GET, and builds
	 * SignResult from the server's JSON, the caller's ri value and the configured shared secret.
	 */
	@Override
	public VpcgSignResult getSignResult(String statusSignCompleted) throws VpcgSignResultException {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(statusSignCompleted);
		} catch (JSONException e) {
			throw new VpcgSignResultException("invalid_getSignedResultInput", e.getMessage());
		}

		// optString with a null default returns null when the key is absent, so a missing or empty
		// provider is rejected before any request.
		String provider = jsonObject.optString("provider", null);
		if (null == provider || provider.isEmpty()) {
			throw new VpcgSignResultException("invalid_provider", "invalid provider");
		}

		// signedData may be null; only the local fincert/pubcert branch uses it.
		String signedData = jsonObject.optString("signedData", null);

		if (provider.equals(PROVIDER_FINCERT) || provider.equals(PROVIDER_PUBCERT)) {
			return new SignResult(provider, signedData, jsonObject.toMap());
		}
		
		try {
			String txId = jsonObject.optString("txId", null);
			// These validation failures are already VpcgSignResultException, so the IOException
			// handler below lets them through unchanged.
			if (null == txId || txId.isEmpty()) {
				throw new VpcgSignResultException("invalid_txId", "invalid txId");
			}
			String signType = jsonObject.optString("signType", null);
			if (null == signType || signType.isEmpty()) {
				throw new VpcgSignResultException("invalid_signType", "invalid signType");
			}
			
			StringBuilder query = new StringBuilder();
			URL url = new URL(config.vpcgResultServiceUrl);
			if (url.getQuery() == null) {
				query.append("?");
			} else {
				query.append("&");
			}
			query.append("action=resultSign");
			query.append("&provider=");
			query.append(URLEncoder.encode(provider, "UTF-8"));
			query.append("&signType=");
			query.append(URLEncoder.encode(signType, "UTF-8"));
			query.append("&txId=");
			query.append(URLEncoder.encode(txId, "UTF-8"));
			
			// The query is appended to the raw configured string, and the gateway rewrite then
			// applies to the full URL, query included.
			url = new URL(config.vpcgResultServiceUrl+query.toString());
			url = null != config.gatewayUrl() ? config.gatewayUrl().toGateway(url) : url;
			
			HttpURLConnection conn;
			if (null != config.proxy()) {
				conn = (HttpURLConnection) url.openConnection(config.proxy());
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			setSSLSocketFactory(conn);
			conn.setConnectTimeout(config.connectionTimeoutMillis);
			conn.setReadTimeout(config.readTimeoutMillis);
			conn.setDoInput(true);
			// No setDoOutput here: this GET sends no body.
			conn.setUseCaches(false);

			conn.setRequestMethod("GET");
			
			if (null != config.accessToken) {
				conn.setRequestProperty("Authorization", "Bearer "+config.accessToken);
			}

			// Same status and body handling as the POST calls, except that the 404 message names
			// the configured URL.
			int resStatus = conn.getResponseCode();
			String charset = getCharsetFromContentType(conn.getContentType());
			if (null == charset) charset = "UTF-8";
			if (resStatus != HttpURLConnection.HTTP_OK) {
				if (resStatus == HttpURLConnection.HTTP_NOT_FOUND) {
					System.out.println("VpcgSignResultServiceAgent not found error url:"+url);
					throw new VpcgSignResultException("network_error", "vpcgServiceUrl not found:" + config.vpcgResultServiceUrl);
				} else {
					byte[] data = readAndClose(conn.getErrorStream());
					String strError = new String(data, charset);
					JSONObject errResult = null;
					try {
						errResult = new JSONObject(strError);
					} catch (Exception e) {
						System.out.println("VpcgSignResultServiceAgent url:"+url);
						System.out.println("VpcgSignResultServiceAgent error:"+strError);
						throw new VpcgSignResultException("invalid_Error_Json_Response", e.getMessage());
					}
					JSONObject error = errResult.optJSONObject("error");
					if (null != error) {
						throw new VpcgSignResultException(error);
					} else {
						throw new VpcgSignResultException("error_status_response", "status:"+resStatus);
					}
				}
			}
			
			byte[] data = readAndClose(conn.getInputStream());
			String strData = new String(data, charset);
			
			JSONObject okResult = null;
			try {
				okResult = new JSONObject(strData);
			} catch (JSONException e) {
				System.out.println("VpcgSignResultServiceAgent url:"+url);
				System.out.println("VpcgSignResultServiceAgent error response:"+strData);
				throw new VpcgSignResultException("invalid_Json_Response", "json parsing error", e);
			}

			JSONObject error = okResult.optJSONObject("error");
			if (null != error) {
				throw new VpcgSignResultException(error);
			}
			// ri comes from the caller's input, not from the server response, and is null when
			// absent.
			return new SignResult(okResult, jsonObject.optString("ri", null), config.sharedSecret);
		} catch (IOException e) {
			throw new VpcgSignResultException("network_error", e.getMessage());
		}
	}

	/**
	 * InputStream의 내용을 읽고 닫는다. stream이 없으면 빈 배열을 돌려준다.
	 */
	private byte[] readAndClose(InputStream in) throws IOException {
		// A null stream, which getErrorStream can return, gives an empty array instead of an
		// exception.
		if (null == in) return new byte[0];
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] bytes = new byte[4086];
			int len;
			// Reads chunks until read returns -1 at end of stream, appending only the len bytes
			// actually filled.
			while ((len = in.read(bytes)) != -1) {
				baos.write(bytes, 0, len);
			}
			return baos.toByteArray();
		} finally {
			try {
				// Close failures are swallowed so they cannot replace the data just read or an
				// exception thrown by the read.
				in.close();	
			} catch (Exception ignore) {}
		}
	}
	
	/**
	 * contentType에서 charset 부분을 구한다.
	 * @param contentType Content-type
	 * @return charset 값. charset이 설정되지 않았을 경우 null
	 */
	static String getCharsetFromContentType(String contentType) {
		// Splits on semicolons and returns the first parameter whose name matches charset
		// case-insensitively, trimmed, e.g. "text/html; Charset= UTF-8 " gives "UTF-8"; with no
		// such parameter it returns null.
		if (null == contentType) return null;
		String[] values = contentType.split(";");
		for (String value : values) {
			value = value.trim();
			if (value.toLowerCase().startsWith("charset=")) {
				return value.substring("charset=".length()).trim();
			}
		}
		return null;
	}
}
