/*
 * Holds the UCPID request info and converts it to and from a DER SEQUENCE of five elements in
 * declaration order. Parsing delegates the two nested structures to PersonInfoReq.getInstance and
 * ModuleInfo.getInstance, so one call decodes the whole tree down to ModuleVersion and
 * UserAgreeInfo. getInstance passes instances through and maps null to null.
 */
package com.bradezo.crypto.ucpid.request;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

import java.util.Enumeration;

/**
 * UCPIDRequestInfo ::= SEQUENCE {
 *     version         INTEGER,   -- 2
 *     ucpidNonce      OCTET STRING,
 *     personInfoReq   PersonInfoReq,
 *     moduleInfo      ModuleInfo,
 *     ispUrlInfo      UTF8String }
 */
public class UCPIDRequestInfo extends ASN1Object
{
	/**
	 * The version has no getter and is kept so that encoding writes it back unchanged.
	 */
	ASN1Integer version;
	ASN1OctetString ucpidNonce;
	PersonInfoReq personInfoReq;
	ModuleInfo moduleInfo;
	DERUTF8String ispUrlInfo;

	public UCPIDRequestInfo(ASN1Integer version, ASN1OctetString ucpidNonce, PersonInfoReq personInfoReq, ModuleInfo moduleInfo, DERUTF8String ispUrlInfo)
	{
		this.version = version;
		this.ucpidNonce = ucpidNonce;
		this.personInfoReq = personInfoReq;
		this.moduleInfo = moduleInfo;
		this.ispUrlInfo = ispUrlInfo;
	}

	/**
	 * Elements are read by position. A short sequence fails when the enumeration runs out, a wrong
	 * type makes the matching getInstance throw, and extra elements are ignored.
	 */
	private UCPIDRequestInfo(ASN1Sequence seq)
	{
		Enumeration e = seq.getObjects();
		version = ASN1Integer.getInstance(e.nextElement());
		ucpidNonce = ASN1OctetString.getInstance(e.nextElement());
		personInfoReq = PersonInfoReq.getInstance(e.nextElement());
		moduleInfo = ModuleInfo.getInstance(e.nextElement());
		ispUrlInfo = DERUTF8String.getInstance(e.nextElement());
	}

	public static UCPIDRequestInfo getInstance(Object o)
	{
		if (o instanceof UCPIDRequestInfo)
		{
			return (UCPIDRequestInfo)o;
		}

		if (o != null)
		{
			return new UCPIDRequestInfo(ASN1Sequence.getInstance(o));
		}

		return null;
	}

	/**
	 * Returns the raw nonce bytes, whereas ISPReqInfo.getUcpidNonce returns the OCTET STRING
	 * object.
	 */
	public byte[] getUcpidNonce()
	{
		return ucpidNonce.getOctets();
	}

	public PersonInfoReq getPersonInfoReq()
	{
		return personInfoReq;
	}

	public ModuleInfo getModuleInfo()
	{
		return moduleInfo;
	}

	public String getIspUrlInfo()
	{
		return ispUrlInfo.getString();
	}

	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(ucpidNonce);
		v.add(personInfoReq);
		v.add(moduleInfo);
		v.add(ispUrlInfo);

		return new DERSequence(v);
	}
}
