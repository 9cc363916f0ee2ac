/*
 * Builds a user name and UserInfo pair from an ASN.1 tagged object. getInstance unwraps the
 * explicit tag 0 to a sequence, reads element 0 as the name string and hands element 1 to
 * UserInfo.getInstance. Both fields are fixed by the constructor and only read afterwards.
 */
package com.bradezo.service;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;

import java.io.IOException;

class IdentifyData {
    public static final String OID = "1.2.410.200004.10.1.1";
    
    private String userName;
    private UserInfo userInfo;
    
    static IdentifyData getInstance(Object obj) {

        if (obj instanceof ASN1TaggedObject) {
            ASN1TaggedObject tagObjct = (ASN1TaggedObject)obj;
            // 하위요소 값이었다. 0에 해당하는 것을 가져와야 함.
            ASN1Sequence seq = null;
            
            try {    	
            	// An IOException here becomes IllegalArgumentException; content that is not a
            	// sequence fails the cast instead.
            	seq = (ASN1Sequence)tagObjct.getObjectParser(0, true);
            } catch (IOException e) {
            	e.printStackTrace();
            	throw new IllegalArgumentException("error occured while parsing the der tagged object.(sequence)");
            }
            
            // 첫 번째 요소는 사용자 이름
            Object userNameObj = seq.getObjectAt(0);
            
            String userName = null;
            // A non-string first element throws ClassCastException.
            userName = ((ASN1String)userNameObj).getString();
            
            return new IdentifyData(userName, UserInfo.getInstance(seq.getObjectAt(1)));
        } else {
            // A null argument fails the instanceof test and then throws NullPointerException on
            // getClass.
            throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
        }
    }

    IdentifyData(String userName, UserInfo userInfo) {
    	this.userName = userName;
		this.userInfo = userInfo;
    }

    UserInfo getUserInfo() {
		return userInfo;
	}
    
    String getUserName() {
    	return userName;
    }
}
