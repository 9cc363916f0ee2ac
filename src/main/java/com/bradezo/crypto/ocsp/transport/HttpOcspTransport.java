/*
 * Sends a DER-encoded OCSP request by HTTP POST to a responder and parses the reply into an
 * OCSPResp. The three entry points differ only in where the target comes from: an explicit URL
 * with an optional proxy, the primary responder in an OcspConfig, or the backup responder in the
 * same config. The short URL overload delegates to the proxy one. Each opens an HttpURLConnection,
 * sets timeouts given in seconds, writes the request with OCSP content headers, checks the reply's
 * content type and hands the body to fetchOCSPResp. Failures before that check are wrapped in
 * OcspTransportException, while a wrong content type raises UnknownServiceException.
 */
package com.bradezo.crypto.ocsp.transport;

import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import com.bradezo.crypto.ocsp.OcspConfig;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ocsp.OCSPResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownServiceException;

/*
 * HTTP transport module for sending ocspRequest to the ocsp responder
 * Let's call HTTP transport module as 'HTTP Transporter'
 */
public class HttpOcspTransport implements OcspTransport {

  /**
   * Form with no proxy; timeouts are in seconds, and 0 leaves the connection's default in place.
   */
  public Object transportOcspRequest(Object ocspReq, String ocspServerUrl, int connectionTimeout, int readTimeout)
      throws OcspTransportException, UnknownServiceException {

    // A null host and port 0 fail the proxy check, so this overload always connects directly.
    return this.transportOcspRequest(ocspReq, ocspServerUrl, connectionTimeout, readTimeout, null, 0);
  }

