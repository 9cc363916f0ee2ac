/*
 * Models a status as an ASN.1 SEQUENCE of a BIT STRING status code and an optional PKIFreeText
 * message. The parsing constructor rejects sequences that do not have one or two elements. It
 * wraps the bit string in a UCPIDStatusCode so named status bits can be tested. toASN1Primitive
 * mirrors that layout, and toString prints the code and the joined message text.
 */
package com.bradezo.crypto.ucpid.response;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.util.Strings;

import java.util.Enumeration;

public class UCPIDStatus extends ASN1Object
{
	UCPIDStatusCode statusCode;
	PKIFreeText statusString;

	public UCPIDStatus(UCPIDStatusCode statusCode, PKIFreeText statusString)
	{
		this.statusCode = statusCode;
		this.statusString = statusString;
	}

	public UCPIDStatus(ASN1Sequence seq)
	{
		// Size 1 means code only and size 2 means code plus text. Anything else throws.
		if (seq.size() != 1 && seq.size() != 2)
			throw new IllegalArgumentException("Bad sequence size: " + seq.size());
		
		Enumeration e = seq.getObjects();
		// Re-wrapping the parsed DERBitString as a UCPIDStatusCode keeps its bytes and pad bits
		// while adding hasStatusCode and the named-bit toString.
		statusCode = new UCPIDStatusCode(DERBitString.getInstance(e.nextElement()));
		if (e.hasMoreElements())
			statusString = PKIFreeText.getInstance(e.nextElement());
	}
	
	/**
	 * An existing instance is returned unchanged, null gives null, and other input is parsed as an
	 * ASN1Sequence.
	 */
	public static UCPIDStatus getInstance(Object obj)
	{
		if (obj instanceof UCPIDStatus)
		{
			return (UCPIDStatus) obj;
		}

		if (obj != null)
		{
			return new UCPIDStatus(ASN1Sequence.getInstance(obj));
		}

		return null;
	}

	public UCPIDStatusCode getStatusCode()
	{
		return statusCode;
	}
	
	public PKIFreeText getStatusString()
	{
		return statusString;
	}

	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(statusCode);
		// The free text is written only when present, so the output stays a one-element sequence
		// otherwise.
		if (statusString != null)
			v.add(statusString);

		return new DERSequence(v);
	}


	/**
	 * Gets a string representation of the UCPIDStatus suitable for debugging.
	 * @return a string representation of the UCPIDStatus
	 */
	public String toString()
	{
		String sep = Strings.lineSeparator();
		StringBuffer buf = new StringBuffer();
		buf.append("UCPIDStatus: [").append(sep);

		if (statusCode != null)
			appendObject(buf, sep, "statusCode", statusCode.getString());
		if (statusString != null)
		{
			StringBuffer sb = new StringBuffer();
			// Concatenates every free-text entry with no separator. For example, entries "bad "
			// and "input" print as "bad input".
			for(int i = 0; i != statusString.size(); i++)
				sb.append(statusString.getStringAt(i).getString());
			
			appendObject(buf, sep, "statusString", sb.toString());
		}

		buf.append("]").append(sep);
		return buf.toString();
	}

	private void appendObject(StringBuffer buf, String sep, String name, String value)
	{
		String indent = "    ";
		buf.append(indent).append(name).append(":").append(sep);
		buf.append(indent).append(indent).append(value).append(sep);
	}
}
