/*
 * Downloads a CRL from an LDAP distribution point. LdapURL splits the URL into host, port, DN,
 * scope, filter and attribute. A JNDI context is opened on host and port, the DN is searched with
 * that scope and filter, and the bytes of the matching CRL attribute are parsed as an X.509 CRL by
 * the Bradezo provider. Each stage reports failure as a CrlFetchException with its own code.
 */
package com.bradezo.crypto.crl.fetcher;

import com.bradezo.crypto.crl.CrlFetchException;
import com.bradezo.crypto.crl.util.LdapURL;
import com.bradezo.provider.jce.provider.BradezoProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapCrlFetcher implements CrlFetcher {
	static {
		// Runs once per class load; the parse step asks for the provider "Bradezo" by name, and
		// that lookup needs it registered.
		Security.addProvider(new BradezoProvider());
	}

	/**
	 * Used when the URL gives no filter or an empty one; an entry matches if it has either object
	 * class.
	 */
	private static final String SEARCH_CONTORL_DEFAULT_FILTER = "(|(objectclass=top)(objectclass=certificateRevocationList))";
	private static final String DEFAULT_ATTRIBUTE_NAME = "certificateRevocationList";
	
	public LdapCrlFetcher() {
	}

	/* (non-Javadoc)
	 * @see com.bradezo.crypto.crl.fetcher.CrlFetcher#fetchCRL(java.lang.String)
	 */
	@Override
	public X509CRL fetchCRL(String distributionUrl) throws CrlFetchException {
		LdapURL ldapURL = null;
		
		try {
			ldapURL = new LdapURL(distributionUrl);
		} catch (NamingException e) {
			throw new CrlFetchException(CrlFetchException.CRL_DP_LDAP_URL_PARSING_FAIL, "error has occured while parsing ldap url of crl dp", e);
		}
		
		String host = ldapURL.getHost();
		int port = ldapURL.getPort();
		String dn = ldapURL.getDN();
		String attributes = ldapURL.getAttributes();
		String scope = ldapURL.getScope();				//sub, base, one
		String filter = ldapURL.getFilter(); 
		
		//1. DirContext 를 생성한다.(LDAP 연결)
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// The provider URL is built from host and port only, because the DN is passed to search
		// separately.
		env.put(Context.PROVIDER_URL, LdapURL.toUrlString(host, port, null, false)); //DN 이 빠진 형태로 만들어 준다.
		
		DirContext ctx = null;
		try {
			// Only a root cause of UnknownHostException gets its own code; every other connect
			// failure is reported with the URL-parsing code.
			ctx = new InitialDirContext(env);
		} catch (NamingException e) {
			//통신이 원할 하지 않는 경우 예외처리
			if(e.getRootCause() instanceof UnknownHostException)
				throw new CrlFetchException(CrlFetchException.CRL_UNKNOWN_HOST_ERROR, "crl distribution point's host is unknown.", e);
			else
				throw new CrlFetchException(CrlFetchException.CRL_DP_LDAP_URL_PARSING_FAIL, "error has occured while parsing ldap url of crl dp.", e);
		}
		
		//2. SearchControl 을 만든다.
		SearchControls cons = new SearchControls();
		//1) search scope 설정
		int searchScope = SearchControls.OBJECT_SCOPE; //default : base
		// An unknown or missing scope keeps base scope. For example, "SUB" gives subtree, while
		// "x" or null stays base.
		if("sub".equalsIgnoreCase(scope))
			searchScope = SearchControls.SUBTREE_SCOPE;
		else if("base".equalsIgnoreCase(scope))
			searchScope = SearchControls.OBJECT_SCOPE;
		else if("one".equalsIgnoreCase(scope))
			searchScope = SearchControls.ONELEVEL_SCOPE;
		
		cons.setSearchScope(searchScope);
		
		//2) search filter 설정
		if(filter == null || filter.length() == 0)
			filter = SEARCH_CONTORL_DEFAULT_FILTER;
		
		//3) attribute 설정
		byte[] crlData = null;
		// Only null is replaced by the default; an empty string is kept and then matches no
		// attribute ID.
		if(attributes == null){
			System.out.println("attributes is null.");
			attributes = DEFAULT_ATTRIBUTE_NAME;
		}
		
		//3. 검색 결과에서 CRL 데이터를 찾는다.
		NamingEnumeration<SearchResult> result = null;
		try {
			Attribute crlAttr = null;
			result = ctx.search(dn, filter, cons);
			
			while(result.hasMore()) {
				SearchResult nextEntry = null;
				nextEntry = result.next();
				// search인 경우 전체 결과를 getAll()로 읽어오면 된다.
				Attributes attrs = nextEntry.getAttributes();
				NamingEnumeration ae = attrs.getAll();
				while(ae.hasMoreElements()) {
					Attribute attr = (Attribute) ae.next();
					String attrId = attr.getID();
					// The plain name is compared ignoring case, but the ";binary" form must match
					// exactly. With the default name, both "certificateRevocationList" and
					// "certificateRevocationList;binary" are accepted.
					if (attrId.equalsIgnoreCase(attributes) || 
							attrId.equals(attributes + ";binary")) {
						crlAttr = attr;
						break;
					}
				}
				// crlAttr is not reset between entries, so after the loop crlData holds the value
				// from the last entry that carried the attribute.
				if(crlAttr != null){
					crlData =  (byte[]) crlAttr.get(); 
				}
			}	//end of while(result.hasMore())
		} catch (NamingException e) {
			throw new CrlFetchException(CrlFetchException.CRL_DP_LDAP_URL_PARSING_FAIL, "error has occured while parsing ldap url of crl dp", e);
		} finally {
			if(result != null)
				try {result.close();} catch (NamingException ignore) {}
			// The context is closed on every path, including a failed search, because it was
			// opened before this try.
			try {ctx.close();} catch (NamingException ignore) {}
		}
		
		// No matching entry, or a zero-length value, is reported as a download failure, not a
		// parse failure.
		if(crlData == null || crlData.length == 0)
			throw new CrlFetchException(CrlFetchException.CRL_DOWNLOAD_FAIL, "error has occured while downloadig crl from distribution url(crl is null):"+distributionUrl);
		//4. crl 정보를 이용해서 X.509 형태의 CRL로 생성해 돌려준다. 	-- ber/der 형태로 가정한다.
		InputStream inStream = new ByteArrayInputStream(crlData);
		
		CertificateFactory cf;
		try {
			cf = CertificateFactory.getInstance("X.509", "Bradezo");
			X509CRL crl = (X509CRL)cf.generateCRL(inStream);
			return crl;
		} catch (Exception e) {
			throw new CrlFetchException(CrlFetchException.CRL_GENERATION_FAIL, "error has occured while generating crl from crl data", e);
		}
	}
}
