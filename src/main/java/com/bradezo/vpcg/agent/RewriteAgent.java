/*
 * Relays one servlet request to a fixed rewriter URL and copies the upstream status, headers and
 * body back to the client. rewrite appends the client's query string to that URL and passes the
 * result through GatewayUrl. It then opens an HttpURLConnection, directly or through the
 * configured Proxy, and copies the client's headers except those in IGNORE_REQ_HEADERS. It adds
 * the client IP and an optional bearer token, and rebuilds a POST body from the form parameters.
 * Based on the response status, it stores redirect state or JSON transaction fields in the
 * session. The public flag fields are read on every call, and the static count tags the log lines
 * of each request.
 */
package com.bradezo.vpcg.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RewriteAgent {
    private final ServletContext servletContext;
    private final String accessToken;
    private final GatewayUrl gatewayUrl;
    private final Proxy proxy;
    /**
     * Milliseconds passed to setConnectTimeout; these public fields can be changed after
     * construction and take effect on the next rewrite call.
     */
    public int CONNECT_TIMEOUT = 20000;
    public int READ_TIMEOUT = 10000;
    /**
     * LOGGING gates log, ACCESS_LOGGING gates access_log and DATA_LOGGING gates body capture in
     * both copyAndClose methods; STDOUT_LOG and SERVLET_LOG choose where each enabled line goes.
     */
    public boolean LOGGING = true;
    public boolean ACCESS_LOGGING = true;
    public boolean DATA_LOGGING = false;
    public boolean STDOUT_LOG = true;
    public boolean SERVLET_LOG = true;
    /**
     * Protocol name given to SSLContext.getInstance for HTTPS connections; setting it to null
     * keeps the connection's default socket factory.
     */
    public String TLS_PROTOCOL = "TLSv1.2";
    private static final int COPY_BUFFER_SIZE = 8192;
    /**
     * Shared formatter; each logging method formats with a clone, because SimpleDateFormat keeps
     * mutable state between calls.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Matched against lowercased incoming header names; matching headers are not sent upstream,
     * and the client address goes up as VPCG_CLIENT_IP instead.
     */
    static final Set<String> IGNORE_REQ_HEADERS = new HashSet<>(Arrays.asList(
        "content-length", "host", "connection", "user-agent", "accept-encoding", "cookie", "x-forwarded-for",
        "proxy-client-ip", "wl-proxy-client-ip", "http_x_forwarded_for", "http_x_forwarded", "http_x_cluster_client_ip",
        "http_client_ip", "http_forwarded_for", "http_forwarded", "http_via", "remote_addr", "x-real-ip"));
    /**
     * Upstream response headers in this set are not copied back to the client; names are
     * lowercased before the lookup.
     */
    static final Set<String> IGNORE_RES_HEADERS = new HashSet<>(Arrays
        .asList("content-length", "connection", "transfer-encoding", "access-control-allow-origin", "set-cookie"));
    /**
     * Base URL for every request; the client's query string is appended to it in rewrite.
     */
    private final String rewriterUrl;
    /**
     * Static, so it is shared by all instances; each rewrite call takes the next value as the tag
     * that ties its log lines together.
     */
    static long count = 0;

    /**
     * Passes null for the gateway, so toGateway returns the built URL unchanged; a null proxy
     * means a direct connection.
     */
    public RewriteAgent(ServletContext servletContext, String url) {
        this(servletContext, url, null, null, null);
    }

    public RewriteAgent(ServletContext servletContext, String url, String accessToken) {
        this(servletContext, url, accessToken, null, null);
    }

    public RewriteAgent(ServletContext servletContext, String url, String accessToken, Proxy proxy, String gatewayUrl) {
        this.servletContext = servletContext;
        this.rewriterUrl = url;
        this.accessToken = accessToken;
        this.gatewayUrl = new GatewayUrl(gatewayUrl);
        this.proxy = proxy;
    }

    /**
     * Writes the stream to out in 8192-byte chunks and also buffers every byte, so the caller gets
     * the whole body for its length and JSON parsing. charset is used only to decode the data log.
     * Both streams are closed in finally, and close errors are ignored.
     */
    private byte[] copyAndClose(InputStream in, OutputStream out, String charset, long tag, String msgPrefix) throws IOException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] bytes = new byte[COPY_BUFFER_SIZE];
            for (int len; (len = in.read(bytes)) != -1;) {
                out.write(bytes, 0, len);
                baos.write(bytes, 0, len);
            }

            if (DATA_LOGGING) {
                data_log(tag, msgPrefix + baos.toString(charset));
            }
            return baos.toByteArray();
        } finally {
            try {
                in.close();
                out.close();
            } catch (Exception e) {
            }
        }
    }

    // Rebuilds the form body from the request parameters, leaving out those that came from the query string.
    private byte[] copyAndClose(HttpServletRequest request, OutputStream out, String charset, long tag, String msgPrefix) throws IOException {
        // Builds the body from the parsed parameter map, not from the raw request stream, so the
        // result is always url-encoded key=value pairs joined by &.
        try {
            // getParameterMap merges query and form parameters, so any name also found in the
            // query is dropped. Example: query a=1 with body a=2&b=3 sends only b=3.
            Map<String, String> queryParams = parseUrlEncodedParameters(request.getQueryString(), charset);
            Map<String, String[]> params = request.getParameterMap();

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String[]> entry : params.entrySet()) {
                // queryParams holds only query entries with exactly one =, so a bare query key
                // such as flag is not in it and is written into the body.
                if (queryParams.get(entry.getKey()) == null) {
                    for (String value : entry.getValue()) {
                        if (sb.length() > 0) {
                            sb.append("&");
                        }
                        sb.append(URLEncoder.encode(entry.getKey(), charset));
                        sb.append("=");
                        sb.append(URLEncoder.encode(value, charset));
                    }
                }
            }

            String body = sb.toString();
            // The same charset is used for URL-encoding and for the bytes, so the upstream server
            // must decode with it too.
            byte[] bytes = body.getBytes(charset);
            out.write(bytes);

            if (DATA_LOGGING) {
                data_log(tag, msgPrefix + body);
            }
            return bytes;
        } finally {
            try {
                // Only the connection stream is closed; the request is read only through its
                // parameter API.
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A null encoding means UTF-8 and null input gives an empty map. Only pieces that split into
     * exactly two parts are kept, and later duplicates overwrite earlier ones. Example:
     * "a=1&b&c=x=y&d=&a=2" gives {a=2}, because "d=" splits to one part and "c=x=y" to three.
     */
    static Map<String, String> parseUrlEncodedParameters(String urlEncodedParams, String encoding) throws UnsupportedEncodingException {
        if (encoding == null) {
            encoding = "UTF-8";
        }
        HashMap<String, String> map = new HashMap<>();
        if (urlEncodedParams == null) {
            return map;
        }

        String[] entries = urlEncodedParams.split("&");
        for (String entry : entries) {
            String[] keyValue = entry.split("=");
            if (keyValue.length == 2) {
                map.put(URLDecoder.decode(keyValue[0], encoding), URLDecoder.decode(keyValue[1], encoding));
            }
        }

        return map;
    }

    /**
     * Returns an empty string when the local address cannot be resolved.
     */
    static String getLocalHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Example: "text/html; Charset=EUC-KR" yields "EUC-KR"; the key is matched without regard to
     * case. It returns null when there is no Content-Type or no charset part.
     */
    static String getCharsetFromContentType(String contentType) {
        if (contentType == null) {
            return null;
        }
        String[] values = contentType.split(";");
        for (String value : values) {
            value = value.trim();
            if (value.toLowerCase().startsWith("charset=")) {
                return value.substring("charset=".length()).trim();
            }
        }
        return null;
    }

    /**
     * All three logging methods use the same line format, timestamp [VPCG-AGENT] [tag] message;
     * only their gating flag differs.
     */
    private void log(long tag, String msg) {
        if (LOGGING) {
            SimpleDateFormat df = (SimpleDateFormat) DATE_FORMAT.clone();
            String log = String.format("%s [VPCG-AGENT] [%d] %s\n", df.format(new Date()), tag, msg);
            if (STDOUT_LOG) {
                System.out.println(log);
            }
            if (SERVLET_LOG && servletContext != null) {
                servletContext.log(log);
            }
        }
    }

    private void access_log(long tag, String msg) {
        if (ACCESS_LOGGING) {
            SimpleDateFormat df = (SimpleDateFormat) DATE_FORMAT.clone();
            String log = String.format("%s [VPCG-AGENT] [%d] %s\n", df.format(new Date()), tag, msg);
            if (STDOUT_LOG) {
                System.out.println(log);
            }
            if (SERVLET_LOG && servletContext != null) {
                servletContext.log(log);
            }
        }
    }

    private void data_log(long tag, String msg) {
        if (DATA_LOGGING) {
            SimpleDateFormat df = (SimpleDateFormat) DATE_FORMAT.clone();
            String log = String.format("%s [VPCG-AGENT] [%d] %s\n", df.format(new Date()), tag, msg);
            if (STDOUT_LOG) {
                System.out.println(log);
            }
            if (SERVLET_LOG && servletContext != null) {
                servletContext.log(log);
            }
        }
    }

    /**
     * Every exit, including the 405 return and both catch returns, passes through finally. The
     * locals start with defaults so the access log can always print them.
     */
    public void rewrite(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        long tag = count++;
        String method = "";
        int reqLen = 0;
        int resLen = 0;
        int resStatus = 0;
        Exception error = null;
        URL url = null;

        try {
            url = new URL(rewriterUrl);

            if (request.getQueryString() != null) {
                if (url.getQuery() == null) {
                    url = new URL(rewriterUrl + "?" + request.getQueryString());
                } else {
                    url = new URL(rewriterUrl + "&" + request.getQueryString());
                }
            }
            method = request.getMethod();
            // The gateway wraps the URL after the client query has been appended, so the whole
            // URL, query included, becomes the gateway's url parameter.
            url = gatewayUrl.toGateway(url);
            log(tag, String.format("%s %s", method, url));

            // This check runs after the URL is logged but before any connection is opened; other
            // methods get 405 and still appear in the access log.
            if (!"GET".equals(method) && !"POST".equals(method) && !"HEAD".equals(method)) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }

            HttpURLConnection conn = null;
            if (proxy != null) {
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // Must run before the connection is used, because the socket factory applies only to a
            // connection that has not been opened yet.
            setSSLSocketFactory(conn);
            // Redirects are not followed so that the 3xx status and Location header reach the
            // client, and the state parameter can be read from Location below.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(this.CONNECT_TIMEOUT);
            conn.setReadTimeout(this.READ_TIMEOUT);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);

            StringBuffer reqHeaderLogMsg = new StringBuffer();
            for (Enumeration headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
                String name = (String) headerNames.nextElement();
                // getHeader returns only the first value of a multi-valued header, so only that
                // value is forwarded.
                if (!IGNORE_REQ_HEADERS.contains(name.toLowerCase())) {
                    String value = request.getHeader(name);
                    conn.setRequestProperty(name, value);
                    // Only the first three characters of an Authorization value are logged.
                    if (name.equalsIgnoreCase("authorization")) {
                        reqHeaderLogMsg.append(String.format("%s=%s***,", name, value.substring(0, Math.min(value.length(), 3))));
                    } else {
                        reqHeaderLogMsg.append(String.format("%s=%s,", name, value));
                    }

                }
            }

            String clientIp = getClientIp(request);
            log(tag, String.format("clientIp: %s", clientIp));

            // setRequestProperty replaces an existing value for the same key. Because the token is
            // set after the copied headers, the configured token is the value sent under that key.
            conn.setRequestProperty("VPCG_CLIENT_IP", clientIp);
            if (this.accessToken != null) {
                conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
            }
            log(tag, "req-header: " + reqHeaderLogMsg.toString());
            // Only POST sends a body; GET and HEAD leave reqLen at 0.
            if ("POST".equals(method)) {
                conn.setDoOutput(true);

                String charset = request.getCharacterEncoding();
                if (charset == null) {
                    charset = "UTF-8";
                }

                OutputStream bypass = conn.getOutputStream();


                // The body is fully written and its stream closed before getResponseCode below
                // sends the request.
                byte[] req = copyAndClose(request, bypass, charset, tag, "req-body-data2: ");
                reqLen = req.length;
                log(tag, String.format("req-body: %d bytes", req.length));
            }

            // The upstream status is copied to the client before any headers or body are written.
            resStatus = conn.getResponseCode();
            log(tag, String.format("res-status: %d", resStatus));
            response.setStatus(resStatus);

            StringBuffer resHeaderLogMsg = new StringBuffer();
            // HttpURLConnection lists the status line under a null key, which is skipped here.
            // addHeader keeps every value of a repeated header.
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if (header.getKey() == null || IGNORE_RES_HEADERS.contains(header.getKey().toLowerCase())) {
                    continue;
                }
                for (String value : header.getValue()) {
                    response.addHeader(header.getKey(), value);
                    resHeaderLogMsg.append(String.format("%s=%s, ", header.getKey(), value));
                }
            }
            log(tag, "res-header: " + resHeaderLogMsg.toString());

            // The charset from the upstream Content-Type, or UTF-8 by default, is used both for
            // the body data log and for decoding the JSON below.
            String charset = getCharsetFromContentType(conn.getContentType());
            if (charset == null) {
                charset = "UTF-8";
            }

            // Handles 301, 302 and 303. The raw query of Location is parsed for state, and
            // provider comes from the client's own request parameters.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || conn.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) {
                // Keep the provider's "state" from the redirect target in the session
                String location = conn.getHeaderField("Location");
                URI locationUri = URI.create(location);
                Map<String, String> locationQuery = parseUrlEncodedParameters(locationUri.getRawQuery(), "UTF-8");
                String state = locationQuery.get("state");
                String provider = request.getParameter("provider");

                log(tag, String.format("res-location: state:%s, provider:%s", state, provider));
                // Example: provider=p1 with state=s9 stores s9 under vpcg.p1.state. Nothing is
                // stored when any of the three is missing.
                if (state != null && provider != null && session != null) {
                    session.setAttribute("vpcg." + provider + ".state", state);
                }

                // The redirect body is still passed through to the client.
                byte[] res = copyAndClose(conn.getInputStream(), response.getOutputStream(), charset, tag, "res-body-data: ");
                resLen = res.length;
                log(tag, String.format("res-body: %d bytes", resLen));
            } else if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                byte[] res = copyAndClose(conn.getInputStream(), response.getOutputStream(), charset, tag, "res-body-data: ");

                // A body that is not JSON is only logged, because it has already been sent; txId,
                // signType and provider are stored only when all three are present.
                try {
                    JSONObject jsonObject = new JSONObject(new String(res, charset));
                    String txId = jsonObject.optString("txId", null);
                    String signType = jsonObject.optString("signType", null);
                    String provider = jsonObject.optString("provider", null);
                    if (txId != null && signType != null && provider != null && session != null) {
                        session.setAttribute("vpcg.txId", txId);
                        session.setAttribute("vpcg.signType", signType);
                        session.setAttribute("vpcg.provider", provider);
                    }
                } catch (Exception e) {
                    log(tag, "response json parsing error:" + e.getMessage());
                }

                resLen = res.length;
                log(tag, String.format("res-body: %d bytes", resLen));
            } else {
                InputStream in = conn.getErrorStream();
                if (in != null) {
                    byte[] res = copyAndClose(in, response.getOutputStream(), charset, tag, "err-body-data: ");
                    resLen = res.length;
                } else {
                    resLen = 0;
                }
                log(tag, String.format("err-body: %d bytes", resLen));
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = e;
            log(tag, "ioexception: " + e.getMessage());
            printError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 2301, "network_error:" + e.getMessage());
            return;
        } catch (Exception e) {
            e.printStackTrace();
            log(tag, "exception: " + e.getMessage());
            printError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 2300, "agent_server_error:" + e.getClass().getSimpleName());
            return;
        } finally {
            // url can still be null here if building it failed, and the log then prints null.
            access_log(tag, String.format("[%s %s %d %d %d %s]",
                method, url, resStatus, reqLen, resLen, error != null ? error.getMessage() : ""));
        }
    }

    /**
     * Runs only for HTTPS connections with a protocol name set. A new SSLContext is created on
     * each call; init with null managers uses the platform's default key and trust managers.
     */
    private void setSSLSocketFactory(HttpURLConnection conn) {
        if (!(conn instanceof HttpsURLConnection) || this.TLS_PROTOCOL == null) {
            return;
        }

        try {
            SSLContext sslContext = SSLContext.getInstance(this.TLS_PROTOCOL);
            // Checked exceptions are rethrown as RuntimeException, which rewrite's general catch
            // turns into a 2300 error.
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) conn;
            httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a body of the form {"error":{"provider":"vpcg","code":"2301","message":...}}, with
     * the code as a string, encoded in UTF-8.
     */
    private void printError(HttpServletResponse response, int status, int code, String message) {
        JSONObject error = new JSONObject();
        error.put("provider", "vpcg");
        error.put("code", String.valueOf(code));
        error.put("message", message);

        JSONObject res = new JSONObject();
        res.put("error", error);

        response.setContentType("application/json; charset=utf-8");
        response.setCharacterEncoding("utf-8");
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        try {
            response.getOutputStream().write(res.toString().getBytes("utf-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checked in order, so an earlier header takes priority over a later one.
     */
    private final static String[] IP_HEADER_CANDIDATES = new String[]{
        "X-Forwarded-For",
        "Proxy-Client-IP",
        "WL-Proxy-Client-IP",
        "HTTP_X_FORWARDED_FOR",
        "HTTP_X_FORWARDED",
        "HTTP_X_CLUSTER_CLIENT_IP",
        "HTTP_CLIENT_IP",
        "HTTP_FORWARDED_FOR",
        "HTTP_FORWARDED",
        "HTTP_VIA",
        "REMOTE_ADDR",
        "X-Real-IP"
    };
    /**
     * The first header that is non-empty and not "unknown", in any case, is returned as sent; a
     * list such as "a, b" in X-Forwarded-For comes back whole.
     */
    public static String getClientIp(HttpServletRequest request) {
        //기본 request.getRemoteAddr()
        for (String header : IP_HEADER_CANDIDATES) {
            String ip = request.getHeader(header);
            if (ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase(ip)) {
                return ip;
            }
        }
        return request.getRemoteAddr();
    }
}
