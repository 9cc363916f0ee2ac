/*
 * Wraps an ENUMERATED value reachable only through getInstance, which passes instances through,
 * maps null to null and throws for any other ASN.1 type.
 */
package com.bradezo.crypto.ucpid.response;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

import java.math.BigInteger;

/**
 * PersonInfo.nationalInfo ([2] EXPLICIT) 값, ENUMERATED
 */
public class PersonInfoNationalInfo extends ASN1Object
{
	ASN1Enumerated value;

	private PersonInfoNationalInfo(ASN1Enumerated value)
	{
		this.value = value;
	}

	public static PersonInfoNationalInfo getInstance(Object o)
	{
		if (o instanceof PersonInfoNationalInfo)
		{
			return (PersonInfoNationalInfo)o;
		}

		if (o != null)
		{
			return new PersonInfoNationalInfo(ASN1Enumerated.getInstance(o));
		}

		return null;
	}

	public BigInteger getValue()
	{
		return value.getValue();
	}

	/**
	 * Returns the bare ENUMERATED, so the enclosing [2] tag is not included in this object's
	 * encoding.
	 */
	public ASN1Primitive toASN1Primitive()
	{
		return value;
	}
}
