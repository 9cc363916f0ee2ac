/*
 * Reads the OCSP client settings from a BradezoConfig into one object per configuration path, kept
 * in a static map that getInstance fills on first use. init reads every plain property first. It
 * then checks the primary responder address, loads the optional responder certificate and, when
 * request signing is on, the client certificate and private key. It repeats those steps for a
 * backup responder when backup is enabled. A missing required value stops it with
 * OcspInitializeException. The cached object is shared by all callers of that path, so its setters
 * affect every one of them unless a caller works on a clone.
 */
package com.bradezo.crypto.ocsp;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.BradezoConfigPasswordCipher;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.GenerateSignTool;
import com.bradezo.crypto.PKCS8;
import com.bradezo.provider.jce.provider.BradezoProvider;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import java.io.File;
import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * OCSP 설정 (delfino.properties).
 * 기본 OCSP 서버는 추가 서버(ocsp.additinonal 에 나열된 이름 N)의 "N." 접두어 없는 키를 쓴다.
 * BradezoConfig.getPath() 별로 하나의 객체를 두고, auto.reload=true 이면 바뀐 BradezoConfig 로 다시 읽는다.
 */
public class OcspConfig implements Cloneable {

	/**
	 * Every new object starts with this as its ocspServerName.
	 */
	public static final String DEFAULT_OCSP_SERVER_NAME = "default";

	/**
	 * Keyed by BradezoConfig.getPath(); an entry is stored only after init has succeeded for it.
	 */
	private static Map<String, OcspConfig> OCSPCONFIG_INSTANCE_MANAGER_MAP = new ConcurrentHashMap<String, OcspConfig>();

	static {
		// Registers the provider once when the class is first loaded, ahead of any init call.
		Security.addProvider(new BradezoProvider());
	}

	private BradezoConfig bradezoConfig;
	/**
	 * Read from auto.reload only when a path is first seen; a reloaded object inherits the flag
	 * from the object it replaces.
	 */
	private boolean propertyReload;

	private List<String> additionalServerNameList;
	private String ocspServerName;
	private boolean backupEnabled;
	/**
	 * Never read from properties; it stays null until setFilterOidList is called.
	 */
	private List<String> filterOidList;

	private String responderHost;
	private int responderPort;
	private String responderContextDirectory;
	private String backupResponderHost;
	private int backupResponderPort;
	private String backupResponderContextDirectory;

	private X509Certificate ocspResponderCert;
	private X509Certificate backupOcspResponderCert;
	private X509Certificate ocspReqSignCert;
	private PrivateKey ocspSignPriKey;
	private X509Certificate backupOcspReqSignCert;
	private PrivateKey backupOcspSignPriKey;

	private boolean signOcspReqMsg;
	private String signatureAlgorithm;
	private String certIdHashAlgorithm;
	private boolean useNonce;
	private String responseType;
	private String ocspTransportProtocol;
	private boolean usingHttpThirdPartyLib;
	private boolean useProxy;
	private String proxyHost;
	private int proxyPort;
	/**
	 * Null when the property is absent or blank, as getInteger returns; the same holds for
	 * readTimeout and both acceptable interval times.
	 */
	private Integer timeout;
	private Integer readTimeout;
	private int ocspSupportVersion;
	private Integer acceptableIntervalTimeBefore;
	private Integer acceptableIntervalTimeAfter;
	private boolean ocspResponderCertCrlCheck;

	private boolean logging;
	private String loggingDir;
	private String loggingInstanceName;
	private int ocspMessageDebugType;
	private String ocspMessageStorePath;

	private boolean isOcspStatusFincert;
	/**
	 * Only CaType constants whose property exists get an entry.
	 */
	private Map<BradezoConfig.CaType, Set<String>> openapiOidsMap;
	private String openapiUrl;
	private String openapiClientId;
	private String openapiClientSecret;
	private String openapiServerId;
	private boolean openapiUseProxy;
	private String openapiProxyHost;
	private int openapiProxyPort;

