package com.bradezo.crypto.crl.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.naming.NamingException;

/**
 * LDAP URL (RFC 4516) : ldap://host[:port]/dn[?attributes[?scope[?filter[?extensions]]]]
 */
public class LdapURL {

	private static final int DEFAULT_PORT = 389;
	private static final int DEFAULT_SSL_PORT = 636;

	private String host;
	private int port;
	private String dn;
	private String attributes;
	private String scope;
	private String filter;

	public LdapURL(String url) throws NamingException {
		boolean useSsl;
		String rest;
		if (url.regionMatches(true, 0, "ldap://", 0, 7)) {
			useSsl = false;
			rest = url.substring(7);
		} else if (url.regionMatches(true, 0, "ldaps://", 0, 8)) {
			useSsl = true;
			rest = url.substring(8);
		} else {
			throw new NamingException("not an ldap url : " + url);
		}

		int slash = rest.indexOf('/');
		String hostPort = slash < 0 ? rest : rest.substring(0, slash);
		int colon = hostPort.lastIndexOf(':');
		// A colon counts as the port separator only if it comes after any ']'. For [::1]:1389 the
		// host is [::1] and the port is 1389; for [::1] the whole text is the host with the
		// default port.
		if (colon >= 0 && hostPort.indexOf(']') < colon) {
			host = hostPort.substring(0, colon);
			try {
				// A non-numeric or empty port, as in host:, becomes a NamingException.
				port = Integer.parseInt(hostPort.substring(colon + 1));
			} catch (NumberFormatException e) {
				throw new NamingException("invalid port in ldap url : " + url);
			}
		} else {
			host = hostPort;
			port = useSsl ? DEFAULT_SSL_PORT : DEFAULT_PORT;
		}

		// Without a slash after the host, dn, attributes, scope and filter all stay null.
		if (slash < 0) {
			return;
		}
		// The limit -1 keeps trailing empty pieces, so o=x?? still yields positional parts; the
		// empty ones are left null below.
		String[] parts = rest.substring(slash + 1).split("\\?", -1);
		dn = decode(parts[0]);
		if (parts.length > 1 && parts[1].length() > 0) {
			attributes = decode(parts[1]);
		}
		if (parts.length > 2 && parts[2].length() > 0) {
			scope = decode(parts[2]);
		}
		if (parts.length > 3 && parts[3].length() > 0) {
			filter = decode(parts[3]);
		}
	}

	/**
	 * A literal + is escaped to %2B before decoding, so it stays + rather than becoming a space;
	 * only %20 gives a space.
	 */
	private static String decode(String s) throws NamingException {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new NamingException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new NamingException("invalid escape in ldap url : " + s);
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getDN() {
		return dn;
	}

	public String getAttributes() {
		return attributes;
	}

	public String getScope() {
		return scope;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * The port is always written. The DN is UTF-8 URL-encoded with + replaced by %20, so o=a b
	 * becomes o%3Da%20b, which the decoder above turns back into o=a b.
	 */
	public static String toUrlString(String host, int port, String dn, boolean useSsl) {
		StringBuilder sb = new StringBuilder(useSsl ? "ldaps://" : "ldap://");
		sb.append(host).append(':').append(port).append('/');
		if (dn != null) {
			try {
				sb.append(URLEncoder.encode(dn, "UTF-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}
}
