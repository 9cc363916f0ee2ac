/*
 * Holds the outer UCPID request: an issuer key hash, a CP code and a ContentInfo that carries the
 * ISP request info. It converts them to and from a DER SEQUENCE in that order. getInstance passes
 * instances through, maps null to null and otherwise parses the three elements by position.
 */
package com.bradezo.crypto.ucpid.request;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.ContentInfo;

import java.util.Enumeration;

/**
 * UCPIDRequest ::= SEQUENCE {
 *     issuerKeyHash       OCTET STRING,
 *     cpCode              PrintableString,
 *     contentISPReqInfo   ContentInfo }
 */
public class UCPIDRequest extends ASN1Object
{
	ASN1OctetString issuerKeyHash;
	DERPrintableString cpCode;
	ContentInfo contentISPReqInfo;

	public UCPIDRequest(ASN1OctetString issuerKeyHash, DERPrintableString cpCode, ContentInfo contentISPReqInfo)
	{
		this.issuerKeyHash = issuerKeyHash;
		this.cpCode = cpCode;
		this.contentISPReqInfo = contentISPReqInfo;
	}

	/**
	 * A shorter sequence fails when the enumeration runs out, a wrong element type makes the
	 * matching getInstance throw, and extra elements are ignored.
	 */
	private UCPIDRequest(ASN1Sequence seq)
	{
		Enumeration e = seq.getObjects();
		issuerKeyHash = ASN1OctetString.getInstance(e.nextElement());
		cpCode = DERPrintableString.getInstance(e.nextElement());
		contentISPReqInfo = ContentInfo.getInstance(e.nextElement());
	}

	public static UCPIDRequest getInstance(Object o)
	{
		if (o instanceof UCPIDRequest)
		{
			return (UCPIDRequest)o;
		}

		if (o != null)
		{
			return new UCPIDRequest(ASN1Sequence.getInstance(o));
		}

		return null;
	}

	public ASN1OctetString getIssuerKeyHash()
	{
		return issuerKeyHash;
	}

	public String getCpCode()
	{
		return cpCode.getString();
	}

	/**
	 * The ContentInfo is returned undecoded; its content is not parsed into an ISPReqInfo here.
	 */
	public ContentInfo getContentISPReqInfo()
	{
		return contentISPReqInfo;
	}

	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(issuerKeyHash);
		v.add(cpCode);
		v.add(contentISPReqInfo);

		return new DERSequence(v);
	}
}