  public Object transportOcspRequest(Object ocspReq, String ocspServerUrl, int connectionTimeout, int readTimeout,
      String proxyHost, int proxyPort)
      throws OcspTransportException, UnknownServiceException {

    boolean useProxy = false;
    HttpURLConnection conn = null;
    URL url = null;
    OCSPResp ocspResp = null;
    // The argument must be a Bouncy Castle OCSPReq; anything else fails here with
    // ClassCastException before any network work.
    OCSPReq tmpOcspReq = (OCSPReq) ocspReq;

    // A proxy is used only when the host is non-empty and the port is non-zero; for example, a
    // host given with port 0 still connects directly.
    if (proxyHost != null && proxyHost.length() != 0 && proxyPort != 0) {
      useProxy = true;
    }

    try {
      url = new URL(ocspServerUrl);
    } catch (MalformedURLException e) {
      throw new OcspTransportException("ocsp responder's url is wrong.", e);
    }
    try {
      if (useProxy) {
        Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyHost,proxyPort));
        conn = (HttpURLConnection)url.openConnection(proxy);
      } else {
        conn = (HttpURLConnection)url.openConnection();
      }
      if (connectionTimeout != 0) {
        // Converts seconds to milliseconds: a connectionTimeout of 5 becomes 5000 ms.
        conn.setConnectTimeout(connectionTimeout * 1000);
      }
      if (readTimeout != 0) {
        conn.setReadTimeout(readTimeout * 1000);
      }
    } catch (IOException e) {
      throw new OcspTransportException("cannot open ocsp responder url.", e);
    }
    // Output must be enabled before getOutputStream is called, or writing the POST body throws;
    // caching is off so each status check reaches the responder.
    conn.setDoOutput(true);
    conn.setDoInput(true);
    conn.setUseCaches(false);

    try {
      conn.setRequestMethod(HTTP_REQUEST_METHOD_POST);
    } catch (ProtocolException e) {
      throw new OcspTransportException(e);
    }
    conn.setRequestProperty(HEADER_NAME_CONTENT_TYPE, REQUEST_HEADER_VALUE_CONTENT_TYPE);
    conn.setRequestProperty(HEADER_NAME_ACCEPT, REQUEST_HEADER_VALUE_ACCEPT);
    try {
      // Content-Length comes from one encoding, and the body written below is a second getEncoded
      // call on the same request, so the header and body lengths agree.
      conn.setRequestProperty(HEADER_NAME_CONTENT_LENGTH, String.valueOf(tmpOcspReq.getEncoded().length));
    } catch (IOException e1) {
      throw new OcspTransportException(e1);
    }

    OutputStream os = null;

    try {
      os = conn.getOutputStream();
      os.write(tmpOcspReq.getEncoded());
      os.flush();
    } catch (IOException e) {
      throw new OcspTransportException("error occured while sending ocsp request.", e);
    }

    try {
      // Calling getInputStream sends the request and reads the status, so an HTTP error status
      // surfaces here as an IOException and is wrapped. The returned stream is discarded;
      // getContent below fetches the body.
      conn.getInputStream();
    } catch (IOException e) {
      throw new OcspTransportException("error occured while getting input stream.", e);
    }

    // Only a case-insensitive exact match of the OCSP response media type passes; a missing header
    // (null) or a value with parameters appended goes to the else branch.
    if (REQUEST_HEADER_VALUE_ACCEPT.equalsIgnoreCase(conn.getContentType())) {
      Object obj = null;

      try {
        obj = conn.getContent();
      } catch (IOException e) {
        throw new OcspTransportException("error occured while getting ocsp response.", e);
      }

      // If getContent yields something other than an InputStream, ocspResp stays null and null is
      // returned to the caller.
      if (obj instanceof InputStream) {
        InputStream in = (InputStream) obj;

        try {
          ocspResp = (OCSPResp) fetchOCSPResp(in);
        } catch (IOException e1) {
          throw new OcspTransportException("error occured while converting ocsp response from input stream.",
              e1);
        }
      }

      // Errors from closing the output stream are ignored; closing and disconnect run only on the
      // accepted-content-type path.
      if (os != null) {
        try {
          os.close();
        } catch (Exception e) {
        }
        os = null;
      }
      conn.disconnect();
      conn = null;

      return ocspResp;
    } else {
      // This is the one failure not wrapped in OcspTransportException, so callers must catch both
      // types.
      throw new UnknownServiceException("received data is not expected message(OCSPResponse)");
    }
  }

  /**
   * send ocspRequest with config file and exception information from this exception handler will be raised to the caller.
   * @param ocspReq ocsp request
   * @param ocspConfig ocsp configuration information
   * @return ocspResp ocsp response
   * @throws OcspTransportException
   */
  public Object transportOcspRequest(Object ocspReq, OcspConfig ocspConfig) throws OcspTransportException,
      UnknownServiceException {

    // The target comes from the config's primary responder fields; when the proxy is enabled, the
    // config's proxy host and port are used without the non-empty and non-zero checks of the URL
    // overload.
    String protocol = ocspConfig.getOcspTransportProtocol();
    String host = ocspConfig.getResponderHost();
    boolean useProxy = ocspConfig.isUseProxy();
    int port = ocspConfig.getResponderPort();
    String contextDirectory = ocspConfig.getResponderContextDirectory();
    HttpURLConnection conn = null;
    URL url = null;
    OCSPResp ocspResp = null;
    OCSPReq tmpOcspReq = (OCSPReq) ocspReq;

    try {
      // The URL is assembled from parts, with the context directory serving as the file part after
      // host and port.
      url = new URL(protocol, host, port, contextDirectory);
    } catch (MalformedURLException e) {
      throw new OcspTransportException("ocsp responder's url is wrong.", e);
    }
    try {
      if (useProxy) {
        Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(ocspConfig.getProxyHost(),ocspConfig.getProxyPort()));
        conn = (HttpURLConnection)url.openConnection(proxy);
      } else {
        conn = (HttpURLConnection)url.openConnection();
      }
      // Unlike the read timeout, the connect timeout is applied whenever it is set, so a
      // configured 0 is passed on, which HttpURLConnection treats as no connect timeout.
      if (ocspConfig.getTimeout() != null) {
        conn.setConnectTimeout(ocspConfig.getTimeout().intValue() * 1000);
      }
      // The read timeout is applied only when it is non-null and non-zero, so 0 keeps the
      // connection default.
      if (ocspConfig.getReadTimeout() != null && ocspConfig.getReadTimeout().intValue() != 0) {
        conn.setReadTimeout(ocspConfig.getReadTimeout().intValue() * 1000);
      }
    } catch (IOException e) {
      throw new OcspTransportException("cannot open ocsp responder url.", e);
    }
    conn.setDoOutput(true);
    conn.setDoInput(true);
    conn.setUseCaches(false);

    try {
      conn.setRequestMethod(HTTP_REQUEST_METHOD_POST);
    } catch (ProtocolException e) {
      throw new OcspTransportException(e);
    }
    conn.setRequestProperty(HEADER_NAME_CONTENT_TYPE, REQUEST_HEADER_VALUE_CONTENT_TYPE);
    conn.setRequestProperty(HEADER_NAME_ACCEPT, REQUEST_HEADER_VALUE_ACCEPT);
    try {
      conn.setRequestProperty(HEADER_NAME_CONTENT_LENGTH, String.valueOf(tmpOcspReq.getEncoded().length));
    } catch (IOException e1) {
      throw new OcspTransportException(e1);
    }

    OutputStream os = null;

    try {
      os = conn.getOutputStream();
      os.write(tmpOcspReq.getEncoded());
      os.flush();
    } catch (IOException e) {
      throw new OcspTransportException("error occured while sending ocsp request.", e);
    }

    try {
      conn.getInputStream();
    } catch (IOException e) {
      throw new OcspTransportException("error occured while getting input stream.", e);
    }

    // Response handling matches the URL overload: the same content-type test, parsing and cleanup.
    if (REQUEST_HEADER_VALUE_ACCEPT.equalsIgnoreCase(conn.getContentType())) {
      Object obj = null;

      try {
        obj = conn.getContent();
      } catch (IOException e) {
        throw new OcspTransportException("error occured while getting ocsp response.", e);
      }

      if (obj instanceof InputStream) {
        InputStream in = (InputStream) obj;

        try {
          ocspResp = (OCSPResp) fetchOCSPResp(in);
        } catch (IOException e1) {
          throw new OcspTransportException("error occured while converting ocsp response from input stream.",
              e1);
        }
      }

      if (os != null) {
        try {
          os.close();
        } catch (Exception e) {
        }
        os = null;
      }
      conn.disconnect();
      conn = null;

      return ocspResp;
    } else {
      throw new UnknownServiceException("received data is not expected message(OCSPResponse)");
    }
  }

  /**
   * send ocspRequest which is for failover with config file and exception information described and raised in this module.<br>
   * @param ocspReq ocsp request
   * @param ocspConfig ocsp configuration information
   * @return ocspResp ocsp response
   * @throws OcspTransportException
   */
  public Object transportOcspReqquestRetry(Object ocspReq, OcspConfig ocspConfig)
      throws OcspTransportException, UnknownServiceException {

    // Same flow as the primary config method, but aimed at the backup responder's host, port and
    // directory; protocol, proxy and both timeouts are shared with the primary settings.
    String protocol = ocspConfig.getOcspTransportProtocol();
    String host = ocspConfig.getBackupResponderHost();
    int port = ocspConfig.getBackupResponderPort();
    String contextDirectory = ocspConfig.getBackupResponderContextDirectory();
    HttpURLConnection conn = null;
    URL url = null;
    OCSPResp ocspResp = null;
    OCSPReq tmpOcspReq = (OCSPReq) ocspReq;

    try {
      url = new URL(protocol, host, port, contextDirectory);
    } catch (MalformedURLException e) {
      throw new OcspTransportException("ocsp responder's url is wrong.", e);
    }
    try {
      if (ocspConfig.isUseProxy()) {
        Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(ocspConfig.getProxyHost(),ocspConfig.getProxyPort()));
        conn = (HttpURLConnection)url.openConnection(proxy);
      } else {
        conn = (HttpURLConnection)url.openConnection();
      }
      if (ocspConfig.getTimeout() != null) {
        conn.setConnectTimeout(ocspConfig.getTimeout().intValue() * 1000);
      }
      if (ocspConfig.getReadTimeout() != null && ocspConfig.getReadTimeout().intValue() != 0) {
        conn.setReadTimeout(ocspConfig.getReadTimeout().intValue() * 1000);
      }
    } catch (IOException e) {
      throw new OcspTransportException("cannot open ocsp responder url.", e);
    }
    conn.setDoOutput(true);
    conn.setDoInput(true);
    conn.setUseCaches(false);

    try {
      conn.setRequestMethod(HTTP_REQUEST_METHOD_POST);
    } catch (ProtocolException e) {
      throw new OcspTransportException(e);
    }
    conn.setRequestProperty(HEADER_NAME_CONTENT_TYPE, REQUEST_HEADER_VALUE_CONTENT_TYPE);
    conn.setRequestProperty(HEADER_NAME_ACCEPT, REQUEST_HEADER_VALUE_ACCEPT);
    try {
      conn.setRequestProperty(HEADER_NAME_CONTENT_LENGTH, String.valueOf(tmpOcspReq.getEncoded().length));
    } catch (IOException e1) {
      throw new OcspTransportException(e1);
    }

    OutputStream os = null;

    try {
      os = conn.getOutputStream();
      os.write(tmpOcspReq.getEncoded());
      os.flush();
    } catch (IOException e) {
      throw new OcspTransportException("error occured while sending ocsp request.", e);
    }

    try {
      conn.getInputStream();
    } catch (IOException e) {
      throw new OcspTransportException("error occured while getting input stream.", e);
    }

    if (REQUEST_HEADER_VALUE_ACCEPT.equalsIgnoreCase(conn.getContentType())) {
      Object obj = null;

      try {
        obj = conn.getContent();
      } catch (IOException e) {
        throw new OcspTransportException("error occured while getting ocsp response.", e);
      }

      if (obj instanceof InputStream) {
        InputStream in = (InputStream) obj;

        try {
          ocspResp = (OCSPResp) fetchOCSPResp(in);
        } catch (IOException e1) {
          throw new OcspTransportException("error occured while converting ocsp response from input stream.",
              e1);
        }
      }

      if (os != null) {
        try {
          os.close();
        } catch (Exception e) {
        }
        os = null;
      }
      conn.disconnect();
      conn = null;

      return ocspResp;
    } else {
      throw new UnknownServiceException("received data is not expected message(OCSPResponse)");
    }
  }

  /**
   * Reads exactly one ASN.1 object from the body and wraps it first as an OCSPResponse, then as an
   * OCSPResp.
   */
  private Object fetchOCSPResp(InputStream is) throws IOException {
    ASN1InputStream asn1Is = new ASN1InputStream(is);
    OCSPResp ocspResp = new OCSPResp(OCSPResponse.getInstance(asn1Is.readObject()));

    // Closing the ASN.1 stream also closes the connection's body stream that it wraps.
    asn1Is.close();
    return ocspResp;
  }

}
