/*
 * Handles a provider's browser callback: doService reads the action request parameter, dispatches
 * to authCallback, signCallback or signFailure, and writes the resulting map as JSON inside a
 * script that calls opener.VPCGPostMessage in the window that opened this one. Every branch,
 * including unknown actions and thrown exceptions, yields a map holding either result fields or an
 * error map of code, message and provider. signCallback depends on earlier code having stored
 * vpcg.txId, vpcg.signType and vpcg.provider in the HTTP session, while the other handlers read
 * only request parameters.
 */
package com.bradezo.vpcg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONWriter;

public class NaverController {
    /**
     * Template with one %s slot, filled by toErrorMessage so every error message shares the same
     * prefix.
     */
    private static String ERROR_MESSAGE_FORMAT = "네이버인증 요청이 정상적으로 처리되지 않았습니다.(%s)";

    /**
     * Joins key=value pairs with & in the map's iteration order, URL-encoding both sides as UTF-8;
     * for example {a: "1 2", b: "x"} gives a=1+2&b=x.
     */
    public String encodeQuery(Map<String, String> params) throws UnsupportedEncodingException {
        if (params.isEmpty())
            return "";

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8")).append("&");
        }

        // Drops the trailing & left by the loop; the empty map already returned, so at least one
        // pair is present here.
        return builder.substring(0, builder.length() - 1);
    }

    /**
     * A null detail becomes an empty string so the placeholder never shows the text null.
     */
    private String toErrorMessage(String message) {
        if (message == null)
            message = "";

        return String.format(ERROR_MESSAGE_FORMAT, message);
    }

    /**
     * Success is decided only by the absence of the error parameter, in which case just result and
     * action are returned.
     */
    Map<String, Object> authCallback(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        Map<String, Object> res = new LinkedHashMap<>();
        Map<String, Object> errorRes = new LinkedHashMap<>();

        String error = request.getParameter("error");
        String errorDescription = request.getParameter("error_description");
        String authCode = request.getParameter("code");
        String state = request.getParameter("state");

        if (error != null) {
            errorRes.put("code", error);
            errorRes.put("message", toErrorMessage(errorDescription));
            errorRes.put("provider", "naver");
            // The full parameter map is passed along so the opener can inspect every value the
            // provider sent.
            errorRes.put("rawResponse", request.getParameterMap());

            res.put("error", errorRes);

            return res;
        } else {
            res.put("result", "success");
            res.put("action", "authCallback");
        }

        return res;
    }

    /**
     * Three checks run in order, each returning an illegal_access error: request txId present, all
     * three session values present, then request txId equal to the session txId.
     */
    Map<String, Object> signCallback(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        System.out.println("signCallback");
        Map<String, Object> res = new LinkedHashMap<>();
        Map<String, Object> errorRes = new LinkedHashMap<>();

        String txId = request.getParameter("txId");
        String sessionTxId = (String) session.getAttribute("vpcg.txId");
        String sessionSignType = (String) session.getAttribute("vpcg.signType");
        String sessionProvider = (String) session.getAttribute("vpcg.provider");

        System.out.printf("txId:%s sessionTxId:%s, sessionProvider:%s sessionSignType:%s\n", txId, sessionTxId,
                sessionProvider, sessionSignType);
        if (txId == null) {
            System.out.println("illegal_access txId is null");
            errorRes.put("code", "illegal_access");
            errorRes.put("message", toErrorMessage("txId is null"));
            errorRes.put("provider", "naver");
            res.put("error", errorRes);

            return res;
        }

        if (sessionTxId == null || sessionProvider == null || sessionSignType == null) {
            System.out.printf("illegal_access: sessionTxId:%s, sessionProvider:%s sessionSignType:%s\n", sessionTxId,
                    sessionProvider, sessionSignType);
            errorRes.put("code", "illegal_access");
            errorRes.put("message", toErrorMessage("session data is null"));
            errorRes.put("provider", "naver");
            res.put("error", errorRes);

            return res;
        }

        // Only the text before the first semicolon is compared, e.g. a session value of "abc;123"
        // matches a request txId of abc; split always yields at least one element, so index 0
        // exists.
        String[] txIdAndEncAt = sessionTxId.split(";");
        if (!txId.equals(txIdAndEncAt[0])) {
            System.out.printf("illegal_access: txId:%s, sessionTxId:%s\n", txId, txIdAndEncAt[0]);
            errorRes.put("code", "illegal_access");
            errorRes.put("message", toErrorMessage("mismatch txId"));
            errorRes.put("provider", "naver");
            res.put("error", errorRes);

            return res;
        }

        res.put("provider", sessionProvider);
        res.put("signType", sessionSignType);
        // The whole session string, suffix included, is returned as txId.
        res.put("txId", sessionTxId);
        res.put("action", "signCallback");
        res.put("status", "COMPLETED");

        return res;
    }

    /**
     * Always returns an error map; a missing error parameter falls back to the code signFail.
     */
    Map<String, Object> signFailure(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        Map<String, Object> res = new LinkedHashMap<>();
        Map<String, Object> errorRes = new LinkedHashMap<>();

        String error = request.getParameter("error");
        String errorDescription = request.getParameter("error_description");

        if (error == null)
            error = "signFail";

        errorRes.put("code", error);
        errorRes.put("message", toErrorMessage(errorDescription));
        errorRes.put("provider", "naver");
        errorRes.put("rawResponse", request.getParameterMap());

        res.put("error", errorRes);

        return res;
    }

    /**
     * Any exception from the handlers becomes a server_error whose message names only the
     * exception class, so the opener still receives a JSON payload.
     */
    public void doService(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException {
        Map<String, Object> res = null;

        try {
            String action = request.getParameter("action");

            if ("authCallback".equals(action)) {
                res = authCallback(request, response, session);
            } else if ("signCallback".equals(action)) {
                res = signCallback(request, response, session);
            } else if ("signFailure".equals(action)) {
                res = signFailure(request, response, session);
            } else {
                res = new LinkedHashMap<>();
                Map<String, Object> errorRes = new LinkedHashMap<>();

                errorRes.put("code", "bad_request");
                errorRes.put("message", toErrorMessage("invalid action"));
                errorRes.put("provider", "naver");
                res.put("error", errorRes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = new LinkedHashMap<>();
            Map<String, Object> errorRes = new LinkedHashMap<>();
            errorRes.put("code", "server_error");
            errorRes.put("message", toErrorMessage(e.getClass().getSimpleName()));
            errorRes.put("provider", "naver");
            res.put("error", errorRes);
        }

        // The map is serialized with JSONWriter.valueToString and embedded as a script argument,
        // followed by this page's location.href.
        String data = String.format("<script>opener.VPCGPostMessage(%s, location.href)</script>", JSONWriter.valueToString(res));

        response.getWriter().print(data);
    }
}
