/*
 * Downloads a CRL straight from an http, https or ftp distribution URL through java.net.URL. It
 * parses the result with the default X.509 CertificateFactory, not the named provider the LDAP and
 * proxy fetchers ask for.
 */
package com.bradezo.crypto.crl.fetcher;

import com.bradezo.crypto.crl.CrlFetchException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

public class WebCrlFetcher implements CrlFetcher {

	public WebCrlFetcher() {
	}

	/* (non-Javadoc)
	 * @see com.bradezo.crypto.crl.fetcher.CrlFetcher#fetchCRL(java.lang.String)
	 */
	@Override
	public X509CRL fetchCRL(String distributionUrl) throws CrlFetchException {
		URL url = null;
		InputStream crlStream = null;
		X509CRL crl = null;
		
		try {
			url = new URL(distributionUrl);
		} catch (MalformedURLException e) {
			throw new CrlFetchException(CrlFetchException.CRL_DP_URL_PARSING_FAIL, "error has occured while parsing url(http, https, ftp protocol) of crl dp", e);
		}
		
		// Download and parse share one try. An IOException, such as one from openStream, maps to
		// the download code; any other exception, such as a CRLException from malformed data, maps
		// to the generation code.
		try {
			crlStream = url.openStream();
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			crl = (X509CRL)cf.generateCRL(crlStream);
		} catch (IOException e) {
			throw new CrlFetchException(CrlFetchException.CRL_DOWNLOAD_FAIL, "error has occured while downloadig crl from distribution url:"+distributionUrl);
		} catch (Exception e) {
			throw new CrlFetchException(CrlFetchException.CRL_GENERATION_FAIL, "error has occured while generating crl from crl data", e);
		}finally{
			try {
				if(crlStream != null) crlStream.close();
			} catch (IOException e) {	}
		}
		
		return crl;
	}
}
