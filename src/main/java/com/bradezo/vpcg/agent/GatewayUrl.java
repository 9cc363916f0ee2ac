/*
 * Wraps a target URL in an optional gateway URL. With no gateway configured it returns the target
 * unchanged; otherwise the target is URL-encoded as UTF-8 and passed as the gateway's url
 * parameter.
 */
package com.bradezo.vpcg.agent;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class GatewayUrl {
    private String gatewayUrl;

    public GatewayUrl(String gatewayUrl) {
        this.gatewayUrl = gatewayUrl;
    }

    public URL toGateway(URL url) throws MalformedURLException, UnsupportedEncodingException {
        if (gatewayUrl == null || gatewayUrl.isEmpty()) {
            return url;
        }

        if (gatewayUrl.indexOf('?') == -1) {
            return new URL(gatewayUrl + "?url=" + URLEncoder.encode(url.toString(), "UTF-8"));
        } else {
            return new URL(gatewayUrl + "&url=" + URLEncoder.encode(url.toString(), "UTF-8"));
        }
    }
}
