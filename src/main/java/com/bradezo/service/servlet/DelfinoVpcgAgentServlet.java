/*
 * Sets up a servlet that hands every request on to a RewriteAgent. init loads a properties file
 * from a file path, the classpath or the web application, builds a BradezoConfig from it, prints
 * the settings, and picks the agent constructor that fits the proxy and gateway values. The
 * loggingLevel init parameter turns on the agent's logging flags and also this servlet's own
 * request logging. service then sets the request encoding and a CORS header, optionally logs the
 * request, and passes the request, response and session to the shared agent.
 */
package com.bradezo.service.servlet;

import com.bradezo.BradezoConfig;
import com.bradezo.vpcg.agent.RewriteAgent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DelfinoVpcgAgentServlet extends HttpServlet {

    private static final long serialVersionUID = 252481444540395980L;

    /**
     * Built once in init and used by every request, so init must finish before service runs.
     */
    private RewriteAgent rewriteAgent;

    /**
     * Logging thresholds: 1 or more turns on general logging, 2 or more access logging and the
     * per-request summary, and 3 or more data logging and the full parameter dump.
     */
    private int loggingLevel;

    public void init() throws ServletException {
        ServletContext context = getServletConfig().getServletContext();
        String delfinoConfigLocation = getInitParameter("delfinoConfigLocation");
        try {
            // A missing parameter passes null to parseInt and fails, as does a non-numeric one,
            // and both leave logging off at 0.
            loggingLevel = Integer.parseInt(getInitParameter("loggingLevel"));
        } catch (Exception e) {
            loggingLevel = 0;
        }
        if (delfinoConfigLocation == null) {
            delfinoConfigLocation = "/WEB-INF/lib/delfino.properties";
        }
        String delfinoConfigLocationRealPath = null;
        InputStream in = null;
        BradezoConfig delfinoConfig = null;
        try {
            // The "file:" prefix is 5 characters, so "file:/etc/app.properties" opens
            // /etc/app.properties from disk.
            if (delfinoConfigLocation.startsWith("file:")) {
                delfinoConfigLocationRealPath = delfinoConfigLocation.substring(5);
                in = new FileInputStream(delfinoConfigLocationRealPath);
            } else {
                String resource = delfinoConfigLocation;
                // The "classpath:" prefix is 10 characters and is stripped before the class loader
                // lookup, but the logged path keeps the full string.
                if (resource.startsWith("classpath:")) {
                    resource = resource.substring(10);
                    delfinoConfigLocationRealPath = delfinoConfigLocation;
                    in = getClass().getClassLoader().getResourceAsStream(resource);
                } else {
                    // Any other value is treated as a path inside the web application.
                    delfinoConfigLocationRealPath = getServletContext().getRealPath(resource);
                    in = getServletContext().getResourceAsStream(resource);
                }
            }
            Properties properties = new Properties();
            // If the resource was not found, in is null and load throws, and that error reaches
            // the catch below as a ServletException.
            properties.load(in);
            delfinoConfig = new BradezoConfig(properties);
        } catch (Exception e) {
            log("DelfinoVpcgAgentServlet.init fail:" + delfinoConfigLocationRealPath, e);
            throw new ServletException(e);
        } finally {
            close(in);
        }

        // A failure in the block above rethrows, so delfinoConfig is always set by this point.
        String vpcgRequestUrl = delfinoConfig.getVpcgRequestUrl();
        int connectionTimeout = delfinoConfig.getVpcgConnectionTimeout();
        int readTimeout = delfinoConfig.getVpcgReadTimeout();
        String vpcgAccessToken = delfinoConfig.getVpcgAccessToken();
        String vpcgGatewayUrl = delfinoConfig.getVpcgGatewayUrl();
        String vpcgProxyIp = delfinoConfig.getVpcgProxyIp();
        int vpcgProxyPort = delfinoConfig.getVpcgProxyPort();

        System.out.println("##############################################################################");
        System.out.println("### DelfinoVpcgAgentServlet config info");
        System.out.println("### delfino.properties [" + delfinoConfigLocationRealPath + "]");
        System.out.println("### vpcg.use [" + delfinoConfig.getUseVPCG() + "]");
        System.out.println("### vpcg.mode [" + delfinoConfig.getVpcgMode() + "]");
        System.out.println("### vpcg.request.url [" + vpcgRequestUrl + "]");
        System.out.println("### vpcg.result.url [" + delfinoConfig.getVpcgResultUrl() + "]");
        System.out.println("### vpcg.connection.timeout [" + connectionTimeout + "]");
        System.out.println("### vpcg.read.timeout [" + readTimeout + "]");
        // The token is shown only as "****" or null, so its value does not reach the console.
        System.out.println("### vpcg.access.token [" + (vpcgAccessToken == null ? null : "****") + "]");
        System.out.println("##############################################################################");
        // With neither gateway URL nor proxy IP set, the plain constructor is used. A proxy IP
        // gives an HTTP proxy at that IP and port, and a gateway URL with no proxy passes a null
        // proxy.
        if (vpcgGatewayUrl == null && vpcgProxyIp == null) {
            rewriteAgent = new RewriteAgent(context, vpcgRequestUrl, vpcgAccessToken);
        } else {
            System.out.println("### vpcg.gateway.url [" + vpcgGatewayUrl + "]");
            System.out.println("### vpcg.proxy.ip [" + vpcgProxyIp + "]");
            if (vpcgProxyIp != null) {
                System.out.println("### vpcg.proxy.port [" + vpcgProxyPort + "]");
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(vpcgProxyIp, vpcgProxyPort));
                rewriteAgent = new RewriteAgent(context, vpcgRequestUrl, vpcgAccessToken, proxy, vpcgGatewayUrl);
            } else {
                rewriteAgent = new RewriteAgent(context, vpcgRequestUrl, vpcgAccessToken, null, vpcgGatewayUrl);
            }
            System.out.println("##############################################################################");
        }
        // These settings are applied after construction, whichever constructor ran. For example,
        // level 2 turns on LOGGING and ACCESS_LOGGING but not DATA_LOGGING.
        rewriteAgent.CONNECT_TIMEOUT = connectionTimeout;
        rewriteAgent.READ_TIMEOUT = readTimeout;
        rewriteAgent.LOGGING = loggingLevel >= 1;
        rewriteAgent.ACCESS_LOGGING = loggingLevel >= 2;
        rewriteAgent.DATA_LOGGING = loggingLevel >= 3;
        // Agent output goes to the servlet log, not to standard output.
        rewriteAgent.STDOUT_LOG = false;
        rewriteAgent.SERVLET_LOG = true;
    }

    private void close(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            log("close IOException", e);
        }
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The encoding has to be set before any parameter is read, which includes the logging
        // below, or it will not apply when the body is decoded.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("utf-8");
        }
        // Responses are allowed for any origin.
        response.setHeader("Access-Control-Allow-Origin", "*");

        if (loggingLevel >= 2) {
            printVpcgRequestInfo(request);
        }

        // getSession() creates a session when the request has none, so the agent always receives a
        // non-null one.
        rewriteAgent.rewrite(request, response, request.getSession());
    }

    /**
     * Builds a text dump of the request URI, method, remote address and every parameter value,
     * with tag placed after each line. The dump starts with tag, and the closing line of hashes
     * has no tag after it.
     */
    public String getRequestParameter(HttpServletRequest request, String tag) {
        StringBuffer sb = new StringBuffer();
        Enumeration parameterNames = request.getParameterNames();
        sb.append(tag);
        sb.append("###########################################################################" + tag);
        sb.append("#" + request.getRequestURI() + " " + request.getMethod() + "][" + request.getRemoteAddr() + "]" + tag);
        while (parameterNames.hasMoreElements()) {
            String name = (String) parameterNames.nextElement();
            String[] value = request.getParameterValues(name);
            // A parameter that has no values is written as [null], while a parameter with several
            // values gets one line for each value.
            if (value == null) {
                sb.append("#   [" + name + "] = [null]" + tag);
            } else {
                for (int i = 0; i < value.length; i++) {
                    sb.append("#   [" + name + "] = [" + value[i] + "]" + tag);
                }
            }
        }
        sb.append("###########################################################################");
        return sb.toString();
    }

    public void printVpcgRequestInfo(HttpServletRequest request) {
        // A new formatter is made on each call, so concurrent requests never share one
        // SimpleDateFormat.
        DateFormat logDate = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss] ");
        String requestInfo = logDate.format(new Date()) + "[VPCG-AGENT]";
        // Parameters that are absent appear as "null" inside the brackets.
        requestInfo += "[" + request.getParameter("provider") + "] ";
        requestInfo += "signType[" + request.getParameter("signType") + "] ";
        requestInfo += "action[" + request.getParameter("action") + "] ";
        // At level 3 the full dump, one parameter per line, is logged before the one-line summary.
        if (loggingLevel >= 3) {
            log(getRequestParameter(request, "\n"));
        }
        log(requestInfo);
    }
}
