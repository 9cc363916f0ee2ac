/*
 * Loads the key/value configuration and hands out a process-wide copy. getDefaultConfiguration
 * reads the classpath resource named by DEFAULT_CONFIGURATION_RESOURCE once, caches it, and
 * reloads it only when the resource is a plain file whose modification time has changed and the
 * cached copy has auto.reload=true. Each instance lazily builds its own CACerts and PolicyChecker
 * from required path keys, keeps them, and reports a missing key as an IllegalStateException that
 * names the configuration's path. The remaining getters read vpcg.* keys and apply defaults where
 * one is given.
 */
package com.bradezo;

import com.bradezo.crypto.CACerts;
import com.bradezo.crypto.PolicyChecker;
import com.bradezo.vpcg.VpcgConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

/**
 * Delfino 환경 설정 (delfino.properties).
 * getDefaultConfiguration() 은 classpath 의 delfino.properties 를 읽는다.
 * 파일이 바뀌지 않는 동안 같은 객체를 돌려주고, auto.reload=true 이면 바뀐 파일로 새 객체를 만든다.
 */
public class BradezoConfig extends Properties {

	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_CONFIGURATION_RESOURCE = "delfino.properties";

	/** 인증기관 구분 (인증서 발급자 O 값) */
	public enum CaType {
		yessign, KICA, SignKorea, CrossCert, TradeSign
	}

	/**
	 * Shared cache returned by getDefaultConfiguration; it is read and replaced only inside static
	 * synchronized methods, so every access holds the class lock.
	 */
	private static BradezoConfig defaultConfiguration;
	/**
	 * Modification time of the file behind defaultConfiguration, recorded at each file load and
	 * compared on every later call.
	 */
	private static long defaultConfigurationLastModified;
	private static int instanceCount;

	/**
	 * Label used in error messages: the absolute file path, the URL text for non-file resources,
	 * the resource name when nothing was found, or properties#n for copies built from a Properties
	 * object.
	 */
	private String path;
	private CACerts caCerts;
	private PolicyChecker policyChecker;

	private BradezoConfig(String path) {
		this.path = path;
	}

	public BradezoConfig(Properties properties) {
		// Gives each copy a distinct label from a class-wide counter, so the first two copies
		// built this way are properties#1 and properties#2.
		this("properties#" + nextInstanceNumber());
		putAll(properties);
	}

	private static synchronized int nextInstanceNumber() {
		return ++instanceCount;
	}

	public static synchronized BradezoConfig getDefaultConfiguration() {
		URL url = BradezoConfig.class.getClassLoader().getResource(DEFAULT_CONFIGURATION_RESOURCE);
		// A missing resource, or one that is not a plain file (for example an entry inside a jar),
		// is loaded on the first call and never reloaded.
		if (url == null || !"file".equals(url.getProtocol())) {
			if (defaultConfiguration == null) {
				defaultConfiguration = load(url);
			}
			return defaultConfiguration;
		}
		File file = toFile(url);
		long lastModified = file.lastModified();
		// auto.reload is read from the cached copy, not from the changed file, so if the loaded
		// file had auto.reload=false, later setting it to true is never seen because nothing
		// clears the cache. If the file is deleted, lastModified() returns 0, the times differ,
		// and a reload logs the open failure and caches an empty configuration.
		if (defaultConfiguration == null
				|| (lastModified != defaultConfigurationLastModified
						&& Boolean.valueOf(defaultConfiguration.getProperty("auto.reload", "false")))) {
			defaultConfiguration = load(url);
			defaultConfigurationLastModified = lastModified;
		}
		return defaultConfiguration;
	}

	/**
	 * Never throws on I/O. A missing resource or a read failure is printed to System.err and an
	 * instance is still returned, so callers meet absent keys rather than an exception.
	 */
	private static BradezoConfig load(URL url) {
		if (url == null) {
			System.err.println("[BradezoConfig] " + DEFAULT_CONFIGURATION_RESOURCE + " not found in classpath. empty configuration is used.");
			return new BradezoConfig(DEFAULT_CONFIGURATION_RESOURCE);
		}
		BradezoConfig config = new BradezoConfig("file".equals(url.getProtocol())
				? toFile(url).getAbsolutePath() : url.toString());
		InputStream in = null;
		try {
			in = url.openStream();
			config.load(in);
		} catch (IOException e) {
			System.err.println("[BradezoConfig] " + url + " loading failed. : " + e.getMessage());
		} finally {
			// Closes the stream on both paths; an error while closing is ignored because the
			// entries have already been read.
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
		}
		return config;
	}

