/*
 * Sends an encoded BouncyCastle OCSPReq to an OCSP responder as an HTTP POST and parses the reply
 * body into an OCSPResp. It uses the older Apache HttpClient 4 API. There are three entry points:
 * an explicit URL with an optional proxy, where the four-argument form delegates with no proxy;
 * the primary responder named in an OcspConfig; and the backup responder named in the same config.
 * Each call builds its own connection manager and client, applies proxy and timeout settings, and
 * accepts only status 200 with the content type application/ocsp-response before reading one ASN.1
 * object. A wrong content type raises UnknownServiceException; other failures are wrapped in
 * OcspTransportException.
 */
package com.bradezo.crypto.ocsp.transport;

import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import com.bradezo.crypto.ocsp.OcspConfig;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ocsp.OCSPResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownServiceException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class ApacheHttpOcspTransport implements OcspTransport {
    /**
     * Only this exact status is accepted; any other code, such as 204 or 404, ends in
     * OcspTransportException before the body is looked at.
     */
    protected static final int HTTP_STATUS_CODE_OK = 200;
	/**
	 * ocsp request 메시지를 전송하고 응답메시지를 가져온다.
	 * @param ocspReq ocsp 요청메시지 
	 * @param ocspServerUrl ocsp 요청메시지를 전송할 서버주소
	 * @param connectionTimeout 특정 서버와 접속을 만들기 위한 접속요청에 대한 제한시간(Sec)
	 * @param readTimeout 접속 후 응답메시지를 받기까지의 제한시간(SEC)
	 * @return 서버로 부터 받은 ocsp response메시지
	 */
	@Override
	public Object transportOcspRequest(Object ocspReq, String ocspServerUrl, int connectionTimeout, int readTimeout) throws OcspTransportException, UnknownServiceException{
		// A null host and port 0 make the proxy check in the six-argument method false, so the
		// request goes out directly.
		return this.transportOcspRequest(ocspReq, ocspServerUrl, connectionTimeout, readTimeout, null, 0);
	}
	/**
	 * ocsp request 메시지를 전송하고 응답메시지를 가져온다.
	 * @param ocspReq ocsp 요청메시지 
	 * @param ocspServerUrl ocsp 요청메시지를 전송할 서버주소
	 * @param connectionTimeout 특정 서버와 접속을 만들기 위한 접속요청에 대한 제한시간(Sec)
	 * @param readTimeout 접속 후 응답메시지를 받기까지의 제한시간(SEC)
	 * @param proxyHost HTTP프록시 호스트 주소
	 * @param proxyPort HTTP프록시 포트
	 * @return 서버로 부터 받은 ocsp response메시지
	 */
    @Override
    public Object transportOcspRequest(Object ocspReq, String ocspServerUrl, int connectionTimeout, int readTimeout, String proxyHost, int proxyPort) throws OcspTransportException, UnknownServiceException{
    	URL url = null;
    	OCSPResp ocspResp = null;
    	// The argument must be a BouncyCastle OCSPReq; any other type throws ClassCastException
    	// here, before any network work.
    	OCSPReq tmpOcspReq = (OCSPReq)ocspReq;
    	boolean useProxy = false;
    	
    	// A new manager is made on every call and nothing is shared between calls; on the success
    	// path it is shut down just before the result is returned.
    	ClientConnectionManager manager = new ThreadSafeClientConnManager();
    	
    	// A proxy is used only when both parts are set: a host with port 0, or a non-zero port
    	// with a null or empty host, connects directly.
    	if(proxyHost != null && proxyHost.length() != 0
    			&& proxyPort != 0)
    	{
    		useProxy = true;
    	}
    	
    	try {
    		url = new URL(ocspServerUrl);
    	}catch(MalformedURLException e) {
    		throw new OcspTransportException("ocsp responder's url is wrong.", e);
    	}
    	
    	HttpClient httpClient = new DefaultHttpClient(manager);
    	HttpPost   httpPost = null;
    	HttpHost   proxy = null;
        	
    	try {
    		// toURI can reject a string that URL accepted, for example one with a space in its
    		// path, so this second check is needed before building the request.
    		httpPost = new HttpPost(url.toURI());
    	}catch(URISyntaxException e) {
    		throw new OcspTransportException("ocsp responder's url is invalid.", e);    		
    	}
    
    	HttpParams httpParams = httpClient.getParams();
    	
    	if(useProxy) {
	    	proxy = new HttpHost(proxyHost, proxyPort);
	    	httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);    		
    	}
		
    	
    	// Timeouts arrive in seconds and HttpClient expects milliseconds, so 5 becomes 5000; 0
    	// leaves the client default untouched.
    	if(connectionTimeout != 0) {
    		httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTimeout * 1000);
    	}
    	
    	if(readTimeout != 0) {
    		// SO_TIMEOUT limits how long a socket read waits for data once connected.
    		httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, readTimeout * 1000);
    	}
    	
    	
    	// These media types are the ones defined for OCSP over HTTP; the reply is checked against
    	// the Accept value further down.
    	httpPost.setHeader(new BasicHeader("Content-Type", "application/ocsp-request"));
    	httpPost.setHeader(new BasicHeader("Accept", "application/ocsp-response"));
    	
        byte[] ocspRequestData = null;
    	try {
    		// The body is the ASN.1 encoding of the request, sent as raw bytes.
    		ocspRequestData = tmpOcspReq.getEncoded();
    	}catch(IOException e) {
    		throw new OcspTransportException("error occured while encoding ASN.1 presentation of ocsp request", e);
    	}
    	
    	HttpEntity httpEntity = new ByteArrayEntity(ocspRequestData);
    	
    	
        httpPost.setEntity(httpEntity);
    	
        HttpResponse httpResponse = null;
    	try {
    		httpResponse = httpClient.execute(httpPost);
    	}catch(ClientProtocolException e) {
    		e.printStackTrace();
    		throw new OcspTransportException(" http protocol error was occured.", e);
    	}catch(IOException e) {
    		throw new OcspTransportException("connection was aborted.", e);
    	}
    	
    	// This check runs before the entity is looked at, so an error page with a body is never
    	// parsed as OCSP.
    	if(httpResponse.getStatusLine().getStatusCode() != HTTP_STATUS_CODE_OK) {
    		throw new OcspTransportException("response's status code[" + httpResponse.getStatusLine().getStatusCode() + "] is not ok.");
    	}
    	
    	HttpEntity responseHttpEntity = httpResponse.getEntity();
    	
    	if(responseHttpEntity != null) {
        	// A missing Content-Type header gives null, and equalsIgnoreCase(null) is false, so
        	// that case ends in UnknownServiceException. The match is exact apart from case, so a
        	// value with parameters appended does not match.
        	String responseContentType = responseHttpEntity.getContentType() != null ? responseHttpEntity.getContentType().getValue() : null;
        	if("application/ocsp-response".equalsIgnoreCase(responseContentType)) {
        		InputStream in = null;
        		ASN1InputStream ais = null;
        		
        		try {
        			in = responseHttpEntity.getContent();

					try {
						ais = new ASN1InputStream(in);
						// Only the first ASN.1 object in the stream is read, and any bytes after
						// it are ignored.
						ocspResp = new OCSPResp(OCSPResponse.getInstance(ais.readObject()));
					} catch(IOException e) {
						throw new OcspTransportException("error occured while converting ocsp response from input stream.", e);
					} finally {
						// IOExceptions thrown by these closes reach the outer IOException handler;
						// in is closed a second time in the outer finally, where errors are
						// ignored.
						ais.close();
						in.close();
					}					
        			
        		}catch(IOException e) {
        			throw new OcspTransportException("error occured while getting input stream.", e);
        		}catch(RuntimeException e) {
        			// Aborting the request stops its connection from being reused after an
        			// unexpected runtime failure during parsing.
        			httpPost.abort();
        			throw new OcspTransportException(e);
        		}finally {
                   try {
                	   in.close();
                   } catch(IOException e) {}        			
        		}
        		
        		// Shutting down the per-call manager closes its connections; this happens only
        		// once a response has been parsed.
        		httpClient.getConnectionManager().shutdown();
        		
        		return ocspResp;
        		
        		
        	}else {
        		// A java.net exception is used for a reply of the wrong kind, which lets callers
        		// tell it apart from the transport failures wrapped in OcspTransportException.
        		throw new UnknownServiceException("received data is not expected message(OCSPResponse)");
        	}
    	}else {
    		throw new OcspTransportException("http response message is null.");
    	}

    }
	
	
  /**
   * Follows the same steps as the six-argument method, but the URL, proxy and timeouts all come
   * from the config's primary responder settings.
   */
  @Override
  public Object transportOcspRequest(Object ocspReq, OcspConfig ocspConfig) throws OcspTransportException, UnknownServiceException {
	String protocol = ocspConfig.getOcspTransportProtocol();
	String host     = ocspConfig.getResponderHost();
	int    port     = ocspConfig.getResponderPort();
	String contextDirectory = ocspConfig.getResponderContextDirectory();
	
    URL url = null;
    OCSPResp ocspResp = null;
    OCSPReq tmpOcspReq = (OCSPReq)ocspReq;

    ClientConnectionManager manager = new ThreadSafeClientConnManager();
    
    try {
      // contextDirectory is used as given for the path part of the URL, so it needs its leading
      // slash; a port of -1 selects the protocol's default port.
      url = new URL(protocol, host, port, contextDirectory);
    }catch(MalformedURLException e) {
      throw new OcspTransportException("ocsp responder's url is wrong.", e);
    }
    
    HttpClient httpClient = new DefaultHttpClient(manager);
    HttpPost   httpPost = null;
    HttpHost   proxy = null;
        
    try {
      httpPost = new HttpPost(url.toURI());
    }catch(URISyntaxException e) {
      throw new OcspTransportException("ocsp responder's url is invalid.", e);
    }
    
    HttpParams httpParams = httpClient.getParams();
    
    // Here the proxy depends only on the config flag, with no check on the host or port as in the
    // six-argument method.
    if (ocspConfig.isUseProxy()) {
      proxy = new HttpHost(ocspConfig.getProxyHost(), ocspConfig.getProxyPort());
      httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);      
    }
    
    
    // Unlike the read timeout, a configured 0 is applied here too, and for HttpClient a connection
    // timeout of 0 means waiting without limit.
    if(ocspConfig.getTimeout() != null) {
      httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, ocspConfig.getTimeout() * 1000);
    }
    
    // A null or 0 read timeout leaves the client default in place; other values are converted from
    // seconds to milliseconds.
    if((ocspConfig.getReadTimeout() != null) && (ocspConfig.getReadTimeout() !=0) ) {
      httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, ocspConfig.getReadTimeout() * 1000);
    }
    
    
    httpPost.setHeader(new BasicHeader("Content-Type", "application/ocsp-request"));
    httpPost.setHeader(new BasicHeader("Accept", "application/ocsp-response"));
    
    byte[] ocspRequestData = null;
    try {
      ocspRequestData = tmpOcspReq.getEncoded();
    }catch(IOException e) {
      throw new OcspTransportException("error occured while encoding ASN.1 presentation of ocsp request", e);
    }
    
    HttpEntity httpEntity = new ByteArrayEntity(ocspRequestData);
    
    
    httpPost.setEntity(httpEntity);
    
    HttpResponse httpResponse = null;
    try {
      httpResponse = httpClient.execute(httpPost);
    }catch(ClientProtocolException e) {
      e.printStackTrace();
      throw new OcspTransportException(" http protocol error was occured.", e);
    }catch(IOException e) {
      throw new OcspTransportException("connection was aborted.", e);
    }
    if(httpResponse.getStatusLine().getStatusCode() != HTTP_STATUS_CODE_OK) {
      throw new OcspTransportException("response's status code[" + httpResponse.getStatusLine().getStatusCode() + "] is not ok.");
    }
    
    HttpEntity responseHttpEntity = httpResponse.getEntity();
    
    if(responseHttpEntity != null) {
      String responseContentType = responseHttpEntity.getContentType() != null ? responseHttpEntity.getContentType().getValue() : null;
      // Same checks as the URL-based method: only application/ocsp-response, compared without
      // regard to case, leads to parsing.
      if("application/ocsp-response".equalsIgnoreCase(responseContentType)) {
        InputStream in = null;
        ASN1InputStream ais = null;
        
        try {
          in = responseHttpEntity.getContent();

          try {
            ais = new ASN1InputStream(in);
            ocspResp = new OCSPResp(OCSPResponse.getInstance(ais.readObject()));
          } catch(IOException e) {
            throw new OcspTransportException("error occured while converting ocsp response from input stream.", e);
          } finally {
            ais.close();
            in.close();
          }   
          
        }catch(IOException e) {
          throw new OcspTransportException("error occured while getting input stream.", e);
        }catch(RuntimeException e) {
          // Aborting keeps the connection from being reused after a runtime failure in parsing.
          httpPost.abort();
          throw new OcspTransportException(e);
        }finally {
           try {
             in.close();
           } catch(IOException e) {}         
        }
        
        httpClient.getConnectionManager().shutdown();
        
        return ocspResp;
        
        
      }else {
        throw new UnknownServiceException("received data is not expected message(OCSPResponse)");
      }
    }else {
      throw new OcspTransportException("http response message is null.");
    }
  }
  
  
	/**
	 * Repeats the primary-responder request against the config's backup host, port and context
	 * directory. Protocol, proxy and timeout settings are shared with the primary, so only the
	 * target changes.
	 */
	@Override
	public Object transportOcspReqquestRetry(Object ocspReq, OcspConfig ocspConfig)
			throws OcspTransportException, UnknownServiceException {
		String protocol = ocspConfig.getOcspTransportProtocol();
		String host = ocspConfig.getBackupResponderHost();
		int port = ocspConfig.getBackupResponderPort();
		String contextDirectory = ocspConfig.getBackupResponderContextDirectory();

		URL url = null;
		OCSPResp ocspResp = null;
		OCSPReq tmpOcspReq = (OCSPReq) ocspReq;

		ClientConnectionManager manager = new ThreadSafeClientConnManager();

		try {
			url = new URL(protocol, host, port, contextDirectory);
		} catch (MalformedURLException e) {
			throw new OcspTransportException("ocsp responder's url is wrong.", e);
		}

		HttpClient httpClient = new DefaultHttpClient(manager);
		HttpPost httpPost = null;

		try {
			httpPost = new HttpPost(url.toURI());
		} catch (URISyntaxException e) {
			throw new OcspTransportException("ocsp responder's url is invalid.", e);
		}

		HttpParams httpParams = httpClient.getParams();

		if (ocspConfig.isUseProxy()) {
			// The proxy is chosen by the config flag alone, just as for the primary responder.
			httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(ocspConfig.getProxyHost(), ocspConfig.getProxyPort()));
		}

		// A configured 0 is set as well, which HttpClient treats as no connection time limit.
		if (ocspConfig.getTimeout() != null) {
			httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, ocspConfig.getTimeout() * 1000);
		}

		if ((ocspConfig.getReadTimeout() != null) && (ocspConfig.getReadTimeout() != 0)) {
			httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, ocspConfig.getReadTimeout() * 1000);
		}

		httpPost.setHeader(new BasicHeader("Content-Type", "application/ocsp-request"));
		httpPost.setHeader(new BasicHeader("Accept", "application/ocsp-response"));

		byte[] ocspRequestData = null;
		try {
			ocspRequestData = tmpOcspReq.getEncoded();
		} catch (IOException e) {
			throw new OcspTransportException("error occured while encoding ASN.1 presentation of ocsp request", e);
		}

		HttpEntity httpEntity = new ByteArrayEntity(ocspRequestData);

		httpPost.setEntity(httpEntity);

		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new OcspTransportException(" http protocol error was occured.", e);
		} catch (IOException e) {
			throw new OcspTransportException("connection was aborted.", e);
		}

		if (httpResponse.getStatusLine().getStatusCode() != HTTP_STATUS_CODE_OK) {
			throw new OcspTransportException(
					"response's status code[" + httpResponse.getStatusLine().getStatusCode() + "] is not ok.");
		}

		HttpEntity responseHttpEntity = httpResponse.getEntity();

		if (responseHttpEntity != null) {
			String responseContentType = responseHttpEntity.getContentType() != null ? responseHttpEntity.getContentType().getValue() : null;
			if ("application/ocsp-response".equalsIgnoreCase(responseContentType)) {
				InputStream in = null;
				ASN1InputStream ais = null;

				try {
					in = responseHttpEntity.getContent();
					// In this method the ASN1InputStream is built before the inner try, so a
					// failure while building it reaches only the outer handlers.
					ais = new ASN1InputStream(in);

					try {
						ocspResp = new OCSPResp(OCSPResponse.getInstance(ais.readObject()));
					} catch (IOException e) {
						throw new OcspTransportException(
								"error occured while converting ocsp response from input stream.", e);
					} finally {
						ais.close();
						in.close();
					}

				} catch (IOException e) {
					throw new OcspTransportException("error occured while getting input stream.", e);
				} catch (RuntimeException e) {
					httpPost.abort();
					throw new OcspTransportException(e);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}

				// The per-call manager is shut down only on this success path, after parsing has
				// finished.
				httpClient.getConnectionManager().shutdown();

				return ocspResp;

			} else {
				// A reply that is not OCSP is reported the same way as from the primary responder,
				// so a caller can handle both alike.
				throw new UnknownServiceException("received data is not expected message(OCSPResponse)");
			}
		} else {
			throw new OcspTransportException("http response message is null.");
		}
	}
}
