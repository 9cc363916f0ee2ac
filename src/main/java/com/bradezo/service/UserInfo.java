/*
 * Holds an OID and a VID parsed from ASN.1, and getInstance expects a SEQUENCE whose first element
 * is itself a SEQUENCE of (OID, VID).
 */
package com.bradezo.service;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

public class UserInfo {
	ASN1ObjectIdentifier oid;
	VID vid;
	
	public static UserInfo getInstance(Object obj){
		if (obj instanceof ASN1Sequence) {
			ASN1Sequence seq = (ASN1Sequence)obj;
			ASN1Sequence seq2 = (ASN1Sequence)seq.getObjectAt(0);
			return new UserInfo((ASN1ObjectIdentifier)seq2.getObjectAt(0), 
					VID.getInstance(seq2.getObjectAt(1)));
		} else {
			// A null argument also lands here and fails with NullPointerException from getClass(),
			// while an inner element of the wrong type fails earlier with ClassCastException.
			throw new IllegalArgumentException("unknown object in getInstance: " +
					obj.getClass().getName());
		}
	}
	
	UserInfo(ASN1ObjectIdentifier oid, VID vid) {
		this.oid = oid;
		this.vid = vid;
	}
	
	ASN1ObjectIdentifier getOid() {
		return oid;
	}
	
	public VID getVID() {
		return vid;
	}
}