	/**
	 * url.toURI() fails on a file URL that holds an unencoded character such as a space; the
	 * fallback then uses the raw path, so file:/a b/delfino.properties becomes /a
	 * b/delfino.properties.
	 */
	private static File toFile(URL url) {
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			return new File(url.getPath());
		}
	}

	public String getPath() {
		return path;
	}

	/** 값이 없으면 null */
	public String getNotNullProperty(String key) {
		return getProperty(key);
	}

	/**
	 * Turns a missing key into an IllegalStateException that names both the key and this
	 * configuration's path, so a failure shows which file lacks the entry.
	 */
	private String getRequiredProperty(String key) {
		String value = getNotNullProperty(key);
		if (value == null) {
			throw new IllegalStateException("property [" + key + "] is not set in " + path);
		}
		return value;
	}

	/**
	 * Builds CACerts once per instance under the instance lock. If construction fails, the field
	 * stays null and the next call tries again.
	 */
	public synchronized CACerts getCACerts() {
		if (caCerts == null) {
			try {
				caCerts = new CACerts(getRequiredProperty("cacertificates.path"));
			} catch (IllegalAccessError e) {	// CACerts: not a directory
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return caCerts;
	}

	/**
	 * The stream opened here is closed by the PolicyChecker constructor when it closes its reader.
	 * A missing file arrives as FileNotFoundException, which is an IOException, and becomes an
	 * IllegalStateException naming the path.
	 */
	public synchronized PolicyChecker getPolicyChecker() {
		if (policyChecker == null) {
			String oidFilePath = getRequiredProperty("oidfile.path");
			try {
				policyChecker = new PolicyChecker(new FileInputStream(oidFilePath));
			} catch (IOException e) {
				throw new IllegalStateException("policy oid file[" + oidFilePath + "] loading failed. : " + e.getMessage(), e);
			}
		}
		return policyChecker;
	}

	/**
	 * Only "true", in any letter case, enables VPCG; any other value or an absent key gives false.
	 */
	public boolean getUseVPCG() {
		return Boolean.valueOf(getProperty("vpcg.use", "false"));
	}

	public String getVpcgMode() {
		return getProperty("vpcg.mode", "http");
	}

	public String getVpcgRequestUrl() {
		return getProperty("vpcg.request.url");
	}

	public String getVpcgResultUrl() {
		return getProperty("vpcg.result.url");
	}

	public String getVpcgAccessToken() {
		return getProperty("vpcg.access.token");
	}

	public String getVpcgSharedSecret() {
		return getProperty("vpcg.shared.secret");
	}

	public String getVpcgGatewayUrl() {
		return getProperty("vpcg.gateway.url");
	}

	public String getVpcgProxyIp() {
		return getProperty("vpcg.proxy.ip");
	}

	/**
	 * Unset gives 0; a value that is not a decimal integer throws NumberFormatException from the
	 * getter itself.
	 */
	public int getVpcgProxyPort() {
		return Integer.parseInt(getProperty("vpcg.proxy.port", "0"));
	}

	/**
	 * Unset gives 20000; a value that is not a decimal integer throws NumberFormatException.
	 */
	public int getVpcgConnectionTimeout() {
		return Integer.parseInt(getProperty("vpcg.connection.timeout", "20000"));
	}

	public int getVpcgReadTimeout() {
		return Integer.parseInt(getProperty("vpcg.read.timeout", "20000"));
	}

	/**
	 * Builds a new VpcgConfig on every call from this configuration's current entries; nothing is
	 * cached.
	 */
	public VpcgConfig getVpcgConfig() {
		return new VpcgConfig(this);
	}
}
