/*
 * Holds the ISPReqInfo structure as BouncyCastle ASN.1 objects and converts it in both directions.
 * getInstance returns an existing instance unchanged, parses anything ASN1Sequence.getInstance
 * accepts and maps null to null. The private constructor reads the five elements in declaration
 * order, and toASN1Primitive writes them back in the same order as a DER SEQUENCE, so parsing then
 * encoding keeps the field order.
 */
package com.bradezo.crypto.ucpid.request;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.Certificate;

import java.util.Enumeration;

/**
 * ISPReqInfo ::= SEQUENCE {
 *     version               INTEGER,   -- 2
 *     ucpidNonce            OCTET STRING,
 *     cpRequestNumber       PrintableString,
 *     ispKmCert             Certificate,
 *     signedPersonInfoReq   ContentInfo }
 */
public class ISPReqInfo extends ASN1Object
{
	/**
	 * The version field has no getter; it is kept so that encoding writes it back.
	 */
	ASN1Integer version;
	ASN1OctetString ucpidNonce;
	DERPrintableString cpRequestNumber;
	Certificate ispKmCert;
	ContentInfo signedPersonInfoReq;

	public ISPReqInfo(ASN1Integer version, ASN1OctetString ucpidNonce, DERPrintableString cpRequestNumber, Certificate ispKmCert, ContentInfo signedPersonInfoReq)
	{
		this.version = version;
		this.ucpidNonce = ucpidNonce;
		this.cpRequestNumber = cpRequestNumber;
		this.ispKmCert = ispKmCert;
		this.signedPersonInfoReq = signedPersonInfoReq;
	}

	/**
	 * Reads exactly five elements by position. A shorter sequence fails when the enumeration runs
	 * out, an element of the wrong type makes its getInstance throw, and elements after the fifth
	 * are ignored.
	 */
	private ISPReqInfo(ASN1Sequence seq)
	{
		Enumeration e = seq.getObjects();
		version = ASN1Integer.getInstance(e.nextElement());
		ucpidNonce = ASN1OctetString.getInstance(e.nextElement());
		cpRequestNumber = DERPrintableString.getInstance(e.nextElement());
		ispKmCert = Certificate.getInstance(e.nextElement());
		signedPersonInfoReq = ContentInfo.getInstance(e.nextElement());
	}

	public static ISPReqInfo getInstance(Object o)
	{
		if (o instanceof ISPReqInfo)
		{
			return (ISPReqInfo)o;
		}

		if (o != null)
		{
			return new ISPReqInfo(ASN1Sequence.getInstance(o));
		}

		return null;
	}

	public ASN1OctetString getUcpidNonce()
	{
		return ucpidNonce;
	}

	/**
	 * Returns the decoded text rather than the ASN.1 object, unlike getUcpidNonce, which returns
	 * the OCTET STRING itself.
	 */
	public String getCpRequestNumber()
	{
		return cpRequestNumber.getString();
	}

	public Certificate getIspKmCert()
	{
		return ispKmCert;
	}

	public ContentInfo getSignedPersonInfoReq()
	{
		return signedPersonInfoReq;
	}

	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(ucpidNonce);
		v.add(cpRequestNumber);
		v.add(ispKmCert);
		v.add(signedPersonInfoReq);

		return new DERSequence(v);
	}
}
