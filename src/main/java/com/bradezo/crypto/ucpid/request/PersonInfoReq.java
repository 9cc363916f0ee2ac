/*
 * Holds a consent text and a UserAgreeInfo bit string, and converts them to and from an ASN.1
 * SEQUENCE in that order. getInstance passes instances through, maps null to null and otherwise
 * parses.
 */
package com.bradezo.crypto.ucpid.request;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

import java.util.Enumeration;

/**
 * PersonInfoReq ::= SEQUENCE {
 *     userAgreement   UTF8String,
 *     userAgreeInfo   UserAgreeInfo }
 */
public class PersonInfoReq extends ASN1Object
{
	DERUTF8String userAgreement;
	UserAgreeInfo userAgreeInfo;

	public PersonInfoReq(DERUTF8String userAgreement, UserAgreeInfo userAgreeInfo)
	{
		this.userAgreement = userAgreement;
		this.userAgreeInfo = userAgreeInfo;
	}

	private PersonInfoReq(ASN1Sequence seq)
	{
		Enumeration e = seq.getObjects();
		userAgreement = DERUTF8String.getInstance(e.nextElement());
		// The element is read as a plain DERBitString and then copied into a UserAgreeInfo with
		// the same bytes and pad bits. As a result, getUserAgree always returns a UserAgreeInfo,
		// whatever BIT STRING class the sequence held.
		userAgreeInfo = new UserAgreeInfo(DERBitString.getInstance(e.nextElement()));
	}

	public static PersonInfoReq getInstance(Object o)
	{
		if (o instanceof PersonInfoReq)
		{
			return (PersonInfoReq)o;
		}

		if (o != null)
		{
			return new PersonInfoReq(ASN1Sequence.getInstance(o));
		}

		return null;
	}

	public DERUTF8String getUserAgreement()
	{
		return userAgreement;
	}

	public UserAgreeInfo getUserAgree()
	{
		return userAgreeInfo;
	}

	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(userAgreement);
		// UserAgreeInfo is itself a BIT STRING, so it is added as is.
		v.add(userAgreeInfo);

		return new DERSequence(v);
	}
}
