/*
 * Holds a user name and a UserInfo read from an ASN.1 tagged object that wraps a sequence: a
 * string followed by the UserInfo encoding. getInstance parses the sequence, and the getters
 * expose both values.
 */
package com.bradezo.crypto;

import com.bradezo.service.UserInfo;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;

import java.io.IOException;

class IdentifyData {
	private String userName;
	private UserInfo userInfo;
	
	public static final String OID = "1.2.410.200004.10.1.1";
	
	IdentifyData(String userName, UserInfo userInfo) {
		this.userName = userName;
		this.userInfo = userInfo;
	}
	
	/**
	 * Accepts only an ASN1TaggedObject. Anything else throws IllegalArgumentException, and null
	 * throws NullPointerException from getClass.
	 */
	static IdentifyData getInstance(Object obj) {
		if (obj instanceof ASN1TaggedObject) {
			ASN1TaggedObject tagObjct = (ASN1TaggedObject)obj;
			ASN1Sequence seq = null;
			try {
				// Requests tag 0, explicit. Element 0 must be an ASN1String and element 1 goes to
				// UserInfo.getInstance; any other shape throws ClassCastException.
				seq = (ASN1Sequence) tagObjct.getObjectParser(0, true);
			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalArgumentException("error occured while parsing the der tagged object.(sequence)");
			}
			Object userNameObj = seq.getObjectAt(0);
			String userName = null;
			userName = ((ASN1String)userNameObj).getString();
			
			return new IdentifyData(userName,
					                UserInfo.getInstance(seq.getObjectAt(1))
					                );
		} else {
			throw new IllegalArgumentException("unknown object in getInstance: "
	                + obj.getClass().getName());
		}
	}
	
	String getUserName() {
		return userName;
	}
	
	UserInfo getUserInfo() {
		return userInfo;
	}
}