	/**
	 * Example: a second call with the same BradezoConfig instance returns the cached object
	 * untouched. A call with a different instance for the same path builds a new object only when
	 * the cached one has auto.reload true; otherwise the cached object, still tied to the old
	 * config, is returned.
	 */
	public static OcspConfig getInstance(BradezoConfig bradezoConfig) throws OcspInitializeException {
		OcspConfig ocspConfig = null;

		if (OCSPCONFIG_INSTANCE_MANAGER_MAP.containsKey(bradezoConfig.getPath())) {
			ocspConfig = OCSPCONFIG_INSTANCE_MANAGER_MAP.get(bradezoConfig.getPath());

			// The test is identity, not equals, so any new BradezoConfig object for the path
			// counts as a change.
			if (ocspConfig.getBradezoConfig() != bradezoConfig && ocspConfig.propertyReload) {
				// 새 객체로 읽고, 성공한 때에만 바꾼다 (실패하면 다음 호출에서 다시 읽는다)
				OcspConfig reloaded = new OcspConfig();
				reloaded.bradezoConfig = bradezoConfig;
				reloaded.propertyReload = ocspConfig.propertyReload;
				reloaded.init();
				// Callers already holding the previous object keep using it; only later
				// getInstance calls see the reloaded one.
				OCSPCONFIG_INSTANCE_MANAGER_MAP.put(bradezoConfig.getPath(), reloaded);
				ocspConfig = reloaded;
			}
		} else {
			ocspConfig = new OcspConfig();
			ocspConfig.bradezoConfig = bradezoConfig;
			// Boolean.valueOf gives false for anything other than a case-insensitive "true".
			ocspConfig.propertyReload = Boolean.valueOf(bradezoConfig.getProperty("auto.reload", "false"));
			ocspConfig.init();

			// If init threw above, nothing is stored and the next call for this path starts over.
			OCSPCONFIG_INSTANCE_MANAGER_MAP.put(bradezoConfig.getPath(), ocspConfig);
		}

		return ocspConfig;
	}

