/*
 * Wraps an ENUMERATED value. The only way to create one is getInstance, which passes instances
 * through, maps null to null and otherwise requires an ENUMERATED.
 */
package com.bradezo.crypto.ucpid.response;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

import java.math.BigInteger;

/**
 * PersonInfo.gender ([1] EXPLICIT) 값, ENUMERATED
 */
public class PersonInfoGender extends ASN1Object
{
	ASN1Enumerated value;

	private PersonInfoGender(ASN1Enumerated value)
	{
		this.value = value;
	}

	public static PersonInfoGender getInstance(Object o)
	{
		if (o instanceof PersonInfoGender)
		{
			return (PersonInfoGender)o;
		}

		if (o != null)
		{
			return new PersonInfoGender(ASN1Enumerated.getInstance(o));
		}

		return null;
	}

	public BigInteger getValue()
	{
		return value.getValue();
	}

	/**
	 * Returns the bare ENUMERATED, so the [1] tag is not part of this object's encoding.
	 */
	public ASN1Primitive toASN1Primitive()
	{
		return value;
	}
}
