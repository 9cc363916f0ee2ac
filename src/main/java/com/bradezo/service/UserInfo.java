package com.bradezo.service;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;

class UserInfo {
	ASN1ObjectIdentifier oid;
	VID vid;
	
	static UserInfo getInstance(Object obj){
		if (obj instanceof DERSequence) {
			DERSequence seq = (DERSequence)obj;
			DERSequence seq2 = (DERSequence)seq.getObjectAt(0);
			return new UserInfo((ASN1ObjectIdentifier)seq2.getObjectAt(0), 
					VID.getInstance(seq2.getObjectAt(1)));
		} else {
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
	
	VID getVID() {
		return vid;
	}
}
