/*
 * Fetches time-stamp tokens for a SHA-256 digest and keeps one manager per configuration path.
 * getInstance builds or reuses a manager; its constructor loads TimeStampConfig and picks the HTTP
 * client. getTimeStampToken builds a request with a nonce, may wrap it in signed data, and posts
 * it. It then checks the status, nonce and digest in the reply and returns the DER-encoded token.
 * With logging on, each call writes a start line and then one REQ error, RES error or success
 * line, each with a time, instance name and nonce prefix.
 */
package com.bradezo.crypto.tsp;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.GenerateSignTool;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import com.bradezo.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeStampManager {

    /**
     * Keyed by BradezoConfig.getPath(); entries are only added, never removed.
     */
    private static Map<String, TimeStampManager> INSTANCE_MAP = new ConcurrentHashMap<String, TimeStampManager>();

    private TimeStampConfig config;

    private SecureRandom random = new SecureRandom();

    private TimeStampHttpClient httpClient;

    private static final String TSP_LOGGING_FILE_PREFIX = "tsp";

    public static final String LOGGING_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final String LOGGING_REQUEST_FORMAT = "[%s][%s] REQ[%s][%s] %s";

    public static final String LOGGING_RESPONSE_FORMAT = "[%s][%s] RES[%s][%-7s] %s";

    /**
     * The config is built first because the client class name and both timeouts come from it. A
     * named client class is loaded by reflection, and its creation failures become a
     * TimeStampException.
     */
    private TimeStampManager(BradezoConfig bradezoConfig) throws TimeStampException {
        config = new TimeStampConfig();
        config.init(bradezoConfig);

        String httpClientClassName = config.getTimeStampHttpClient();
        if (httpClientClassName == null) {
            httpClient = new TimeStampHttpClientUrlConnection();
        } else {

            try {
                httpClient = (TimeStampHttpClient) Class.forName(httpClientClassName).newInstance();
            } catch (ClassNotFoundException e) {
                throw new TimeStampException("error TimeStampHttpClient instance create", e);
            } catch (InstantiationException e) {
                throw new TimeStampException("error TimeStampHttpClient instance create", e);
            } catch (IllegalAccessException e) {
                throw new TimeStampException("error TimeStampHttpClient instance create", e);
            }
        }

        // Configured values are multiplied by 1000, e.g. 30 becomes 30000. They are set only here,
        // so a later reload through getInstance leaves the client and its timeouts as they were.
        httpClient.setConnectTimeout(config.getConnectTimeout() * 1000);
        httpClient.setReadTimeout(config.getReadTimeout() * 1000);
    }

    public static final TimeStampManager getInstance() throws TimeStampException {
        return getInstance(BradezoConfig.getDefaultConfiguration());
    }

    /**
     * Synchronized so two callers with a new path cannot both build and register a manager. A
     * cached manager's config is re-initialised in place only when a different BradezoConfig
     * object (compared by identity) comes with the same path and reload is on.
     */
    public static final synchronized TimeStampManager getInstance(BradezoConfig bradezoConfig) throws TimeStampException {
        TimeStampManager manager = null;

        if (INSTANCE_MAP.containsKey(bradezoConfig.getPath())) {
            manager = INSTANCE_MAP.get(bradezoConfig.getPath());

            if (manager.config.getBradezoConfig() != bradezoConfig && manager.config.isPropertyReload()) {
                manager.config.init(bradezoConfig);
            }
        } else {
            manager = new TimeStampManager(bradezoConfig);

            INSTANCE_MAP.put(bradezoConfig.getPath(), manager);
        }

        return manager;
    }

    public byte[] getTimeStampToken(byte[] sha256Md) throws TimeStampResponseException, TimeStampException {

        // The absolute value of a random long becomes the nonce that the reply must echo.
        long nonce = Math.abs(random.nextLong());
        return getTimeStampToken(sha256Md, nonce);
    }

    public byte[] getTimeStampToken(byte[] sha256Md, long nonce)
            throws TimeStampException, TimeStampResponseException {

        byte[] req = null;

        // This start line is written before the length check, so a rejected digest still leaves a
        // start line followed by a REQ error line.
        if (config.isLogging()) {
            Log.writeLog(config.getLoggingDir(), TSP_LOGGING_FILE_PREFIX, getStartLoggingMessage(nonce, sha256Md));
        }
        byte[] res = null;
        try {

            // 32 bytes is the SHA-256 output size, matching the id_sha256 algorithm named in the
            // request.
            if (sha256Md.length != 32) {
                throw new TimeStampException("invalid length for MessageDigest(SHA-256)");
            }

            TimeStampRequestGenerator tsReqGen = new TimeStampRequestGenerator();
            // Asks the server to include its signing certificate in the token.
            tsReqGen.setCertReq(true);
            TimeStampRequest tsReq = tsReqGen.generate(NISTObjectIdentifiers.id_sha256, sha256Md, BigInteger.valueOf(nonce));

            try {
                req = tsReq.getEncoded();
            } catch (IOException e) {
                throw new TimeStampException("TimeStampRequest DER Encode error", e);
            }

            // A configured key or certificate alone is enough to wrap the encoded request in
            // signed data; any exception from that call becomes a TimeStampException.
            if (config.getSignKey() != null || config.getSignCert() != null) {
                try {
                    req = GenerateSignTool.generateSignedData(req, config.getSignKey(), config.getSignCert());
                } catch (Exception e) {
                    throw new TimeStampException("generateSignedData error", e);
                }
            }
            String basicAuth = null;

            if (config.getBasicAuthCredentials() != null) {
                // The credentials follow the "Basic " prefix exactly as configured; with none,
                // null is passed to post.
                basicAuth = "Basic " + config.getBasicAuthCredentials();
            }

            res = httpClient.post(config.getServerUrl(), req, basicAuth);
        } catch (TimeStampException e) {
            if (config.isLogging()) {
                Log.writeLog(config.getLoggingDir(), TSP_LOGGING_FILE_PREFIX, getRequestLoggingMessage(nonce, e));
            }
            throw e;
        }

        try {
            TimeStampResponse tsRes = new TimeStampResponse(res);

            // Only GRANTED passes; any other status throws with the whole response attached, so
            // its status and fail info can be logged.
            if (tsRes.getStatus() != PKIStatus.GRANTED) {
                throw new TimeStampResponseException(tsRes);
            }

            TimeStampToken tst = tsRes.getTimeStampToken();

            // Ties the reply to this request: if 42 was sent and the token says 41, the call fails
            // with "mismatch nonce".
            if (tst.getTimeStampInfo().getNonce().longValue() != nonce) {
                throw new TimeStampResponseException("mismatch nonce", tsRes);
            }
            if (!Arrays.equals(sha256Md, tst.getTimeStampInfo().getMessageImprintDigest())) {
                throw new TimeStampResponseException("mismatch MessageImprintDigest", tsRes);
            }
            byte[] tstBytes = tst.getEncoded();

            if (config.isLogging()) {
                Log.writeLog(config.getLoggingDir(), TSP_LOGGING_FILE_PREFIX, getResponseLoggingMessage(nonce, tst.getTimeStampInfo()));
            }

            return tstBytes;
        } catch (IOException e) {
            if (config.isLogging()) {
                Log.writeLog(config.getLoggingDir(), TSP_LOGGING_FILE_PREFIX, getResponseLoggingMessage(nonce, e));
            }
            throw new TimeStampException(e);
        } catch (TSPException e) {
            if (config.isLogging()) {
                Log.writeLog(config.getLoggingDir(), TSP_LOGGING_FILE_PREFIX, getResponseLoggingMessage(nonce, e));
            }
            throw new TimeStampException(e);
        } catch (TimeStampResponseException e) {
            if (config.isLogging()) {
                Log.writeLog(config.getLoggingDir(), TSP_LOGGING_FILE_PREFIX, getResponseLoggingMessage(nonce, e));
            }
            throw e;
        }
    }

    private String getResponseLoggingMessage(long nonce, TimeStampResponseException e) {
        return String.format("%s RES error: %s status: %d statusString: %s failInfo: %d",
                getLogginPrefixMessage(nonce),
                e.getMessage(),
                e.getStatus(),
                e.getStatusString(),
                e.getFailInfo()
        );
    }

    private String getResponseLoggingMessage(long nonce, Exception e) {
        return String.format("%s RES error: %s",
                getLogginPrefixMessage(nonce),
                e.getMessage()
        );
    }

    /**
     * genTime uses the same pattern and default locale as the prefix, so both times in a success
     * line read alike.
     */
    private String getResponseLoggingMessage(long nonce, TimeStampTokenInfo tstInfo) {

        SimpleDateFormat sdf = new SimpleDateFormat(LOGGING_DATE_PATTERN, Locale.getDefault());
        return String.format("%s RES success: serialNumber: %s genTime: %s ",
                getLogginPrefixMessage(nonce),
                tstInfo.getSerialNumber().toString(),
                sdf.format(tstInfo.getGenTime())
        );
    }

    private String getRequestLoggingMessage(long nonce, Exception e) {
        return String.format("%s REQ error: %s", getLogginPrefixMessage(nonce), e.getMessage());
    }

    private String getStartLoggingMessage(long nonce, byte[] md) {
        return String.format("%s REQ md: %s", getLogginPrefixMessage(nonce), Hex.toHexString(md));
    }

    /**
     * A new SimpleDateFormat per call keeps one non-thread-safe formatter from being shared
     * between callers. A null instance name becomes empty, so nonce 42 gives "[<time>][] [42]".
     */
    private String getLogginPrefixMessage(long nonce) {
        SimpleDateFormat sdf = new SimpleDateFormat(LOGGING_DATE_PATTERN, Locale.getDefault());
        Date date = new Date();
        String currentDate = sdf.format(date);

        String instanceName = config.getLoggingInstanceName();
        if (instanceName == null) {
            instanceName = "";
        }

        return String.format("[%s][%s] [%d]", currentDate, instanceName, nonce);
    }
}
