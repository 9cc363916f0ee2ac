/*
 * Extends DERBitString to represent a status code whose named flags are single bits of a long. It
 * can be built from a parsed bit string or from a long; the long form is split into bytes with the
 * lowest byte first, and a pad-bit count is derived from the highest non-zero byte. longValue
 * rebuilds the long from the stored bytes in the same byte order. hasStatusCode and toString test
 * the named constants against that value.
 */
package com.bradezo.crypto.ucpid.response;

import org.bouncycastle.asn1.DERBitString;

public class UCPIDStatusCode extends DERBitString
{
	/**
	 * In longValue's layout, byte n of the bit string holds bits 8n to 8n+7. So 1L << 7 is the top
	 * bit of the first byte, and 1L << 19 is the top-but-three bit of the third byte.
	 */
	public static final long okay                     = 1L << 7;
	public static final long badRequest               = 1L << 6;
	public static final long tooBusy                  = 1L << 5;
	public static final long undefined                = 1L << 4;
	public static final long badStructure             = 1L << 19;
	public static final long unsupportedVersion       = 1L << 18;
	public static final long unableToDecode           = 1L << 17;

	public static final long badSignature             = 1L << 25;
	public static final long notAuthorized            = 1L << 24;	
	public static final long unsupportedSignature     = 1L << 39;
	public static final long invalidSignature         = 1L << 38;
	public static final long systemFailure            = 1L << 47;
	public static final long invalidCertificate       = 1L << 46;
	public static final long suspendedUCPIDService    = 1L << 45;
	public static final long suspendedByIPINAuthority = 1L << 44;
	public static final long notAllowedModule         = 1L << 53;
	
	// bitString padding bits 입력방식
	// 길이가 8 byte를 넘어간다면 제대로 값이 파싱되지 않음.
	public UCPIDStatusCode(DERBitString ucpidStatusCode)
	{
		// Copies both the octets and the pad-bit count, so longValue sees exactly the parsed
		// encoding.
		super(ucpidStatusCode.getBytes(), ucpidStatusCode.getPadBits());
	}
	
	public UCPIDStatusCode(long value)
	{
		// Both helpers are static because their results must be ready before the super constructor
		// runs.
		super(getBytes(value), getPadBits(value));
	}

	private static final byte[] getBytes(long bitString)
	{
		// Zero encodes as an empty bit string.
		if (bitString == 0)
		{
			return new byte[0];
		}

		// Values that fit in an int go to the int overload. Only wider values use the
		// byte-counting loop below.
		if ((bitString <= Integer.MAX_VALUE) && (bitString >= Integer.MIN_VALUE))
		{
			return getBytes((int)bitString);
		}

		int bytes = 8;
		// Starts at 8 bytes and drops leading zero bytes from the top, keeping at least one. For
		// 1L << 53, byte 7 is zero and byte 6 is not, so 7 bytes remain.
		for (int i = 7; (i >= 1) && ((bitString & (0xffL << (i * 8))) == 0); i--)
		{
			bytes--;
		}

		byte[] result = new byte[bytes];
		for (int i = 0; i < bytes; i++)
		{
			// Stores the lowest byte first, which is the order longValue reads back. For 1L << 53,
			// result[6] is 0x20.
			result[i] = (byte)((bitString >> (i * 8)) & 0xff);
		}

		return result;
	}

	private static int getPadBits(long bitString)
	{
		int val = 0;
		// Finds the highest non-zero byte of the value. For 1L << 53 this is byte 6, giving val =
		// 0x20.
		for (int i = 7; i >= 0; i--)
		{
			if (i != 0)
			{
				if ((bitString >> (i * 8)) != 0)
				{
					val = (int)(bitString >> (i * 8)) & 0xff;
					break;
				}
			}
			else
			{
				if (bitString != 0)
				{
					val = (int)bitString & 0xff;
					break;
				}
			}
		}

		if (val == 0)
		{
			return 0;
		}

		int bits = 1;

		// Counts how many left shifts keep val within the byte. For 0x20, the loop sees 0x40 and
		// 0x80, so bits is 3 and the method returns 5. For okay (0x80), bits is 1 and it returns
		// 7.
		while (((val <<= 1) & 0xFF) != 0)
		{
			bits++;
		}

		return 8 - bits;
	}

	/**
	 * Returns the bits of this status code as a long, first byte lowest.
	 * 
	 * @return the status code bits.
	 */
	public long longValue()
	{
		long value = 0;
		byte[] string = data;
		// When there are pad bits and at most 8 bytes, derForm is applied to the data before the
		// bytes are combined.
		if (padBits > 0 && data.length <= 8)
		{
			string = derForm(data, padBits);
		}
		
		// Reads at most 8 bytes, with byte i landing in bits 8i to 8i+7. A single byte 0x80 gives
		// 0x80, which matches okay.
		for (int i = 0; i != string.length && i != 8; i++)
		{
			value |= (string[i] & 0xffL) << (8 * i);
		}
		
		return value;
	}

	public boolean hasStatusCode(long statusCodes)
	{
		// True only when every bit in the mask is set. A mask combining two flags needs both, and
		// a mask of 0 is always true.
		if ((longValue() & statusCodes) == statusCodes)
			return true;

		return false;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		// Each check recomputes longValue, and every matching flag name is appended with ", ".
		if ((longValue() & okay) == okay)
			sb.append("okay, ");
		
		if ((longValue() & badRequest) == badRequest)
			sb.append("badRequest, ");

		if ((longValue() & tooBusy) == tooBusy)
			sb.append("tooBusy, ");

		if ((longValue() & undefined) == undefined)
			sb.append("undefined, ");

		if ((longValue() & badStructure) == badStructure)
			sb.append("badStructure, ");
		
		if ((longValue() & unsupportedVersion) == unsupportedVersion)
			sb.append("unsupportedVersion, ");
		
		if ((longValue() & unableToDecode) == unableToDecode)
			sb.append("unableToDecode, ");
		
		if ((longValue() & badSignature) == badSignature)
			sb.append("badSignature, ");
		
		if ((longValue() & notAuthorized) == notAuthorized)
			sb.append("notAuthorized, ");
		
		if ((longValue() & unsupportedSignature) == unsupportedSignature)
			sb.append("unsupportedSignature, ");
		
		if ((longValue() & invalidSignature) == invalidSignature)
			sb.append("invalidSignature, ");
		
		if ((longValue() & systemFailure) == systemFailure)
			sb.append("systemFailure, ");
		
		if ((longValue() & invalidCertificate) == invalidCertificate)
			sb.append("invalidCertificate, ");
		
		if ((longValue() & suspendedUCPIDService) == suspendedUCPIDService)
			sb.append("suspendedUCPIDService, ");
		
		if ((longValue() & suspendedByIPINAuthority) == suspendedByIPINAuthority)
			sb.append("suspendedByIPINAuthority, ");
		
		if ((longValue() & notAllowedModule) == notAllowedModule)
			sb.append("notAllowedModule, ");

		// Removes the final ", " so the result reads, for example, "badRequest, tooBusy". When no
		// flag matches, the result is an empty string.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ')
			sb.delete(sb.length() - 2, sb.length());
		
		return sb.toString();
	}
}
