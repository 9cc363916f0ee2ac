/*
 * Reads the TSP settings from a BradezoConfig in init and keeps them as plain fields for the
 * getters. Timeouts are parsed from strings, and an optional request-signing certificate and
 * PKCS#8 private key are loaded from files using a decrypted password. Optional basic-auth
 * credentials are built from a user name and a decrypted password. Getters return whatever the
 * last init call left, so none of them is meaningful before init runs.
 */
package com.bradezo.crypto.tsp;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.BradezoConfigPasswordCipher;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.GenerateSignTool;
import com.bradezo.crypto.PKCS8;
import com.bradezo.util.Base64;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * TSP settings (tsp.* keys of delfino.properties).
 */
public class TimeStampConfig {

    private BradezoConfig bradezoConfig;
    private boolean propertyReload;

    private String serverUrl;
    private String timeStampHttpClient;
    private int connectTimeout;
    private int readTimeout;

    private boolean logging;
    private String loggingDir;
    private String loggingInstanceName;

    private X509Certificate signCert;
    private PrivateKey signKey;
    private String basicAuthCredentials;

    /**
     * A failure to load the signing material or to decrypt the basic-auth password becomes a
     * TimeStampException, but a non-numeric timeout surfaces as an unchecked
     * NumberFormatException. Fields are assigned as init goes, so a throw leaves the earlier
     * fields already updated.
     */
    public void init(BradezoConfig bradezoConfig) throws TimeStampException {
        this.bradezoConfig = bradezoConfig;
        // Boolean.valueOf is unboxed here; a missing key, or any value other than a
        // case-insensitive true, gives false.
        propertyReload = Boolean.valueOf(bradezoConfig.getProperty("auto.reload", "false"));

        serverUrl = bradezoConfig.getProperty("tsp.server.url");
        timeStampHttpClient = bradezoConfig.getProperty("tsp.http.client");
        // Both timeouts default to 10 when their keys are absent; the number is stored as given,
        // with no unit conversion here.
        connectTimeout = Integer.parseInt(bradezoConfig.getProperty("tsp.connect.timeout", "10"));
        readTimeout = Integer.parseInt(bradezoConfig.getProperty("tsp.read.timeout", "10"));

        logging = Boolean.parseBoolean(bradezoConfig.getProperty("tsp.logging", "false"));
        loggingDir = bradezoConfig.getProperty("tsp.logging.dir", "./");
        loggingInstanceName = bradezoConfig.getProperty("logging.instance.name", "");

        // Cleared first so that a repeated init with the path now empty drops a certificate and
        // key loaded by an earlier call.
        signCert = null;
        signKey = null;
        String signCertPath = bradezoConfig.getProperty("tsp.sign.certificate.path", "");
        if (!signCertPath.isEmpty()) {
            try {
                signCert = CertUtil.loadCertificate(signCertPath);
                char[] password = new BradezoConfigPasswordCipher().decryptRawPassword(bradezoConfig.getProperty("tsp.sign.privatekey.password"));
                // The stream is closed in the finally below even when decryption throws.
                FileInputStream in = new FileInputStream(bradezoConfig.getProperty("tsp.sign.privatekey.path"));
                PrivateKeyInfo keyInfo;
                try {
                    keyInfo = PKCS8.decrypt(in, password);
                } finally {
                    in.close();
                }
                signKey = GenerateSignTool.generatePrivate(keyInfo);
            } catch (Exception e) {
                // Any exception in the block is wrapped with its cause; by then signCert may
                // already hold the new certificate while signKey is still null.
                throw new TimeStampException("can't load the TSP request sign certificate and private key", e);
            }
        }

        basicAuthCredentials = null;
        String basicAuthUser = bradezoConfig.getProperty("tsp.basic.auth.user", "");
        // Credentials are built only when a user name is configured; otherwise
        // getBasicAuthCredentials returns null.
        if (!basicAuthUser.isEmpty()) {
            try {
                char[] password = new BradezoConfigPasswordCipher().decryptRawPassword(bradezoConfig.getProperty("tsp.basic.auth.password"));
                // Stores the Base64 of the UTF-8 bytes of user:password, so user a with password b
                // gives the Base64 of a:b; no scheme prefix is added here.
                basicAuthCredentials = Base64.encode((basicAuthUser + ":" + new String(password)).getBytes("UTF-8"));
            } catch (Exception e) {
                throw new TimeStampException("can't decrypt tsp.basic.auth.password", e);
            }
        }
    }

    public BradezoConfig getBradezoConfig() {
        return bradezoConfig;
    }

    public boolean isPropertyReload() {
        return propertyReload;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getTimeStampHttpClient() {
        return timeStampHttpClient;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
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

    public X509Certificate getSignCert() {
        return signCert;
    }

    public PrivateKey getSignKey() {
        return signKey;
    }

    public String getBasicAuthCredentials() {
        return basicAuthCredentials;
    }
}
