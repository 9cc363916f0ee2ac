/*
 * Defines the contract for sending an OCSP request to a responder, plus the protocol name, header
 * names and values, and the POST method that the HTTP implementation uses to build its request.
 * Requests and responses are typed as Object; HttpOcspTransport expects a Bouncy Castle OCSPReq
 * and returns an OCSPResp.
 */
package com.bradezo.crypto.ocsp.transport;

import com.bradezo.crypto.ocsp.OcspConfig;

import java.net.UnknownServiceException;

public interface OcspTransport {
  public static final String OCSP_PROTOCOL_DEFAULT = "http";
  public static final String HEADER_NAME_CONTENT_TYPE = "Content-Type";
  public static final String HEADER_NAME_ACCEPT = "Accept";
  public static final String HEADER_NAME_CONTENT_LENGTH = "Content-Length";
  public static final String REQUEST_HEADER_VALUE_CONTENT_TYPE = "application/ocsp-request";
  public static final String REQUEST_HEADER_VALUE_ACCEPT = "application/ocsp-response";
  public static final String HTTP_REQUEST_METHOD_POST = "POST";

  public abstract Object transportOcspRequest(Object ocspReq, OcspConfig ocspConfig)
      throws OcspTransportException, UnknownServiceException;

  /**
   * In HttpOcspTransport both timeouts are in seconds, and 0 skips setting them.
   */
  public abstract Object transportOcspRequest(Object ocspReq, String ocspServerUrl, int connectionTimeout, int readTimeout)
      throws OcspTransportException, UnknownServiceException;
  
  public abstract Object transportOcspRequest(Object ocspReq, String ocspServerUrl, int connectionTimeout, int readTimeout,
      String proxyHost, int proxyPort)
          throws OcspTransportException, UnknownServiceException;

  /**
   * Failover call that targets the backup responder settings of the config.
   */
  public abstract Object transportOcspReqquestRetry(Object ocspReq, OcspConfig ocspConfig)
      throws OcspTransportException, UnknownServiceException;

}
