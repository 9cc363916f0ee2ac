/*
 * Fetches a CRL through a proxy server. The distribution URL is URL-encoded into the "url" query
 * parameter of the proxy URL, and the response body is parsed as an X.509 CRL by the Bradezo
 * provider. The proxy URL sits in a mutable field set by the constructor or the setter and is
 * checked on each fetch.
 */
package com.bradezo.crypto.crl.fetcher;

import com.bradezo.crypto.crl.CrlFetchException;
import com.bradezo.provider.jce.provider.BradezoProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

/**
 * proxy 서버를 이용해서 사용자의 crl distribution point에서 crl을 가져온다. 
 * proxy 서버는 사용자가 제공해야 한다.
 *
 */
public class ProxyCrlFetcher implements CrlFetcher {
	static {
		Security.addProvider(new BradezoProvider());
	}

	private String proxyUrl;
	
	public ProxyCrlFetcher(String proxyUrl) {
		this.proxyUrl = proxyUrl;
	}
	
	public String getProxyUrl() {
		return proxyUrl;
	}

	public void setProxyUrl(String proxyUrl) {
		this.proxyUrl = proxyUrl;
	}

	@Override
	public X509CRL fetchCRL(String distributionUrl) throws CrlFetchException {
		// Checked on every call because setProxyUrl can clear the field after construction.
		if(proxyUrl == null || proxyUrl.getBytes().length == 0)
			throw new CrlFetchException(CrlFetchException.CRL_PROXY_URL_EMPTY, "there is no proxy url for fetching the crl");
		
		URL url = null;
		InputStream crlStream = null;
		X509CRL crl = null;
		
		try {
			url = new URL(proxyUrl+"?url="+URLEncoder.encode(distributionUrl));
		} catch (MalformedURLException e) {
			throw new CrlFetchException(CrlFetchException.CRL_DP_URL_PARSING_FAIL, "error has occured while parsing url(http, https, ftp, ldap) of crl dp", e);
		}
		
		try {
			crlStream = url.openStream();
		} catch (IOException e) {
			throw new CrlFetchException(CrlFetchException.CRL_DOWNLOAD_FAIL, "error has occured while downloadig crl from proxy server(url:"+proxyUrl+"). check the proxy url.");
		}
		
		if(crlStream == null)
			throw new CrlFetchException(CrlFetchException.CRL_PROXY_URL_UNKNOWN, "proxy server url("+proxyUrl+") is unknown. check the proxy url.");
		
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "Bradezo");
			crl = (X509CRL)cf.generateCRL(crlStream);
		} catch (Exception e) {
			throw new CrlFetchException(CrlFetchException.CRL_GENERATION_FAIL, "error has occured while generating crl from crl data", e);
		}finally{
			// The stream is closed whether parsing succeeds or throws; a failure on close is
			// ignored.
			try {
				if(crlStream != null) crlStream.close();
			} catch (IOException e) {	}
		}
		
		if(crl == null)
			throw new CrlFetchException(CrlFetchException.CRL_GENERATION_FAIL, "error has occured while generating crl from crl data. check the crl data.");
		 
		return crl;
	}

}
