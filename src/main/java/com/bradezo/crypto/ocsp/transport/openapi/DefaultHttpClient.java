/*
 * Implements the same three calls on the JDK's `HttpURLConnection`. Each call opens a connection
 * (through an HTTP proxy when configured), applies timeouts given in seconds, and sets the method
 * and headers. POST calls then write a body, and `doInput` reads the response and disconnects.
 * `getFormData` builds form and query strings by hand, URL-encoding values as UTF-8. All request
 * setup must finish before `doOutput`, since opening the output stream commits the request line
 * and headers. IO failures are wrapped in `OcspTransportException`.
 */
package com.bradezo.crypto.ocsp.transport.openapi;

import com.bradezo.crypto.ocsp.OcspConfig;
import com.bradezo.crypto.ocsp.OcspException;
import org.apache.http.entity.ContentType;
import org.apache.http.util.CharArrayBuffer;
import com.bradezo.crypto.ocsp.transport.OcspTransportException;
import com.bradezo.util.HttpUtil;
import com.bradezo.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DefaultHttpClient implements HttpClient {
    /**
     * Starting capacity, in chars, of the body buffer when the server sends no `Content-Length`.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    private final OcspConfig ocspConfig;

    public DefaultHttpClient(OcspConfig config) {
        this.ocspConfig = config;
    }

    @Override
    public HttpResponse<String> get(HttpRequest<?> req) throws OcspTransportException, OcspException {
        try {
            // With a non-null query map, the URL's existing query is dropped and replaced by the
            // map's pairs rather than merged with them.
            URL url = addQueryParameter(req.getUrl(), req.getQuery()).toURL();
            Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("uri: " + url));

            HttpURLConnection conn = getConnection(url);
            setRequestConfig(conn);

            conn.setDoInput(true);
            // Disables caches so each call reaches the responder instead of a cached copy.
            conn.setUseCaches(false);
            conn.setRequestMethod(HttpUtil.HTTP_REQUEST_METHOD_GET);
            setHeader(conn, req.getHeader());
            // Logs the caller's header map, not the connection's final request properties.
            Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("req-header: " + req.getHeader()));

            return doInput(conn);
        } catch (MalformedURLException e) {
            throw new OcspTransportException("ocsp responder's url is invalid.", e);
        } catch (IOException e) {
            throw new OcspTransportException("cannot open ocsp responder url.", e);
        }
    }

    @Override
    public HttpResponse<String> postForm(HttpRequest<?> req) throws OcspTransportException, OcspException {
        try {
            URL url = new URL(req.getUrl());
            Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("uri: " + url));

            HttpURLConnection conn = getConnection(url);
            setRequestConfig(conn);

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(HttpUtil.HTTP_REQUEST_METHOD_POST);
            // Set before `setHeader`, so a `Content-Type` supplied by the caller replaces this
            // one.
            conn.setRequestProperty(HttpUtil.HEADER_NAME_CONTENT_TYPE, HttpUtil.HEADER_VALUE_CONTENT_TYPE_URLFORM);
            setHeader(conn, req.getHeader());
            Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("req-header: " + req.getHeader()));

            // Opening the output stream commits the request, so no header or method change is
            // possible after this line.
            doOutput(conn, getFormBody(req.getBody()));

            return doInput(conn);
        } catch (MalformedURLException e) {
            throw new OcspTransportException("ocsp responder's url is invalid.", e);
        } catch (IOException e) {
            throw new OcspTransportException("cannot open ocsp responder url.", e);
        }
    }

    @Override
    public HttpResponse<String> postJson(HttpRequest<?> req) throws OcspTransportException, OcspException {

        try {
            URL url = new URL(req.getUrl());
            Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("uri: " + url));

            HttpURLConnection conn = getConnection(url);
            setRequestConfig(conn);

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(HttpUtil.HTTP_REQUEST_METHOD_POST);
            // Like the form variant, a caller-supplied `Content-Type` set by `setHeader` on the
            // next line overrides this value.
            conn.setRequestProperty(HttpUtil.HEADER_NAME_CONTENT_TYPE, "application/json;charset=UTF-8");
            setHeader(conn, req.getHeader());
            Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("req-header: " + req.getHeader()));

            doOutput(conn, req.getBody().toString());

            return doInput(conn);
        } catch (MalformedURLException e) {
            throw new OcspTransportException("ocsp responder's url is invalid.", e);
        } catch (IOException e) {
            throw new OcspTransportException("cannot open ocsp responder url.", e);
        }
    }

    /**
     * Only creates the connection object; nothing goes over the network until the output stream or
     * the response is requested.
     */
    private HttpURLConnection getConnection(URL url) throws OcspTransportException {
        HttpURLConnection conn = null;
        try {
            if (this.ocspConfig.isOpenapiUseProxy()) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(this.ocspConfig.getOpenapiProxyHost(), this.ocspConfig.getOpenapiProxyPort()));
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
        } catch (IOException e) {
            throw new OcspTransportException("cannot open ocsp responder url.", e);
        }

        return conn;
    }

    /**
     * Parses the string with `new URI`, so a malformed URL surfaces as `OcspTransportException`
     * before any connection is made.
     */
    private URI addQueryParameter(String uri, Map<String, String> query) throws OcspTransportException {
        try {
            return addQueryParameter(new URI(uri), query);

        } catch (Exception e) {
            throw new OcspTransportException("ocsp responder's url is invalid.", e);
        }
    }


    /**
     * Encodes the body with `HttpUtil.DEF_CONTENT_CHARSET`; closing the writer also closes the
     * connection's output stream, which must happen before the response is read.
     */
    private void doOutput(HttpURLConnection conn, String body) throws OcspTransportException {
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(conn.getOutputStream(), HttpUtil.DEF_CONTENT_CHARSET);
            outputStreamWriter.write(body);
            outputStreamWriter.flush();
        } catch (IOException e) {
            throw new OcspTransportException("error occured while sending ocsp request.", e);
        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any failure from `getFormData` is wrapped, with its message appended to the exception text.
     */
    private String getFormBody(Object bodyObj) throws OcspTransportException {
        Map<String, Object> paramMap = null;
        if (bodyObj instanceof Map) {
            paramMap = (Map<String, Object>) bodyObj;
        } else {
            paramMap = new JSONObject(bodyObj).toMap();
        }

        try {
            return getFormData(paramMap);
        } catch (Exception e) {
            throw new OcspTransportException("error occured while sending ocsp request. >>> " + e.getMessage(), e);
        }
    }

    private URI addQueryParameter(URI uri, Map<String, String> query) throws OcspTransportException {
        try {
            if (query == null) {
                return uri;
            }

            return URI.create(new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, null) + "?" + getFormData(query));

        } catch (Exception e) {
            throw new OcspTransportException("ocsp responder's url is invalid.", e);
        }
    }

    /**
     * Joins entries as `key=value` with `&`, in the map's iteration order. Only values are passed
     * through `URLEncoder`, which turns spaces into `+`; keys are appended as they are.
     */
    private <T> String getFormData(Map<String, T> paramMap) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (Map.Entry<String, T> entry : paramMap.entrySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append("&");
            }
            sb.append(entry.getKey())
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue()
                            .toString(), "UTF-8"));
        }

        return sb.toString();
    }

    /**
     * Seconds become milliseconds; null or non-positive values leave `HttpURLConnection`'s default
     * of 0, which means no timeout.
     */
    private void setRequestConfig(HttpURLConnection conn) {

        Integer timeout = this.ocspConfig.getTimeout();
        Integer readTimeout = this.ocspConfig.getReadTimeout();

        if (timeout != null && timeout > 0) {
            timeout = timeout * 1000; // sec -> mills sec
            conn.setConnectTimeout(timeout);
        }

        if (readTimeout != null && readTimeout > 0) {
            conn.setReadTimeout(readTimeout * 1000); // sec -> mills sec
        }

    }

    private void setHeader(HttpURLConnection conn, Map<String, String> header) {
        if (header == null) {
            return;
        }

        for (Map.Entry<String, String> entry : header.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    ///////////////////////////////////////////////// 응답부

    private HttpResponse<String> doInput(HttpURLConnection conn) throws OcspTransportException, OcspException {

        // `getResponseCode` sends the request if it hasn't gone yet and reads the status line; the
        // headers, content type and body then come from that same response.
        try {
            HttpResponse<String> rtn = HttpResponse.<String> builder()
                    .statusCode(conn.getResponseCode())
                    .header(getHeader(conn.getHeaderFields()))
                    .contentCharset(getCharset(conn.getContentType()).name())
                    .contentMimeType(conn.getContentType())
                    .body(getBody(conn))
                    .build();

            Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("res-status: " + rtn.getStatusCode()));

            Log.openapiOcspMsgLogging(this.ocspConfig, Log.getOpenapiMsg("res-body: " + rtn.getBody()));

            return rtn;
        } catch (IOException e) {
            throw new OcspTransportException("error occurred while getting response.", e);
        } finally {
            // Runs whether reading succeeded or failed, so the connection is released after every
            // call.
            conn.disconnect();
        }

    }

    /**
     * For a status of 400 or above, `HttpURLConnection.getInputStream` throws `IOException`, so
     * such a response ends as `OcspTransportException` and no body is returned.
     */
    private String getBody(HttpURLConnection conn) throws OcspTransportException {
        String rtnBody = null;
        InputStream inStream = null;

        try {
            inStream = conn.getInputStream();
            if (inStream == null) {
                return null;
            }

            // A `Content-Length` of -1 (unknown) gives the 4096-char default; either way the
            // buffer grows as more text is appended.
            final int capacity = getCapacity(conn.getContentLength());
            Charset charset = getCharset(conn.getContentType());

            Reader reader = new InputStreamReader(inStream, charset);

            CharArrayBuffer buffer = new CharArrayBuffer(capacity);
            char[] tmp = new char[1024];
            int l;
            // Reads up to 1024 chars at a time until the reader reports end of stream with -1.
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
            rtnBody = buffer.toString();

        } catch (IOException e) {
            throw new OcspTransportException("error occured while getting ocsp response.", e);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return rtnBody;
    }

    /**
     * `ContentType.parse` of e.g. `text/plain; charset=ISO-8859-1` yields that charset; with no
     * header or no charset parameter, `HttpUtil.DEF_CONTENT_CHARSET` is used.
     */
    private Charset getCharset(String contentType) {
        Charset charset = contentType != null ? ContentType.parse(contentType).getCharset() : null;
        if (charset != null) {
            return charset;
        } else {
            return HttpUtil.DEF_CONTENT_CHARSET;
        }
    }

    /**
     * Returns the announced length as the buffer's starting size, or `DEFAULT_BUFFER_SIZE` when
     * the length is negative.
     */
    private int getCapacity(int contentLength) {
        HttpUtil.argCheck(contentLength <= Integer.MAX_VALUE, "HTTP entity too large to be buffered in memory");
        return (contentLength < 0) ? DEFAULT_BUFFER_SIZE : contentLength;
    }

    /**
     * `HttpURLConnection` reports the status line under a null key, which `HashMap` accepts, so
     * the result holds an entry for it too.
     */
    private Map<String, String> getHeader(Map<String, List<String>> headerFields) {
        Map<String, String> rtn = new HashMap<String, String>();

        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            rtn.put(entry.getKey(), joining(entry.getValue(), ";"));
        }

        return rtn;
    }

    /**
     * Puts the delimiter only between values, e.g. [a, b, c] gives `a;b;c` and an empty list gives
     * an empty string.
     */
    private String joining(List<String> values, String delimiter) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < values.size(); i++) {
            sb.append(values.get(i));
            if (i != (values.size() - 1)) {
                sb.append(delimiter);
            }
        }

        return sb.toString();
    }
}
