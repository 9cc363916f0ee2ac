package com.bradezo.crypto.crl.fetcher;

import com.bradezo.crypto.crl.CrlFetchException;

public class CrlFetcherFactory {
	public CrlFetcherFactory() {
		
	}
	
	public static CrlFetcher getCRLFetcherInstance(String distributionUrl) throws CrlFetchException {
		CrlFetcher crlFetcher = null;
		
		if(distributionUrl.startsWith("ldap://")){
			crlFetcher = new LdapCrlFetcher();
		}else if(distributionUrl.startsWith("http://") ||
				distributionUrl.startsWith("https://") ||
				distributionUrl.startsWith("ftp://")){
				crlFetcher = new WebCrlFetcher();
		}else{
			throw new CrlFetchException(CrlFetchException.CRL_DP_URL_PROTOCOL_NOT_SUPPORTED, "requested distribution url's protocol is not supported.");
		}
			
		return crlFetcher;
	}
	
	public static CrlFetcher getCRLFetcherInstance(String distributionUrl, String proxyUrl) throws CrlFetchException {
		CrlFetcher crlFetcher = null;
		
		// With a proxy, the distribution URL's scheme is never checked here, so any scheme is
		// passed to the proxy. A null or empty proxy string falls back to the same scheme-based
		// choice as the one-argument method.
		if(proxyUrl != null && proxyUrl.getBytes().length != 0){
			crlFetcher = new ProxyCrlFetcher(proxyUrl);
		}else{
			if(distributionUrl.startsWith("ldap://")){
				crlFetcher = new LdapCrlFetcher();
			}else if(distributionUrl.startsWith("http://") ||
					distributionUrl.startsWith("https://") ||
					distributionUrl.startsWith("ftp://")){
					crlFetcher = new WebCrlFetcher();
			}else{
				throw new CrlFetchException(CrlFetchException.CRL_DP_URL_PROTOCOL_NOT_SUPPORTED, "requested distribution url's protocol is not supported.");
			}
		}
		return crlFetcher;
	}
}
