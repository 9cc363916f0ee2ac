/*
 * Formats an X500Name using RFC4519Style's attribute symbols, writing the RDNs in the order they
 * are stored in the name and separating them with commas.
 */
package com.bradezo.crypto.asn1.x500;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

/**
 * RFC 4519 소문자 속성 이름, 인코딩 순서(c 먼저)로 DN 을 출력한다 (CertUtil: toLowerAttrType=true, reverse=true).
 */
public class RFC4519StyleInUpperCase extends RFC4519Style {

	public static final X500NameStyle INSTANCE = new RFC4519StyleInUpperCase();

	protected RFC4519StyleInUpperCase() {
	}

	/**
	 * Each RDN, including a multi-valued one, is written by IETFUtils.appendRDN. The comma is
	 * added only between RDNs, so an empty name gives "".
	 */
	public String toString(X500Name name) {
		StringBuffer buf = new StringBuffer();
		RDN[] rdns = name.getRDNs();
		for (int i = 0; i < rdns.length; i++) {
			if (buf.length() > 0) {
				buf.append(',');
			}
			IETFUtils.appendRDN(buf, rdns[i], defaultSymbols);
		}
		return buf.toString();
	}
}
