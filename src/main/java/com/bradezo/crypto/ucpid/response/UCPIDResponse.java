/*
 * Models a response as an ASN.1 SEQUENCE of an issuer key hash, a UCPIDStatus and, optionally, a
 * CMS ContentInfo carrying the person information. The sequence constructor takes elements by
 * position and accepts only two or three of them. toASN1Primitive writes the same order back and
 * omits the ContentInfo when it is null. toString nests the status and content text under labelled
 * lines.
 */
package com.bradezo.crypto.ucpid.response;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.util.Strings;
import com.bradezo.util.Hex;

import java.util.Enumeration;

public class UCPIDResponse extends ASN1Object
{
	ASN1OctetString issuerKeyHash;
	UCPIDStatus status;
	ContentInfo contentPersonInfo;
	
	public UCPIDResponse(ASN1OctetString issuerKeyHash, UCPIDStatus status, ContentInfo contentPersonInfo)
	{
		this.issuerKeyHash = issuerKeyHash;
		this.status = status;
		this.contentPersonInfo = contentPersonInfo;
	}
	
	public UCPIDResponse(ASN1Sequence seq)
	{
		// Only two elements (hash and status) or three (plus content) are valid. Any other size
		// throws before any field is read.
		if (seq.size() != 2 && seq.size() != 3)
			throw new IllegalArgumentException("UCPIDResponse Bad sequence size: " + seq.size());

		Enumeration e = seq.getObjects();
		issuerKeyHash = ASN1OctetString.getInstance(e.nextElement());
		status = UCPIDStatus.getInstance(e.nextElement());
		// The third element is read only when the size is 3, so a two-element response leaves
		// contentPersonInfo null.
		if (seq.size() == 3)
			contentPersonInfo = ContentInfo.getInstance(e.nextElement());
	}
	
	/**
	 * An existing instance is returned unchanged, null gives null, and other input is parsed as an
	 * ASN1Sequence.
	 */
	public static UCPIDResponse getInstance(Object obj)
	{
		if (obj instanceof UCPIDResponse)
		{
			return (UCPIDResponse) obj;
		}

		if (obj != null)
		{
			return new UCPIDResponse(ASN1Sequence.getInstance(obj));
		}

		return null;
	}

	public ASN1OctetString getIssuerKeyHash()
	{
		return issuerKeyHash;
	}
	
	public UCPIDStatus getStatus()
	{
		return status;
	}
	
	public ContentInfo getContentPersonInfo()
	{
		return contentPersonInfo;
	}

	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(issuerKeyHash);
		v.add(status);
		// Leaving out a null content keeps the output a valid two-element sequence that the
		// parsing constructor accepts.
		if (contentPersonInfo != null)
			v.add(contentPersonInfo);

		return new DERSequence(v);
	}

	/**
	 * Gets a string representation of the UCPIDResponse suitable for debugging.
	 * @return a string representation of the UCPIDResponse
	 */
	public String toString()
	{
		String sep = Strings.lineSeparator();
		StringBuffer buf = new StringBuffer();
		buf.append("UCPIDResponse: [").append(sep);
		
		if (issuerKeyHash != null)
			appendObject(buf, sep, "issuerKeyHash", Hex.encode(issuerKeyHash.getOctets()));
		if (status != null)
			appendObject(buf, sep, "status", status.toString());
		// The nested toString output can span several lines and is placed as the value under the
		// "contentPersonInfo:" label.
		if (contentPersonInfo != null)
			appendObject(buf, sep, "contentPersonInfo", contentPersonInfo.toString());

		buf.append("]").append(sep);
		return buf.toString();
	}

	/**
	 * Puts the label on its own line at four spaces and the value on the next line at eight.
	 */
	private void appendObject(StringBuffer buf, String sep, String name, String value)
	{
		String indent = "    ";
		buf.append(indent).append(name).append(":").append(sep);
		buf.append(indent).append(indent).append(value).append(sep);
	}

}
