/*
 * Common contract for GET, form POST and JSON POST calls made by the open API transport; each
 * implementation returns its response body as a `String`.
 */
package com.bradezo.crypto.ocsp.transport.openapi;

import com.bradezo.crypto.ocsp.OcspException;
import com.bradezo.crypto.ocsp.transport.OcspTransportException;

public interface HttpClient {
    public HttpResponse<String> get(HttpRequest<?> req) throws OcspTransportException, OcspException;

    public HttpResponse<String> postForm(HttpRequest<?> req) throws OcspTransportException, OcspException;

    public HttpResponse<String> postJson(HttpRequest<?> req) throws OcspTransportException, OcspException;
}
