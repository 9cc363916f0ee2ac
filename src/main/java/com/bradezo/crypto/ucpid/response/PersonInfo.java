/*
 * Models a person-information record as an ASN.1 SEQUENCE with six leading fields in a fixed
 * order, followed by optional fields explicitly tagged [0] to [6]. The parsing constructor reads
 * the fixed fields by position, then takes tagged elements in any order. toASN1Primitive writes
 * the fixed fields back in the same order and the optional ones in tag order, skipping absent
 * ones. Getters unwrap the ASN.1 wrappers to String or BigInteger and return null when a field is
 * absent. toString lists only the fields that are set.
 */
package com.bradezo.crypto.ucpid.response;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.Strings;
import com.bradezo.util.Hex;

import java.math.BigInteger;
import java.util.Enumeration;

public class PersonInfo extends ASN1Object
{
	/**
	 * The fields version through di are the fixed positional elements. The rest are filled only
	 * when their tag appears, so they may be null after parsing.
	 */
	ASN1Integer version;
	ASN1OctetString ucpidNonce;
	DERPrintableString cpRequestNumber;
	X500Name certDn;
	DERPrintableString cpCode;
	DERPrintableString di;
	
	DERUTF8String realName;
	PersonInfoGender gender;
	PersonInfoNationalInfo nationalInfo;
	DERNumericString birthDate;
	ASN1Integer ciupdate;
	DERPrintableString ci;
	DERPrintableString ci2;
	
	public PersonInfo(ASN1Integer version, ASN1OctetString ucpidNonce, DERPrintableString cpRequestNumber, X500Name certDn, DERPrintableString cpCode,
			DERPrintableString di, DERUTF8String realName, PersonInfoGender gender, PersonInfoNationalInfo nationalInfo, DERNumericString birthDate,
			ASN1Integer ciupdate, DERPrintableString ci, DERPrintableString ci2)
	{
		this.version = version;
		this.ucpidNonce = ucpidNonce;
		this.cpRequestNumber = cpRequestNumber;
		this.certDn = certDn;
		this.cpCode = cpCode;
		this.di = di;
		this.realName = realName;
		this.gender = gender;
		this.nationalInfo = nationalInfo;
		this.birthDate = birthDate;
		this.ciupdate = ciupdate;
		this.ci = ci;
		this.ci2 = ci2;
	}
	
	/**
	 * The first six nextElement calls expect at least six elements. A shorter sequence fails
	 * there, before any optional field is read.
	 */
	private PersonInfo(ASN1Sequence seq)
	{
		Enumeration e = seq.getObjects();
		version = ASN1Integer.getInstance(e.nextElement());
		ucpidNonce = ASN1OctetString.getInstance(e.nextElement());
		cpRequestNumber = DERPrintableString.getInstance(e.nextElement());
		certDn = X500Name.getInstance(e.nextElement());
		cpCode = DERPrintableString.getInstance(e.nextElement());
		di = DERPrintableString.getInstance(e.nextElement());

		while (e.hasMoreElements())
		{
			// Every element after the sixth must be a tagged object. Anything else is rejected by
			// ASN1TaggedObject.getInstance.
			ASN1TaggedObject tObj = ASN1TaggedObject.getInstance(e.nextElement()); 
			// Tag numbers 0 to 6 map to the optional fields. Other tag numbers fall through the
			// switch and are dropped. If a tag repeats, the later value overwrites the earlier
			// one.
			switch (tObj.getTagNo())
			{
				case 0: realName = DERUTF8String.getInstance(tObj.getObject());break;
				case 1: gender = PersonInfoGender.getInstance(tObj.getObject());break;
				case 2: nationalInfo = PersonInfoNationalInfo.getInstance(tObj.getObject());break;
				case 3: birthDate = DERNumericString.getInstance(tObj.getObject());break;
				case 4: ciupdate = ASN1Integer.getInstance(tObj.getObject());break;
				case 5: ci = DERPrintableString.getInstance(tObj.getObject());break;
				case 6: ci2 = DERPrintableString.getInstance(tObj.getObject());break;
			}
		}
	}
	
	/**
	 * An existing PersonInfo is returned as is, null gives null, and anything else must convert to
	 * an ASN1Sequence to be parsed.
	 */
	public static PersonInfo getInstance(Object o)
	{
		if (o instanceof PersonInfo)
		{
			return (PersonInfo)o;
		}

		if (o != null)
		{
			return new PersonInfo(ASN1Sequence.getInstance(o));
		}

		return null;
	}
	
	/**
	 * Here and in the other unwrapping getters, an absent field gives null rather than an
	 * exception.
	 */
	public BigInteger getVersion()
	{
		if (version == null)
			return null;
		
		return version.getValue();
	}
	
