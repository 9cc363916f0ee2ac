/*
 * Holds a module version made of two required integers and two optional, explicitly tagged
 * integers. Parsing reads major and minor by position, then assigns any remaining elements by tag
 * number. Encoding writes major and minor, then each optional field that is set, wrapped in its
 * explicit tag. Getters expose the values as Long, with null for an absent optional field.
 */
package com.bradezo.crypto.ucpid.request;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import java.util.Enumeration;

/**
 * ModuleVersion ::= SEQUENCE {
 *     major      INTEGER,
 *     minor      INTEGER,
 *     build      [0] EXPLICIT INTEGER OPTIONAL,
 *     revision   [1] EXPLICIT INTEGER OPTIONAL }
 */
public class ModuleVersion extends ASN1Object
{
	ASN1Integer major;
	ASN1Integer minor;
	ASN1Integer build;
	ASN1Integer revision;

	public ModuleVersion(ASN1Integer major, ASN1Integer minor, ASN1Integer build, ASN1Integer revision)
	{
		this.major = major;
		this.minor = minor;
		this.build = build;
		this.revision = revision;
	}

	private ModuleVersion(ASN1Sequence seq)
	{
		Enumeration e = seq.getObjects();
		major = ASN1Integer.getInstance(e.nextElement());
		minor = ASN1Integer.getInstance(e.nextElement());

		// Tags other than 0 and 1 are skipped, and a repeated tag keeps the last value. An
		// untagged element after minor makes ASN1TaggedObject.getInstance throw.
		while (e.hasMoreElements())
		{
			ASN1TaggedObject tObj = ASN1TaggedObject.getInstance(e.nextElement());
			switch (tObj.getTagNo())
			{
				case 0: build = ASN1Integer.getInstance(tObj.getObject());break;
				case 1: revision = ASN1Integer.getInstance(tObj.getObject());break;
			}
		}
	}

	public static ModuleVersion getInstance(Object o)
	{
		if (o instanceof ModuleVersion)
		{
			return (ModuleVersion)o;
		}

		if (o != null)
		{
			return new ModuleVersion(ASN1Sequence.getInstance(o));
		}

		return null;
	}

	public Long getMajor()
	{
		// longValue keeps only the low 64 bits of the BigInteger, so values outside the long range
		// come back changed.
		return Long.valueOf(major.getValue().longValue());
	}

	public Long getMinor()
	{
		return Long.valueOf(minor.getValue().longValue());
	}

	public Long getBuild()
	{
		if (build == null)
			return null;

		return Long.valueOf(build.getValue().longValue());
	}

	public Long getRevision()
	{
		if (revision == null)
			return null;

		return Long.valueOf(revision.getValue().longValue());
	}

	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(major);
		v.add(minor);
		// For example, major 1, minor 2, build 3 and no revision encode as SEQUENCE { 1, 2, [0] {
		// 3 } }.
		if (build != null)
			v.add(new DERTaggedObject(true, 0, build));
		if (revision != null)
			v.add(new DERTaggedObject(true, 1, revision));

		return new DERSequence(v);
	}
}
