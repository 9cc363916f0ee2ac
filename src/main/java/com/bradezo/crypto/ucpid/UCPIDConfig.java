/*
 * Loads and caches, per configuration path, the settings a UCPID client needs. These are logging,
 * transport timeout, responder host and port per CA code, an optional SOCKS proxy and gateway, and
 * the CP code and request-number length. They also include the ISP signing and key-management
 * certificates with their private keys. getInstance stores an instance only after init succeeds.
 * init reads plain properties and collects the responder maps, then calls initKeyAndCert, which
 * loads both certificates and turns both keys into PrivateKey objects through generatePrivate.
 */
package com.bradezo.crypto.ucpid;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.PKCS8;
import com.bradezo.crypto.BradezoConfigPasswordCipher;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.bradezo.provider.jce.provider.BradezoProvider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UCPIDConfig {
    private boolean logging;
    private String loggingDir;
    private String loggingInstanceName;
    /**
     * Stays 0 unless ucpid.transport.timeout is set and non-empty.
     */
    private int timeout;

    /**
     * Keyed by the CA code taken from the property-name suffix. The host and port maps are filled
     * independently, so a code may appear in only one of them.
     */
    private Map<String, String> ucpidServerHostMap = new HashMap<String, String>();
    private Map<String, Integer> ucpidServerPortMap = new HashMap<String, Integer>();

    private String socksProxyHost;
    private int socksProxyPort;
    private String gateway;

    private String ispCpCode;
    private int cpReqNumLength;

    private X509Certificate ispSignCert;
    private PrivateKey ispSignPriKey;
    private X509Certificate ispKmCert;
    private PrivateKey ispKmPriKey;

    /**
     * Codes run from 0 to 3; ALL equals STANDARD_OUTPUT | FILE (1 | 2 = 3).
     */
    public static final int UCPID_MESSAGE_DEBUG_TYPE_NONE = 0;
    public static final int UCPID_MESSAGE_DEBUG_TYPE_STANDARD_OUTPUT = 1;
    public static final int UCPID_MESSAGE_DEBUG_TYPE_FILE = 2;
    public static final int UCPID_MESSAGE_DEBUG_TYPE_ALL = 3;

    private BradezoConfig bradezoConfig;
    private boolean propertyReload;

    private byte[] iv_for_server = new byte[16];
    private byte[] password_for_server = new byte[16];
    private boolean initPasswordAndIV = false;

    static {
        // Registers the provider once at class load; generatePrivate later asks KeyFactory for a
        // provider named "Bradezo".
        Security.addProvider(new BradezoProvider());
    }

    /**
     * Keyed by configuration path; entries are added or replaced, never removed.
     */
    private static Map<String, UCPIDConfig> UCPIDCONFIG_INSTANCE_MANAGER_MAP = new ConcurrentHashMap<String, UCPIDConfig>();

    public static UCPIDConfig getInstance(BradezoConfig bradezoConfig) throws UCPIDException {
        UCPIDConfig ucpidConfig = null;

        if (UCPIDCONFIG_INSTANCE_MANAGER_MAP.containsKey(bradezoConfig.getPath())) {
            ucpidConfig = UCPIDCONFIG_INSTANCE_MANAGER_MAP.get(bradezoConfig.getPath());

            // The cached instance is returned unchanged unless a different BradezoConfig object
            // (compared by identity) arrives for the same path and the cached instance has reload
            // on.
            if (ucpidConfig.getBradezoConfig() != bradezoConfig && ucpidConfig.isPropertyReload() == true) {
                // 새 객체로 읽고, 성공한 때에만 바꾼다 (실패하면 다음 호출에서 다시 읽고, 지운 서버 설정은 남지 않는다)
                UCPIDConfig reloaded = new UCPIDConfig();
                reloaded.setBradezoConfig(bradezoConfig);
                reloaded.setPropertyReload(true);
                reloaded.init();
                UCPIDCONFIG_INSTANCE_MANAGER_MAP.put(bradezoConfig.getPath(), reloaded);
                ucpidConfig = reloaded;
            }
        } else {
            ucpidConfig = new UCPIDConfig();
            ucpidConfig.setBradezoConfig(bradezoConfig);
            // Boolean.valueOf accepts "true" in any letter case; any other value, or a missing
            // property, leaves reload off.
            ucpidConfig.setPropertyReload(Boolean.valueOf(bradezoConfig.getProperty("auto.reload", "false")));
            ucpidConfig.init();

            // Stored only after init succeeds, so a failing configuration is read again on the
            // next call.
            UCPIDCONFIG_INSTANCE_MANAGER_MAP.put(bradezoConfig.getPath(), ucpidConfig);
        }

        return ucpidConfig;
    }

    /**
     * bradezoConfig must be set first. A NumberFormatException from Integer.valueOf or parseInt is
     * not caught here and leaves as an unchecked exception, not a UCPIDException.
     */
    private void init() throws UCPIDException {

        logging = Boolean.parseBoolean(bradezoConfig.getProperty("ucpid.logging", "false"));
        // The directory (default "./") and instance name are read only when logging is on;
        // otherwise both stay null.
        if (logging) {
            loggingDir = bradezoConfig.getProperty("ucpid.logging.dir", "./");
            loggingInstanceName = bradezoConfig.getProperty("logging.instance.name", "");
        }

        // The empty branch means an absent or empty value keeps timeout at 0.
        if (bradezoConfig.getProperty("ucpid.transport.timeout") == null
                || bradezoConfig.getProperty("ucpid.transport.timeout").getBytes().length == 0) {
        } else {
            timeout = Integer.valueOf(bradezoConfig.getProperty("ucpid.transport.timeout"));
        }

        Iterator keyIterator = bradezoConfig.stringPropertyNames().iterator();

        while (keyIterator.hasNext()) {
            String keyStr = (String) keyIterator.next();

            if (keyStr.startsWith("ucpid.responder.host.")) {
                // The prefix is 20 characters plus the dot, so "ucpid.responder.host.AB" gives the
                // CA code "AB". The port keys use a prefix of the same length.
                // "ucpid.responder.socksProxyHost" lacks "host." after "responder." and is not
                // collected.
                String caCode = keyStr.substring("ucpid.responder.host".length() + 1);
                ucpidServerHostMap.put(caCode, bradezoConfig.getProperty(keyStr));
            }
            if (keyStr.startsWith("ucpid.responder.port.")) {
                String caCode = keyStr.substring("ucpid.responder.port".length() + 1);
                ucpidServerPortMap.put(caCode, Integer.parseInt(bradezoConfig.getProperty(keyStr)));
            }
        }

        // At least one host and one port are required. Whether a given CA code has both is checked
        // only later, by the per-code getters.
        if (ucpidServerHostMap.isEmpty()) {
            throw new UCPIDException("UCPIDConfig ucpid.responder.host.{caCode} not set");
        }
        if (ucpidServerPortMap.isEmpty()) {
            throw new UCPIDException("UCPIDConfig ucpid.responder.port.{caCode} not set");
        }

        this.socksProxyHost = bradezoConfig.getProperty("ucpid.responder.socksProxyHost");
        if (this.socksProxyHost != null) {
            // The port is read only when a proxy host is set, and defaults to 1080; otherwise it
            // stays 0.
            this.socksProxyPort = Integer.parseInt(bradezoConfig.getProperty("ucpid.responder.socksProxyPort", "1080"));
        }

        this.gateway = bradezoConfig.getProperty("ucpid.responder.gateway");

        ispCpCode = bradezoConfig.getProperty("ucpid.isp.cp.code");

        if (bradezoConfig.getProperty("ucpid.cp.request.number.length") == null
                || bradezoConfig.getProperty("ucpid.cp.request.number.length").getBytes().length == 0) {
            // Used when the property is absent or empty.
            cpReqNumLength = 10;
        } else {
            cpReqNumLength = Integer.valueOf(bradezoConfig.getProperty("ucpid.cp.request.number.length"));
        }

        String ispSignCertPath = bradezoConfig.getProperty("ucpid.isp.sign.certificate.path");
        String ispSignPriKeyPath = bradezoConfig.getProperty("ucpid.isp.sign.privatekey.path");
        String ispSignPriKeyPassword = bradezoConfig.getProperty("ucpid.isp.sign.privatekey.password");
        String ispKmCertPath = bradezoConfig.getProperty("ucpid.isp.km.certificate.path");
        String ispKmPriKeyPath = bradezoConfig.getProperty("ucpid.isp.km.privatekey.path");
        String ispKmPriKeyPassword = bradezoConfig.getProperty("ucpid.isp.km.privatekey.password");

        initKeyAndCert(ispSignCertPath, ispSignPriKeyPath, ispSignPriKeyPassword, ispKmCertPath, ispKmPriKeyPath,
                ispKmPriKeyPassword);
    }

    /**
     * Loads in this order: sign certificate, KM certificate, sign key, KM key. The first failure
     * throws a UCPIDException and leaves later fields unset. For each key, the file is opened, its
     * configured password goes through decryptRawPassword, and the stream is read as encrypted
     * PKCS#8, then closed before conversion.
     */
    private void initKeyAndCert(String ispSignCertPath, String ispSignPriKeyPath, String ispSignPriKeyPassword,
                                String ispKmCertPath, String ispKmPriKeyPath, String ispKmPriKeyPassword) throws UCPIDException {
        try {
            this.ispSignCert = CertUtil.loadCertificate(ispSignCertPath);
        } catch (Exception e) {
            throw new UCPIDException("error has occured while loading the isp-sign-cert file", e);
        }

        try {
            this.ispKmCert = CertUtil.loadCertificate(ispKmCertPath);
        } catch (Exception e) {
            throw new UCPIDException("error has occured while loading the isp-km-cert file", e);
        }

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(ispSignPriKeyPath);
        } catch (FileNotFoundException e) {
            throw new UCPIDException("can't find private key path[" + ispSignPriKeyPath + "].", e);
        }

        BradezoConfigPasswordCipher passwordCipher;
        char[] signPriKeyPassword = null;
        try {
            passwordCipher = new BradezoConfigPasswordCipher();
        } catch (Exception e) {
            throw new UCPIDException("can't create BradezoConfigPasswordCipher", e);
        }

        PrivateKeyInfo signPriKeyInfo = null;

        try {
            signPriKeyPassword = passwordCipher.decryptRawPassword(ispSignPriKeyPassword);
        } catch (Exception e) {
            // Closed here because the finally block below is not reached on this path.
            try { fis.close(); } catch (IOException ignore) { }
            throw new UCPIDException("can't decrypt the encrypted password(ispSignPriKeyPassword)", e);
        }

        try {
            signPriKeyInfo = PKCS8.decrypt(fis, signPriKeyPassword);
        } catch (CryptoException e) {
            throw new UCPIDException("can't decrypt the encrypted password(sign-pri-key).", e);
        } finally {
            // Closes the key file whether PKCS#8 decryption succeeds or fails.
            try { fis.close(); } catch (IOException ignore) { }
        }

        this.ispSignPriKey = generatePrivate(signPriKeyInfo);

        FileInputStream fis2 = null;

        try {
            fis2 = new FileInputStream(ispKmPriKeyPath);
        } catch (FileNotFoundException e) {
            throw new UCPIDException("can't find private key path[" + ispKmPriKeyPath + "].", e);
        }

        char[] kmPriKeyPassword;
        PrivateKeyInfo kmPriKeyInfo = null;
        try {
            // Reuses the cipher instance created for the sign key.
            kmPriKeyPassword = passwordCipher.decryptRawPassword(ispKmPriKeyPassword);
        } catch (Exception e) {
            try { fis2.close(); } catch (IOException ignore) { }
            throw new UCPIDException("can't decrypt the encrypted password(ispKmPriKeyPassword)", e);
        }
        try {
            kmPriKeyInfo = PKCS8.decrypt(fis2, kmPriKeyPassword);
        } catch (CryptoException e) {
            throw new UCPIDException("can't decrypt the encrypted password(km-pri-key).", e);
        } finally {
            try { fis2.close(); } catch (IOException ignore) { }
        }
        this.ispKmPriKey = generatePrivate(kmPriKeyInfo);
    }

    public boolean isPropertyReload() {
        return propertyReload;
    }

    public void setPropertyReload(boolean propertyReload) {
        this.propertyReload = propertyReload;
    }

    public BradezoConfig getBradezoConfig() {
        return bradezoConfig;
    }

    public void setBradezoConfig(BradezoConfig bradezoConfig) {
        this.bradezoConfig = bradezoConfig;
    }

    public String getLoggingDir() {
        return loggingDir;
    }

    public void setLoggingDir(String loggingDir) {
        this.loggingDir = loggingDir;
    }

    /**
     * Throws for an unknown CA code rather than returning null.
     */
    public String getUcpidServerHost(String caCode) throws UCPIDException {
        if (ucpidServerHostMap.get(caCode) == null) {
            throw new UCPIDException("UCPIDConfig ucpid.responder.host." + caCode + " not set");
        }

        return ucpidServerHostMap.get(caCode);
    }

    /**
     * An unknown code throws before the stored Integer is unboxed.
     */
    public int getUcpidServerPort(String caCode) throws UCPIDException {
        if (ucpidServerPortMap.get(caCode) == null) {
            throw new UCPIDException("UCPIDConfig ucpid.responder.port." + caCode + " not set");
        }

        return ucpidServerPortMap.get(caCode);
    }

    public boolean isLogging() {
        return logging;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public String getLoggingInstanceName() {
        return loggingInstanceName;
    }

    public void setLoggingInstanceName(String loggingInstanceName) {
        this.loggingInstanceName = loggingInstanceName;
    }

    public X509Certificate getIspSignCert() {
        return ispSignCert;
    }

    public void setIspSignCert(X509Certificate ispSignCert) {
        this.ispSignCert = ispSignCert;
    }

    public PrivateKey getIspSignPriKey() {
        return ispSignPriKey;
    }

    public void setIspSignPriKey(PrivateKey ispSignPriKey) {
        this.ispSignPriKey = ispSignPriKey;
    }

    public X509Certificate getIspKmCert() {
        return ispKmCert;
    }

    public void setIspKmCert(X509Certificate ispKmCert) {
        this.ispKmCert = ispKmCert;
    }

    public PrivateKey getIspKmPriKey() {
        return ispKmPriKey;
    }

    public void setIspKmPriKey(PrivateKey ispKmPriKey) {
        this.ispKmPriKey = ispKmPriKey;
    }

    public String getIspCpCode() {
        return ispCpCode;
    }

    public void setIspCpCode(String ispCpCode) {
        this.ispCpCode = ispCpCode;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getCpReqNumLength() {
        return cpReqNumLength;
    }

    /**
     * DER-encodes the key info and wraps it in a PKCS8EncodedKeySpec. It picks the KeyFactory by
     * the dotted algorithm OID, e.g. "1.2.840.113549.1.1.1" for RSA, from the "Bradezo" provider;
     * any failure becomes a UCPIDException.
     */
    private static PrivateKey generatePrivate(PrivateKeyInfo pkeyInfo) throws UCPIDException {
        PKCS8EncodedKeySpec p8KeySpec = null;
        try {
            p8KeySpec = new PKCS8EncodedKeySpec(pkeyInfo.getEncoded("DER"));
        } catch (IOException e1) {
            throw new UCPIDException("fail to encode PrivateKeyInfo.", e1);
        }
        KeyFactory keyFact = null;
        PrivateKey priKey = null;
        try {
            keyFact = KeyFactory.getInstance(pkeyInfo.getPrivateKeyAlgorithm().getAlgorithm().getId(), "Bradezo");
            priKey = keyFact.generatePrivate(p8KeySpec);
        } catch (Exception e) {
            throw new UCPIDException("fail to convert the private key.", e);
        }
        return priKey;
    }

    /**
     * Null when ucpid.responder.socksProxyHost is unset.
     */
    public String getSocksProxyHost() {
        return this.socksProxyHost;
    }

    public int getSocksProxyPort() {
        return this.socksProxyPort;
    }

    /**
     * Null when ucpid.responder.gateway is unset.
     */
    public String getGateway() {
        return gateway;
    }
}