	private void init() throws OcspInitializeException {
		// Example: ocsp.additinonal = "a, ,b" gives [a, b]; an unset property splits into one
		// empty string, which is skipped, leaving the list empty.
		additionalServerNameList = new ArrayList<String>();
		for (String name : bradezoConfig.getProperty("ocsp.additinonal", "").split(",")) {
			if (!name.trim().isEmpty()) {
				additionalServerNameList.add(name.trim());
			}
		}
		ocspServerName = DEFAULT_OCSP_SERVER_NAME;
		backupEnabled = Boolean.parseBoolean(bradezoConfig.getProperty("backup.enable", "false"));

		signOcspReqMsg = Boolean.parseBoolean(bradezoConfig.getProperty("ocsp.request.sign", "false"));
		signatureAlgorithm = bradezoConfig.getProperty("ocsp.request.signature.algorithm", "SHA256withRSA");
		certIdHashAlgorithm = bradezoConfig.getProperty("ocsp.request.certid.hash.algorithm", "SHA1");
		useNonce = Boolean.parseBoolean(bradezoConfig.getProperty("ocsp.request.nonce", "true"));
		responseType = bradezoConfig.getProperty("ocsp.request.response.type", "basic");
		ocspTransportProtocol = bradezoConfig.getProperty("ocsp.transport.protocol", "http");
		usingHttpThirdPartyLib = Boolean.parseBoolean(bradezoConfig.getProperty("ocsp.transport.thirdparty.lib", "false"));
		// A non-numeric value makes Integer.valueOf or Integer.parseInt throw
		// NumberFormatException, which leaves init as that unchecked exception, not as
		// OcspInitializeException.
		timeout = getInteger("ocsp.transport.timeout");
		readTimeout = getInteger("ocsp.transport.read.timeout");
		useProxy = Boolean.parseBoolean(bradezoConfig.getProperty("ocsp.proxy.use", "false"));
		proxyHost = bradezoConfig.getProperty("ocsp.proxy.host");
		// A port of 0 means unset; for the responders 0 is rejected further down.
		proxyPort = Integer.parseInt(bradezoConfig.getProperty("ocsp.proxy.port", "0"));
		ocspSupportVersion = Integer.parseInt(bradezoConfig.getProperty("ocsp.response.version", "1"));
		acceptableIntervalTimeBefore = getInteger("ocsp.response.acceptable.interval.time.before");
		acceptableIntervalTimeAfter = getInteger("ocsp.response.acceptable.interval.time.after");
		ocspResponderCertCrlCheck = Boolean.parseBoolean(bradezoConfig.getProperty("ocsp.responder.certificate.crl.check", "false"));

		logging = Boolean.parseBoolean(bradezoConfig.getProperty("ocsp.logging", "false"));
		loggingDir = bradezoConfig.getProperty("ocsp.logging.dir", "./");
		loggingInstanceName = bradezoConfig.getProperty("logging.instance.name", "");
		ocspMessageDebugType = Integer.parseInt(bradezoConfig.getProperty("ocsp.message.debug.type", "0"));
		ocspMessageStorePath = bradezoConfig.getProperty("ocsp.message.store.path");
		// Example: "/data/ocsp" gets File.separator appended, while a path already ending in "/"
		// or the separator is kept; null stays null.
		if (ocspMessageStorePath != null && !ocspMessageStorePath.endsWith("/") && !ocspMessageStorePath.endsWith(File.separator)) {
			ocspMessageStorePath = ocspMessageStorePath + File.separator;
		}

		isOcspStatusFincert = Boolean.parseBoolean(bradezoConfig.getProperty("ocsp.status.fincert", "false"));
		openapiOidsMap = new HashMap<BradezoConfig.CaType, Set<String>>();
		for (BradezoConfig.CaType caType : BradezoConfig.CaType.values()) {
			String oids = bradezoConfig.getProperty("ocsp.openapi.oids." + caType.name());
			if (oids != null) {
				// Entries are split on commas without trimming, so "a, b" stores "a" and " b";
				// duplicates collapse in the set.
				openapiOidsMap.put(caType, new HashSet<String>(Arrays.asList(oids.split(","))));
			}
		}
		openapiUrl = bradezoConfig.getProperty("ocsp.openapi.url");
		openapiClientId = bradezoConfig.getProperty("ocsp.openapi.client.id");
		openapiClientSecret = bradezoConfig.getProperty("ocsp.openapi.client.secret");
		openapiServerId = bradezoConfig.getProperty("ocsp.openapi.server.id");
		openapiUseProxy = Boolean.parseBoolean(bradezoConfig.getProperty("ocsp.openapi.proxy.use", "false"));
		openapiProxyHost = bradezoConfig.getProperty("ocsp.openapi.proxy.host");
		openapiProxyPort = Integer.parseInt(bradezoConfig.getProperty("ocsp.openapi.proxy.port", "0"));

		// 기본 OCSP 서버 연결 정보
		responderHost = bradezoConfig.getProperty("ocsp.responder.host");
		responderPort = Integer.parseInt(bradezoConfig.getProperty("ocsp.responder.port", "0"));
		responderContextDirectory = bradezoConfig.getProperty("ocsp.responder.url.context.directory");
		// Checked only after all plain settings are read; throwing here means getInstance never
		// stores this partly filled object.
		if (responderHost == null || responderPort == 0 || responderContextDirectory == null) {
			throw new OcspInitializeException("ocsp server url info is empty.");
		}
		String responderCertPath = bradezoConfig.getProperty("ocsp.responder.certificate.path", "");
		// The responder certificate is optional; without a path ocspResponderCert stays null.
		if (!responderCertPath.isEmpty()) {
			initResponderCertLoad(responderCertPath);
		}
		// Signing needs the client certificate path, key path and key password; if any one is
		// null, init throws.
		if (signOcspReqMsg) {
			initSignCertAndKey(bradezoConfig.getProperty("ocsp.client.certificate.path"),
					bradezoConfig.getProperty("ocsp.client.privatekey.path"),
					bradezoConfig.getProperty("ocsp.client.privatekey.password"));
		}

		// backup OCSP 서버
		if (backupEnabled) {
			// Runs only when backup.enable is true, with the same rules as the primary responder;
			// otherwise the backup fields stay null or 0.
			backupResponderHost = bradezoConfig.getProperty("backup.ocsp.responder.host");
			backupResponderPort = Integer.parseInt(bradezoConfig.getProperty("backup.ocsp.responder.port", "0"));
			backupResponderContextDirectory = bradezoConfig.getProperty("backup.ocsp.responder.url.context.directory");
			if (backupResponderHost == null || backupResponderPort == 0 || backupResponderContextDirectory == null) {
				throw new OcspInitializeException("backup ocsp server url info is empty.");
			}
			String backupResponderCertPath = bradezoConfig.getProperty("backup.ocsp.responder.certificate.path", "");
			if (!backupResponderCertPath.isEmpty()) {
				initBackupResponderCertLoad(backupResponderCertPath);
			}
			if (signOcspReqMsg) {
				initBackupSignCertAndKey(bradezoConfig.getProperty("backup.ocsp.client.certificate.path"),
						bradezoConfig.getProperty("backup.ocsp.client.privatekey.path"),
						bradezoConfig.getProperty("backup.ocsp.client.privatekey.password"));
			}
		}
	}

