/*
 * Formats an X500Name using BCStyle's attribute symbols, writing the RDNs from last to first and
 * separating them with commas.
 */
package com.bradezo.crypto.asn1.x500;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * 대문자 속성 이름, 역순(CN 먼저)으로 DN 을 출력한다 (CertUtil: toLowerAttrType=false, reverse=false).
 */
public class WVStyleInLowerCase extends BCStyle {

	public static final X500NameStyle INSTANCE = new WVStyleInLowerCase();

	protected WVStyleInLowerCase() {
	}

	public String toString(X500Name name) {
		StringBuffer buf = new StringBuffer();
		RDN[] rdns = name.getRDNs();
		// Walking the array from the end reverses the stored order, so the last RDN in the
		// encoding appears first in the text.
		for (int i = rdns.length - 1; i >= 0; i--) {
			if (buf.length() > 0) {
				buf.append(',');
			}
			IETFUtils.appendRDN(buf, rdns[i], defaultSymbols);
		}
		return buf.toString();
	}
}
