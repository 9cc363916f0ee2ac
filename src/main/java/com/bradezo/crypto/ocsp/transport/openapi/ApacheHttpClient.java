/*
 * Sends open API calls for OCSP through Apache HttpClient. `get`, `postForm` and `postJson` each
 * build a request from an `HttpRequest`, copy its headers, log it through `Log`, and hand it to
 * `execute`. `execute` reads the status, headers, content type and body into an `HttpResponse`.
 * The constructor builds one `CloseableHttpClient` from the `OcspConfig`, and every call reuses
 * it, with timeouts and an optional HTTP proxy set as request defaults. IO failures surface as
 * `OcspTransportException`, and the response is closed after each call whether reading succeeded
 * or not.
 */
package com.bradezo.crypto.ocsp.transport.openapi;

import com.bradezo.crypto.ocsp.OcspConfig;
import com.bradezo.crypto.ocsp.OcspException;
import com.bradezo.crypto.ocsp.transport.OcspTransportException;
import com.bradezo.util.HttpUtil;
import com.bradezo.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ApacheHttpClient implements HttpClient {

    /**
     * Built once per instance; its default `RequestConfig` fixes the timeouts and proxy for every
     * request this object sends.
     */
    private final CloseableHttpClient httpClient;
    /**
     * Passed to `Log.openapiOcspMsgLogging` on every log call and exposed through `getOcspConfig`.
     */
    private final OcspConfig ocspConfig;

    public ApacheHttpClient(OcspConfig config) throws OcspTransportException {
        // The client is built before the field is assigned, so `createRequestConfig` reads the
        // argument, not `this.ocspConfig`.
        this.httpClient = getThreadSafeClientTLSv1_2(config);
        this.ocspConfig = config;
    }

    @Override
    public HttpResponse<String> get(HttpRequest<?> req) throws OcspTransportException, OcspException {

        URI uri = addQueryParameter(req.getUrl(), req.getQuery());
        Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("uri: " + uri));

        HttpGet httpGet = new HttpGet(uri);
        // Headers are set, not added, so a name already present on the request is replaced rather
        // than sent twice.
        setHeader(httpGet, req.getHeader());
        Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("req-line: " + httpGet.getRequestLine()));
        Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("req-header: " + Arrays.toString(httpGet.getAllHeaders())));

        return execute(httpGet);
    }

    @Override
    public HttpResponse<String> postForm(HttpRequest<?> req) throws OcspTransportException, OcspException {
        Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("uri: " + req.getUrl()));

        HttpPost httpPost = new HttpPost(req.getUrl());
        setHeader(httpPost, req.getHeader());
        // `getFormBody` turns the body into UTF-8 `name=value` pairs; it accepts a `Map` or any
        // object `JSONObject` can turn into a map.
        httpPost.setEntity(getFormBody(req.getBody()));
        Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("req-line: " + httpPost.getRequestLine()));
        Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("req-header: " + Arrays.toString(httpPost.getAllHeaders())));
        Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("req-body: " + httpPost.getEntity()));

        return execute(httpPost);
    }

    @Override
    public HttpResponse<String> postJson(HttpRequest<?> req) throws OcspTransportException, OcspException {
        Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("uri: " + req.getUrl()));

        HttpPost httpPost = new HttpPost(req.getUrl());
        setHeader(httpPost, req.getHeader());
        // Whatever `req.getBody().toString()` yields is sent as is, labelled `application/json`
        // with the UTF-8 charset of `ContentType.APPLICATION_JSON`.
        httpPost.setEntity(new StringEntity(req.getBody().toString(), ContentType.APPLICATION_JSON));
        Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("req-line: " + httpPost.getRequestLine()));
        Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("req-header: " + Arrays.toString(httpPost.getAllHeaders())));
        Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("req-body: " + httpPost.getEntity()));

        return execute(httpPost);
    }

    /**
     * Everything needed is copied into the `HttpResponse` inside the try block, because the
     * `finally` block closes the response and its entity stream can't be read after that.
     */
    private HttpResponse<String> execute(HttpUriRequest request) throws OcspTransportException, OcspException {
        HttpResponse<String> rtn;
        CloseableHttpResponse response = null;
        try {
            response = this.httpClient.execute(request);
            // `ContentType.get` returns null when there is no entity or no `Content-Type` header,
            // which is why the builder checks for null before using it.
            ContentType rtnContentType = ContentType.get(response.getEntity());

            // `EntityUtils.toString` decodes with the charset named in `Content-Type` and falls
            // back to UTF-8 only when none is given; a response without an entity gets a null
            // body.
            rtn = HttpResponse.<String> builder()
                    .statusCode(response.getStatusLine()
                            .getStatusCode())
                    .header(toMap(response.getAllHeaders()))
                    .contentMimeType(rtnContentType != null ? rtnContentType.getMimeType() : null)
                    .contentCharset(rtnContentType != null && rtnContentType.getCharset() != null ? rtnContentType.getCharset()
                            .name() : null)
                    .body(response.getEntity() != null ? EntityUtils.toString(response.getEntity(), Consts.UTF_8) : null)
                    .build();

            Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("res-status: " + rtn.getStatusCode()));

            Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("res-body: " + rtn.getBody()));
        } catch (IOException e) {
            // Covers connect failures, read failures and timeouts; HTTP error statuses don't throw
            // here and come back as an ordinary response with that status code.
            throw new OcspTransportException("error occurred while getting response.", e);
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                // A failure to close is only printed, so a response that was already built is
                // still returned.
                e.printStackTrace();
            }
        }

        return rtn;
    }

    public OcspConfig getOcspConfig() {
        return this.ocspConfig;
    }

    /**
     * Uses the library's default SSL socket factory and installs `createRequestConfig`'s result as
     * the default for all requests made by the returned client.
     */
    public static CloseableHttpClient getThreadSafeClientTLSv1_2(OcspConfig config) throws OcspTransportException {
        SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();

        return HttpClients.custom()
                .setSSLSocketFactory(sslsf)
                .setDefaultRequestConfig(createRequestConfig(config))
                .build();
    }

    /**
     * Config values are seconds and become milliseconds; a null, zero or negative value leaves the
     * library default in place. E.g. timeout 5 and readTimeout 10 give 5000 ms connect and
     * connection-request timeouts and a 10000 ms socket timeout.
     */
    public static RequestConfig createRequestConfig(OcspConfig config) {
        RequestConfig.Builder builder = RequestConfig.custom();

        Integer timeout = config.getTimeout();
        Integer readTimeout = config.getReadTimeout();

        if (timeout != null && timeout > 0) {
            // Values above 2147483 seconds overflow `int` when multiplied by 1000.
            timeout = timeout * 1000; // sec -> mills sec

            builder.setConnectTimeout(timeout)
                    .setConnectionRequestTimeout(timeout);
        }

        if (readTimeout != null && readTimeout > 0) {
            builder.setSocketTimeout(readTimeout * 1000); // sec -> mills sec
        }

        if (config.isOpenapiUseProxy()) {
            // The proxy is addressed with the `HttpUtil.PROTOCOL_HTTP` scheme whatever the target
            // URL's scheme is.
            HttpHost proxyHost = new HttpHost(config.getOpenapiProxyHost(), config.getOpenapiProxyPort(), HttpUtil.PROTOCOL_HTTP);
            builder.setProxy(proxyHost);
        }
        return builder.build();
    }

    private void setHeader(HttpRequestBase httpRequestBase, Map<String, String> header) {
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                httpRequestBase.setHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A `Map` body is cast and used directly; any other object goes through `JSONObject`, which
     * reads its bean getters into a map. Each value has `toString` called on it, so values must be
     * non-null.
     */
    private <T> UrlEncodedFormEntity getFormBody(T body) {

        Map<String, Object> paramMap = null;
        List<NameValuePair> params = new ArrayList<>();
        if (body instanceof Map) {
            paramMap = (Map<String, Object>) body;
        } else {
            paramMap = new JSONObject(body).toMap();
        }

        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            params.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
        }

        return new UrlEncodedFormEntity(params, Consts.UTF_8);
    }

    private URI addQueryParameter(String uri, Map<String, String> query) throws OcspTransportException {
        return addQueryParameter(URI.create(uri), query);
    }

    private URI addQueryParameter(URI uri, Map<String, String> query) throws OcspTransportException {
        // Starts from the pairs already in the URL's query, so they survive the URI being rebuilt
        // below.
        List<NameValuePair> params = URLEncodedUtils.parse(uri, Consts.UTF_8);
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        try {
            // Rebuilds from scheme, host, path and port with all parameters encoded as UTF-8; a
            // URI with no explicit port has port -1, which `URIBuilder` leaves out.
            return new URIBuilder().setScheme(uri.getScheme())
                    .setHost(uri.getHost())
                    .setPath(uri.getPath())
                    .setPort(uri.getPort())
                    .setParameters(params)
                    .setCharset(Consts.UTF_8)
                    .build();
        } catch (URISyntaxException e) {
            throw new OcspTransportException("ocsp responder's url is invalid.", e);
        }
    }

    /**
     * A later header with the same name overwrites an earlier one, so only the last value of a
     * repeated header survives.
     */
    private Map<String, String> toMap(Header[] allHeaders) {
        Map<String, String> rtnMap = new HashMap<>();

        for (Header header : allHeaders) {
            rtnMap.put(header.getName(), header.getValue());
        }

        return rtnMap;
    }
}