	/**
	 * Trims before parsing, so " 30 " gives 30.
	 */
	private Integer getInteger(String key) {
		String value = bradezoConfig.getProperty(key);
		return (value == null || value.trim().isEmpty()) ? null : Integer.valueOf(value.trim());
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly: the copy shares the lists, the OID map,
		// certificates and keys with this object, while setters on the copy leave the cached
		// original unchanged.
		return super.clone();
	}

	/**
	 * Public, so a caller can replace the certificate after init; the change lands on the shared
	 * cached object.
	 */
	public void initResponderCertLoad(String responderCertPath) throws OcspInitializeException {
		ocspResponderCert = loadCertificate(responderCertPath, "ocsp responder");
	}

	public void initBackupResponderCertLoad(String backupResponderCertPath) throws OcspInitializeException {
		backupOcspResponderCert = loadCertificate(backupResponderCertPath, "backup ocsp responder");
	}

	public void initSignCertAndKey(String certPath, String priKeyPath, String priKeyPassword) throws OcspInitializeException {
		ocspReqSignCert = loadCertificate(certPath, "ocsp client");
		ocspSignPriKey = loadPrivateKey(priKeyPath, priKeyPassword);
	}

	public void initBackupSignCertAndKey(String certPath, String priKeyPath, String priKeyPassword) throws OcspInitializeException {
		backupOcspReqSignCert = loadCertificate(certPath, "backup ocsp client");
		backupOcspSignPriKey = loadPrivateKey(priKeyPath, priKeyPassword);
	}

	/**
	 * A null path fails with the role name in the message; any error from CertUtil is wrapped
	 * together with the path.
	 */
	private static X509Certificate loadCertificate(String certPath, String name) throws OcspInitializeException {
		if (certPath == null) {
			throw new OcspInitializeException(name + " certificate path is empty.");
		}
		try {
			return CertUtil.loadCertificate(certPath);
		} catch (Exception e) {
			throw new OcspInitializeException("error has occured while loading the " + name + " certificate file[" + certPath + "]", e);
		}
	}

	private static PrivateKey loadPrivateKey(String priKeyPath, String priKeyPassword) throws OcspInitializeException {
		// Both values are required; either one being null gives the same message.
		if (priKeyPath == null || priKeyPassword == null) {
			throw new OcspInitializeException("ocsp client pri key info is empty.");
		}
		char[] password = null;
		try {
			// The configured value is the encrypted form; BradezoConfigPasswordCipher throws when
			// it cannot be decrypted, and that is reported here with the key path.
			password = new BradezoConfigPasswordCipher().decryptRawPassword(priKeyPassword);
		} catch (Exception e) {
			throw new OcspInitializeException("can't decrypt the encrypted password of private key[" + priKeyPath + "]", e);
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(priKeyPath);
			// The decrypted password opens the PKCS#8 file, and GenerateSignTool.generatePrivate
			// builds the PrivateKey from the resulting PrivateKeyInfo.
			PrivateKeyInfo priKeyInfo = PKCS8.decrypt(fis, password);
			return GenerateSignTool.generatePrivate(priKeyInfo);
		} catch (Exception e) {
			throw new OcspInitializeException("error has occured while loading the private key[" + priKeyPath + "]", e);
		} finally {
			// Runs on success and on failure; a close error is swallowed so it cannot replace the
			// returned key or the original exception.
			if (fis != null) {
				try { fis.close(); } catch (Exception e) { }
			}
		}
	}

	public BradezoConfig getBradezoConfig() {
		return bradezoConfig;
	}

	public List<String> getAdditionalServerNameList() {
		return additionalServerNameList;
	}

	public String getOcspServerName() {
		return ocspServerName;
	}

	/**
	 * Changes the object shared through the cache for every caller of this path.
	 */
	public void setOcspServerName(String ocspServerName) {
		this.ocspServerName = ocspServerName;
	}

	public boolean isBackupEnabled() {
		return backupEnabled;
	}

	public void setBackupEnabled(boolean backupEnabled) {
		this.backupEnabled = backupEnabled;
	}

	public List<String> getFilterOidList() {
		return filterOidList;
	}

	public void setFilterOidList(List<String> filterOidList) {
		this.filterOidList = filterOidList;
	}

	public String getResponderHost() {
		return responderHost;
	}

	public void setResponderHost(String responderHost) {
		this.responderHost = responderHost;
	}

