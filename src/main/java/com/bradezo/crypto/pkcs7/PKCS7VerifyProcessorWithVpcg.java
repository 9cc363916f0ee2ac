/*
 * Verifies a PKCS#7 signature that arrives either as Base64 text or as a JSON request, which must
 * first be turned into signed data through a VPCG sign-result service. Each constructor stores the
 * configuration and calls init. For JSON input, init picks an in-process or HTTP service, maps the
 * returned provider name to a SignedDataProvider and records the CI, random value and raw
 * response. It then Base64-decodes the signed data, checks the encoding and passes the bytes to
 * verify. The overrides reshape JSON or comment-suffixed content into query-string text, so that
 * parameter, nonce and media-type lookups can read it.
 */
package com.bradezo.crypto.pkcs7;

import com.bradezo.BradezoConfig;
import org.bouncycastle.cms.CMSProcessable;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.RequestUtil;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.bouncycastle.util.encoders.Base64;
import com.bradezo.service.VpcgProviderErrorInfo;
import com.bradezo.util.StringUtils;
import com.bradezo.vpcg.VpcgConfig;
import com.bradezo.vpcg.VpcgSignResultException;
import com.bradezo.vpcg.VpcgSignResultServiceImpl;
import com.bradezo.vpcg.agent.VpcgSignResultServiceAgentLite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class PKCS7VerifyProcessorWithVpcg extends PKCS7VerifyProcessor {
    /**
     * Read only in "lib" mode, where it is handed to VpcgSignResultServiceImpl.
     */
    private VpcgConfig vpcgConfig;
    /**
     * Supplies the mode and the HTTP agent settings, so it must be non-null whenever the input
     * starts with "{".
     */
    private BradezoConfig bradezoConfig;

    public VpcgConfig getVpcgConfig() {
        return vpcgConfig;
    }

    public void setVpcgConfig(VpcgConfig vpcgConfig) {
        this.vpcgConfig = vpcgConfig;
    }

    /**
     * Reads the "PKCS7" request parameter; if it is absent, the value is null and init rejects it
     * with WRONG_ARGUMENT_ERROR_DATA_NULL.
     */
    public PKCS7VerifyProcessorWithVpcg(HttpServletRequest req, String encoding, BradezoConfig bradezoConfig, VpcgConfig vpcgConfig) throws CryptoException {

        String pkcs7 = req.getParameter("PKCS7");
        isDetached = false;
        // Both configs are assigned before init because init reads them while resolving JSON
        // input.
        this.bradezoConfig = bradezoConfig;
        this.vpcgConfig = vpcgConfig;

        init(pkcs7, encoding);

    }

    public PKCS7VerifyProcessorWithVpcg(HttpServletRequest req, BradezoConfig bradezoConfig, VpcgConfig vpcgConfig) throws CryptoException {
        // The request's character encoding may be null; init replaces a null encoding with UTF-8,
        // but only after Base64 decoding succeeds.
        this(req, req.getCharacterEncoding(), bradezoConfig, vpcgConfig);
    }

    /**
     * PKCS7Detach Signature 일 경우에만 사용됨.
     */
    public PKCS7VerifyProcessorWithVpcg(String pkcs7, CMSProcessable cmsProcessable, BradezoConfig bradezoConfig, VpcgConfig vpcgConfig) throws CryptoException {
        // Stored before init because init runs verification right away, so the detached content
        // must already be in place.
        this.cmsProcessable = cmsProcessable;
        isDetached = true;
        this.bradezoConfig = bradezoConfig;
        this.vpcgConfig = vpcgConfig;

        init(pkcs7, "UTF-8");
    }

    public PKCS7VerifyProcessorWithVpcg(String pkcs7, String encoding, boolean isDetached, BradezoConfig bradezoConfig, VpcgConfig vpcgConfig) throws CryptoException {

        this.isDetached = isDetached;
        this.bradezoConfig = bradezoConfig;
        this.vpcgConfig = vpcgConfig;

        init(pkcs7, encoding);

    }

    /**
     * Leaves isDetached at whatever value the parent class holds.
     */
    public PKCS7VerifyProcessorWithVpcg(String pkcs7, String encoding, BradezoConfig bradezoConfig, VpcgConfig vpcgConfig) throws CryptoException {

        this.bradezoConfig = bradezoConfig;
        this.vpcgConfig = vpcgConfig;

        init(pkcs7, encoding);

    }

    public PKCS7VerifyProcessorWithVpcg(String pkcs7, BradezoConfig bradezoConfig, VpcgConfig vpcgConfig) throws CryptoException {
        this(pkcs7, "UTF-8", bradezoConfig, vpcgConfig);
    }

    /**
     * Null means not yet computed; the first call to isJsonSignedContent() fills it in and later
     * calls reuse it.
     */
    private Boolean isJsonSignedContent = null;

    @Override
    void init(String pkcs7, String encoding) throws CryptoException {
        // An empty string is rejected the same way as null.
        if (pkcs7 == null || pkcs7.getBytes().length == 0) {
            throw new CryptoException(CryptoException.WRONG_ARGUMENT_ERROR_DATA_NULL, "PKCS7 Data는 null이 될수 없습니다.");
        }

        // A leading "{" is the only sign of a JSON request; all other input is treated as a Base64
        // PKI signature in the else branch.
        if (pkcs7.startsWith("{")) {
            vpcgSignResultService = null;
            // The check is case-sensitive and exact: any other mode value, including "LIB", falls
            // through to the HTTP agent.
            if (bradezoConfig.getVpcgMode().equals("lib")) {
                vpcgSignResultService = new VpcgSignResultServiceImpl(vpcgConfig);
            }
            else {      // http mode
                String vpcgResultServiceUrl = bradezoConfig.getVpcgResultUrl();
                int connectionTimeoutMillis = bradezoConfig.getVpcgConnectionTimeout();
                int readTimeoutMillis = bradezoConfig.getVpcgReadTimeout();
                String accessToken = bradezoConfig.getVpcgAccessToken();
                String sharedSecret = bradezoConfig.getVpcgSharedSecret();
                String gatewayUrl = bradezoConfig.getVpcgGatewayUrl();
                String proxyIp = bradezoConfig.getVpcgProxyIp();
                int proxyPort = bradezoConfig.getVpcgProxyPort();

                // The proxy stays null when no IP is configured, so the port is used only together
                // with an IP.
                Proxy proxy = null;
                if ( !StringUtils.isEmpty(proxyIp)) {
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIp, proxyPort));
                }

                VpcgSignResultServiceAgentLite.Config config = VpcgSignResultServiceAgentLite.config()
                                                                        .vpcgResultServiceUrl(vpcgResultServiceUrl)
                                                                        .connectionTimeoutMillis(connectionTimeoutMillis)
                                                                        .readTimeoutMillis(readTimeoutMillis)
                                                                        .accessToken(accessToken)
                                                                        .sharedSecret(sharedSecret)
                                                                        .gatewayUrl(gatewayUrl)
                                                                        .proxy(proxy);

                vpcgSignResultService = new VpcgSignResultServiceAgentLite(config);
            }

            try {
                vpcgSignResult = vpcgSignResultService.getSignResult(pkcs7);
            }
            catch (VpcgSignResultException e) {
                e.printStackTrace();

                // A failure without a provider becomes a plain CryptoException; when a provider is
                // known, its error code, message and raw response are attached so that callers can
                // report the provider's own failure.
                if (e.getProvider() == null) {
                    throw new CryptoException(CryptoException.VPCG_GET_SIGNED_DATA, "error has occurred signedData(" + e.getMessage() + ")");
                }

                CryptoException ce = new CryptoException(CryptoException.VPCG_GET_SIGNED_DATA, "error has occurred signedData(" + e.getMessage() + ")");
                VpcgProviderErrorInfo vpcgProviderErrorInfo = new VpcgProviderErrorInfo(e.getProvider(),
                        e.getErrorCode(), e.getErrorMessage(), e.getRawResponse());
                ce.setVpcgProviderErrorInfo(vpcgProviderErrorInfo);
                throw ce;
            }

            // The name must match one of seven lowercase strings exactly; a null or unknown
            // provider is rejected before any decoding.
            String _resultSignedDataProvider = vpcgSignResult.getProvider();
            if ("kakao".equals(_resultSignedDataProvider)) {
                signedDataProvider = SignedDataProvider.kakao;
            }
            else if ("toss".equals(_resultSignedDataProvider)) {
                signedDataProvider = SignedDataProvider.toss;
            }
            else if ("naver".equals(_resultSignedDataProvider)) {
                signedDataProvider = SignedDataProvider.naver;
            }
            else if ("pass".equals(_resultSignedDataProvider)) {
                signedDataProvider = SignedDataProvider.pass;
            }
            else if ("payco".equals(_resultSignedDataProvider)) {
                signedDataProvider = SignedDataProvider.payco;
            }
            else if ("naver2".equals(_resultSignedDataProvider)) {
                signedDataProvider = SignedDataProvider.naver2;
            }
            else if ("kakaotalk".equals(_resultSignedDataProvider)) {
                signedDataProvider = SignedDataProvider.kakaotalk;
            }
            else {
                throw new CryptoException(CryptoException.VPCG_NOT_SUPPORTED_PROVIDER, "not supported vpcg provider." );
            }

            // From here on, pkcs7 holds the provider's signed data, so pkcs7RawMessage and the
            // decoding below work on that data and not on the JSON request.
            pkcs7 = vpcgSignResult.getSignedData();
            vpcgRawResult = vpcgSignResult.getRawResponse();
            ci = vpcgSignResult.getCi();
            vidRandom = vpcgSignResult.getVidRandom();
        }
        else {
            signedDataProvider = SignedDataProvider.pki;
        }

        // Kept so that the decoding and encoding errors below can attach the exact text that
        // failed.
        pkcs7RawMessage = pkcs7;

        try {
            encodedData = Base64.decode(pkcs7.getBytes());
            if (encoding == null) encoding = "UTF-8"; // 기본적으로 UTF-8로 지정한다.
        } catch (Exception e) {
            CryptoException ce = new CryptoException(CryptoException.WRONG_ARGUMENT_ERROR_BASE64_DECODING,
                    "PKCS7 Data를 Base64 Decoding할수 없습니다.");
            ce.setPkcs7SignedData(pkcs7RawMessage);
            throw ce;
        }

        try {
            // Encoding a one-character string throws UnsupportedEncodingException for an unknown
            // charset name, so a bad encoding is reported before verification runs.
            this.encoding = encoding;
            "a".getBytes(this.encoding);
        } catch (UnsupportedEncodingException e) {
            CryptoException ce = new CryptoException(CryptoException.WRONG_ARGUMENT_ERROR_NOT_SUPPORTED_ENCODING, "지원하지 않는 encoding을 지정했습니다.");
            ce.setPkcs7SignedData(pkcs7RawMessage);
            throw ce;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(encodedData);

        // Verification runs inside the constructor, so a constructed instance has already been
        // verified; a failure to close the in-memory stream is only printed.
        verify(bais);

        try {
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getNonce(String nonceKeyName) {
        // Two providers carry the nonce inside their raw data, keyed by sign type; they differ
        // only in the JSON field passed ("identifier" or "text"). All other providers use the
        // parent's lookup.
        if (signedDataProvider == SignedDataProvider.toss) {
            return extractNonceFromRawData(nonceKeyName, vpcgSignResult.getSignType(), new String[] {"AUTH", "AUTH2", "LOGIN"}, "identifier");
        }
        else if (signedDataProvider == SignedDataProvider.naver) {
            return extractNonceFromRawData(nonceKeyName, vpcgSignResult.getSignType(), new String[] {"AUTH", "AUTH2", "LOGIN"}, "text");
        }
        else {
            return super.getNonce(nonceKeyName);
        }
    }

    @Override
    public String getOriginSignedRawData() {
        String queryParamString = getSignedRawData();

        // For CONFIRM content that ends with an HTML comment, everything from the last "\n\n<!--"
        // is dropped, e.g. "a=1&b=2\n\n<!--x-->" becomes "a=1&b=2".
        if (signedDataProvider == SignedDataProvider.kakao && vpcgSignResult.getSignType().equals("CONFIRM")) {     // for json format : kakao instant confirm
            queryParamString = queryParamString.substring(0, queryParamString.lastIndexOf("\n\n<!--"));
        }
        else if (signedDataProvider == SignedDataProvider.toss && (vpcgSignResult.getSignType().equals("AUTH") || vpcgSignResult.getSignType().equals("AUTH2") || vpcgSignResult.getSignType().equals("LOGIN"))) {
            // For the AUTH, AUTH2 and LOGIN sign types the content is JSON whose "identifier"
            // string holds the query text. Unparsable JSON or a missing key makes the method
            // return null.
            JSONParser parser = new JSONParser();
            JSONObject jsonObj = null;

            try {
                jsonObj = (JSONObject) parser.parse(queryParamString);
            } catch (ParseException e) {
                System.out.println("signed-raw-data is not json format.");
                return null;
            }
            if ( ! jsonObj.containsKey("identifier")) {
                return null;
            }
            queryParamString = (String) jsonObj.get("identifier");
        }

        // These three internal keys are passed to the overloaded method as exclusions, so the
        // original data it rebuilds leaves them out.
        List<String> excludedKeyList = new ArrayList<String>();
        excludedKeyList.add("__USER_CONFIRM_FORMAT");
        excludedKeyList.add("__CERT_STORE_MEDIA_TYPE");
        excludedKeyList.add("__DELFINO_NONCE");
        return getOriginSignedRawData(queryParamString, excludedKeyList);
    }

    /**
     * The provider is compared first, so vpcgSignResult is read only for providers that came
     * through the VPCG branch; for PKI input it is never touched.
     */
    private boolean isJsonSignedContent() {
        if (isJsonSignedContent == null) {
            if (signedDataProvider == SignedDataProvider.kakao && vpcgSignResult.getSignType().equals("CONFIRM")) {
                isJsonSignedContent = new Boolean(true);
                return true;
            }
            else if (signedDataProvider == SignedDataProvider.toss && (vpcgSignResult.getSignType().equals("AUTH") || vpcgSignResult.getSignType().equals("AUTH2") || vpcgSignResult.getSignType().equals("LOGIN"))) {
                isJsonSignedContent = new Boolean(true);
                return true;
            }

            // Caching false as well means non-JSON content also skips the comparisons on later
            // calls.
            isJsonSignedContent = new Boolean(false);
        }

        return isJsonSignedContent;
    }

    /**
     * Returns the query-string form of the signed content, using the same reshaping rules as
     * getOriginSignedRawData but without excluding any keys; null means the JSON could not be read
     * or lacked "identifier".
     */
    private String getFinalSignedData(String pkcs7SignedContent) {
        String result = null;

        if (signedDataProvider == SignedDataProvider.kakao && vpcgSignResult.getSignType().equals("CONFIRM")) {
            result = pkcs7SignedContent.substring(0, pkcs7SignedContent.lastIndexOf("\n\n<!--"));
        }
        else if (signedDataProvider == SignedDataProvider.toss) {
            if (vpcgSignResult.getSignType().equals("AUTH") || vpcgSignResult.getSignType().equals("AUTH2") || vpcgSignResult.getSignType().equals("LOGIN")) {
                JSONParser parser = new JSONParser();
                JSONObject jsonObj = null;

                try {
                    jsonObj = (JSONObject) parser.parse(pkcs7SignedContent);
                }
                catch (ParseException e) {
                    System.out.println("signed-raw-data is not json format.");
                    return null;
                }

                if (!jsonObj.containsKey("identifier")) {
                    return null;
                }

                result = (String)jsonObj.get("identifier");
            }
            else {
                result = pkcs7SignedContent;
            }
        }
        else {
            result = pkcs7SignedContent;
        }

        return result;
    }

    /**
     * signed-raw-data attributes 중 '__CERT_STORE_MEDIA_TYPE' attribute의 value를 return한다.
     */
    @Override
    public String getCertStoreMediaType() {
        String rawData = getFinalSignedData(getSignedRawData());

        HashMap map = null;
        // Only the first occurrence counts, and the earlier text is cut off before parsing. For
        // example, "x=1&__CERT_STORE_MEDIA_TYPE=HDD&y=2" is parsed from
        // "__CERT_STORE_MEDIA_TYPE=HDD&y=2" onward.
        int idx = rawData.indexOf("__CERT_STORE_MEDIA_TYPE");
        if (idx != -1) {
            map = new HashMap<String, String[]>();
            String tmp = rawData.substring(idx, rawData.length());
            try {
                RequestUtil.parseParameters(map, tmp, encoding);
                String certMediaTypeValue = getSignedParameter(map, "__CERT_STORE_MEDIA_TYPE");

                return certMediaTypeValue;
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        return null;
    }

    @Override
    public String[] getSignedParameterValues(String name) {
        // Non-JSON content is handled entirely by the parent; only reshaped JSON content uses the
        // map built by this class.
        if ( ! isJsonSignedContent()) {
            return super.getSignedParameterValues(name);
        }

        // The map is built lazily on first use and reused afterward; an encoding failure yields
        // null rather than an exception.
        if (parameters == null) {
            try {
                parseParameter();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }

        Object value = parameters.get(name);

        String[] values;
        if (value == null) {
            return null;
        }
        else{
            // A String[] is returned as stored, a lone String is wrapped in a one-element array,
            // and any other object is wrapped as its toString() text.
            if ( value instanceof String[] )
                values = (String[]) value;
            else if ( value instanceof String ){
                values = new String[1];
                values[0] = (String) value;
            }
            else {
                values = new String[1];
                values[0] = value.toString();
            }
        }
        return values;
    }

    @Override
    protected void parseParameter() throws UnsupportedEncodingException {
        if (isJsonSignedContent()) {
            // Parses the reshaped content, not the raw JSON, so keys come from the embedded query
            // string.
            String queryParamString = getFinalSignedData(getSignedRawData());

            // A fresh map replaces any earlier one, so calling this method again re-parses from
            // scratch.
            parameters = new HashMap();
            RequestUtil.parseParameters(parameters, queryParamString, encoding);
        }
        else {
            super.parseParameter();
        }
    }
}
