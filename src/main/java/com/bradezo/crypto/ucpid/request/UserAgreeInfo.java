package com.bradezo.crypto.ucpid.request;

import org.bouncycastle.asn1.DERBitString;

/**
 * UserAgreeInfo ::= BIT STRING {
 *     realName(0), gender(1), nationalInfo(2), birthDate(3), ci(4) }
 *
 * intValue()의 첫 byte: realName 0x80, gender 0x40, nationalInfo 0x20, birthDate 0x10, ci 0x08
 */
public class UserAgreeInfo extends DERBitString
{
	public UserAgreeInfo(DERBitString userAgreeInfo)
	{
		super(userAgreeInfo.getBytes(), userAgreeInfo.getPadBits());
	}

	public UserAgreeInfo(int value)
	{
		super(value);
	}
}