	public ASN1OctetString getUcpidNonce()
	{
		return ucpidNonce;
	}
	
	public String getCpRequestNumber()
	{
		if (cpRequestNumber == null)
			return null;
		
		return cpRequestNumber.getString();
	}
	
	public X500Name getCertDn()
	{
		return certDn;
	}

	public String getCpCode()
	{
		if (cpCode == null)
			return null;
		
		return cpCode.getString();
	}
	
	public String getCi()
	{
		if (ci == null)
			return null;
		
		return ci.getString();
	}
	
	public String getDi()
	{
		if (di == null)
			return null;
		
		return di.getString();
	}
	
	public String getRealName()
	{
		if (realName == null)
			return null;
		
		return realName.getString();
	}
	
	public PersonInfoGender getGender()
	{
		return gender;
	}
	
	public PersonInfoNationalInfo getNationalInfo()
	{
		return nationalInfo;
	}
	
	public String getBirthDate()
	{
		if (birthDate == null)
			return null;
		
		return birthDate.getString();
	}
	
	public BigInteger getCiupdate()
	{
		if (ciupdate == null)
			return null;
		
		return ciupdate.getValue();
	}
	
	public String getCi2()
	{
		if (ci2 == null)
			return null;
		
		return ci2.getString();
	}

	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		// The six fixed fields are added unconditionally and in the same order that the parsing
		// constructor reads them. Reordering them here would break round-tripping.
		v.add(version);
		v.add(ucpidNonce);
		v.add(cpRequestNumber);
		v.add(certDn);
		v.add(cpCode);
		v.add(di);
		if (realName != null)
			v.add(new DERTaggedObject(true, 0, realName));
		if (gender != null)
			v.add(new DERTaggedObject(true, 1, gender));
		if (nationalInfo != null)
			v.add(new DERTaggedObject(true, 2, nationalInfo));
		if (birthDate != null)
			v.add(new DERTaggedObject(true, 3, birthDate));
		if (ciupdate != null)
			v.add(new DERTaggedObject(true, 4, ciupdate));
		if (ci != null)
			v.add(new DERTaggedObject(true, 5, ci));
		if (ci2 != null)
			v.add(new DERTaggedObject(true, 6, ci2));
		
		return new DERSequence(v);
	}
	
	public String toString()
	{
		String sep = Strings.lineSeparator();
		StringBuffer buf = new StringBuffer();
		buf.append("PersonInfo: [").append(sep);
		
		// Version and ciupdate are shown through intValue(), so values above the int range print
		// as their low 32 bits.
		if (version != null)
			appendObject(buf, sep, "version", String.valueOf(version.getValue().intValue()));
		if (ucpidNonce != null)
			appendObject(buf, sep, "ucpidNonce", Hex.encode(ucpidNonce.getOctets()));
		if (cpRequestNumber != null)
			appendObject(buf, sep, "cpRequestNumber", cpRequestNumber.getString());
		if (certDn != null)
			appendObject(buf, sep, "certDn", certDn.toString());
		if (cpCode != null)
			appendObject(buf, sep, "cpCode", cpCode.getString());
		if (ciupdate != null)
			appendObject(buf, sep, "ciupdate", String.valueOf(ciupdate.getValue().intValue()));
		if (ci != null)
			appendObject(buf, sep, "ci", ci.getString());
		if (ci2 != null)
			appendObject(buf, sep, "ci2", ci2.getString());
		if (di != null)
			appendObject(buf, sep, "di", di.getString());
		if (realName != null)
			appendObject(buf, sep, "realName", realName.getString());
		if (gender != null)
			appendObject(buf, sep, "gender", String.valueOf(gender.getValue().intValue()));
		if (nationalInfo != null)
			appendObject(buf, sep, "nationalInfo", String.valueOf(nationalInfo.getValue().intValue()));
		if (birthDate != null)
			appendObject(buf, sep, "birthDate", birthDate.getString());

		buf.append("]").append(sep);
		return buf.toString();
	}
	
	/**
	 * Writes the name on one line, indented four spaces, and the value on the next, indented
	 * eight. For example, "    cpCode:" followed by "        ABC".
	 */
	private void appendObject(StringBuffer buf, String sep, String name, String value)
	{
		String indent = "    ";
		buf.append(indent).append(name).append(":").append(sep);
		buf.append(indent).append(indent).append(value).append(sep);
	}
	
	private void appendObject(StringBuffer buf, String firstIndent, String sep, String name, String value)
	{
		String indent = "    ";
		if (firstIndent == null || firstIndent.getBytes().length == 0)
			firstIndent = indent;
		
		buf.append(indent + firstIndent).append(name).append(":").append(sep);
		buf.append(indent).append(indent + firstIndent).append(value).append(sep);
	}
}