	public int getResponderPort() {
		return responderPort;
	}

	public void setResponderPort(int responderPort) {
		this.responderPort = responderPort;
	}

	public String getResponderContextDirectory() {
		return responderContextDirectory;
	}

	public void setResponderContextDirectory(String responderContextDirectory) {
		this.responderContextDirectory = responderContextDirectory;
	}

	public String getBackupResponderHost() {
		return backupResponderHost;
	}

	public void setBackupResponderHost(String backupResponderHost) {
		this.backupResponderHost = backupResponderHost;
	}

	public int getBackupResponderPort() {
		return backupResponderPort;
	}

	public void setBackupResponderPort(int backupResponderPort) {
		this.backupResponderPort = backupResponderPort;
	}

	public String getBackupResponderContextDirectory() {
		return backupResponderContextDirectory;
	}

	public void setBackupResponderContextDirectory(String backupResponderContextDirectory) {
		this.backupResponderContextDirectory = backupResponderContextDirectory;
	}

	public X509Certificate getOcspReqSignCert() {
		return ocspReqSignCert;
	}

	public PrivateKey getOcspSignPriKey() {
		return ocspSignPriKey;
	}

	public X509Certificate getBackupOcspReqSignCert() {
		return backupOcspReqSignCert;
	}

	public PrivateKey getBackupOcspSignPriKey() {
		return backupOcspSignPriKey;
	}

	public X509Certificate getOcspResponderCert() {
		return ocspResponderCert;
	}

	public boolean isSignOcspReqMsg() {
		return signOcspReqMsg;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public String getCertIdHashAlgorithm() {
		return certIdHashAlgorithm;
	}

	public boolean isUseNonce() {
		return useNonce;
	}

	public String getResponseType() {
		return responseType;
	}

	/** 발급자 인증서 후보 (cacertificates.path 의 CA 인증서) */
	public Set<X509Certificate> getIssuerCerts() {
		// Read through on each call, so it reflects the CA certificates of the BradezoConfig this
		// object was built from.
		return bradezoConfig.getCACerts().getSetOfX509Certificates();
	}

	public String getOcspTransportProtocol() {
		return ocspTransportProtocol;
	}

	public boolean isUsingHttpThirdPartyLib() {
		return usingHttpThirdPartyLib;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	/** 연결 제한시간(초) */
	public Integer getTimeout() {
		return timeout;
	}

	/** 읽기 제한시간(초) */
	public Integer getReadTimeout() {
		return readTimeout;
	}

	/** 지원하는 응답 버전 (BouncyCastle 의 BasicOCSPResp.getVersion() 값, 1 = v1) */
	public int getOcspSupportVersion() {
		return ocspSupportVersion;
	}

	public Integer getAcceptableIntervalTimeBefore() {
		return acceptableIntervalTimeBefore;
	}

	public Integer getAcceptableIntervalTimeAfter() {
		return acceptableIntervalTimeAfter;
	}

	public boolean isOcspResponderCertCrlCheck() {
		return ocspResponderCertCrlCheck;
	}

	public boolean isLogging() {
		return logging;
	}

	public String getLoggingDir() {
		return loggingDir;
	}

	public String getLoggingInstanceName() {
		return loggingInstanceName;
	}

	/** 0: 없음, 1: 콘솔, 2: 파일, 3: 콘솔과 파일 */
	public int getOcspMessageDebugType() {
		return ocspMessageDebugType;
	}

	public String getOcspMessageStorePath() {
		// Null when unset; otherwise it ends with a separator, so a file name can be appended
		// directly.
		return ocspMessageStorePath;
	}

	public boolean getIsOcspStatusFincert() {
		return isOcspStatusFincert;
	}

	public Map<BradezoConfig.CaType, Set<String>> getOpenapiOidsMap() {
		// Lookups for a CaType without a configured property return null.
		return openapiOidsMap;
	}

	public String getOpenapiUrl() {
		return openapiUrl;
	}

	public String getOpenapiClientId() {
		return openapiClientId;
	}

	public String getOpenapiClientSecret() {
		return openapiClientSecret;
	}

	public String getOpenapiServerId() {
		return openapiServerId;
	}

	public boolean isOpenapiUseProxy() {
		return openapiUseProxy;
	}

	public String getOpenapiProxyHost() {
		return openapiProxyHost;
	}

	public int getOpenapiProxyPort() {
		return openapiProxyPort;
	}
}
