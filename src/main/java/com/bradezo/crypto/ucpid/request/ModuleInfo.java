/*
 * Holds the ModuleInfo structure and converts it to and from ASN.1. getInstance passes instances
 * through, maps null to null and otherwise parses two UTF8Strings followed by a nested
 * ModuleVersion, which ModuleVersion.getInstance parses in turn. Encoding writes the three fields
 * back in the same order.
 */
package com.bradezo.crypto.ucpid.request;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

import java.util.Enumeration;

/**
 * ModuleInfo ::= SEQUENCE {
 *     moduleName         UTF8String,
 *     moduleVendorName   UTF8String,
 *     moduleVersion      ModuleVersion }
 */
public class ModuleInfo extends ASN1Object
{
	DERUTF8String moduleName;
	DERUTF8String moduleVendorName;
	ModuleVersion moduleVersion;

	public ModuleInfo(DERUTF8String moduleName, DERUTF8String moduleVendorName, ModuleVersion moduleVersion)
	{
		this.moduleName = moduleName;
		this.moduleVendorName = moduleVendorName;
		this.moduleVersion = moduleVersion;
	}

	/**
	 * Reads the first three elements by position. Missing elements make the enumeration fail,
	 * extra ones are ignored, and a wrong type makes the matching getInstance throw.
	 */
	private ModuleInfo(ASN1Sequence seq)
	{
		Enumeration e = seq.getObjects();
		moduleName = DERUTF8String.getInstance(e.nextElement());
		moduleVendorName = DERUTF8String.getInstance(e.nextElement());
		moduleVersion = ModuleVersion.getInstance(e.nextElement());
	}

	public static ModuleInfo getInstance(Object o)
	{
		if (o instanceof ModuleInfo)
		{
			return (ModuleInfo)o;
		}

		if (o != null)
		{
			return new ModuleInfo(ASN1Sequence.getInstance(o));
		}

		return null;
	}

	/**
	 * The name getters return plain strings, while getModuleVersion returns the ModuleVersion
	 * object itself.
	 */
	public String getModuleName()
	{
		return moduleName.getString();
	}

	public String getModuleVendorName()
	{
		return moduleVendorName.getString();
	}

	public ModuleVersion getModuleVersion()
	{
		return moduleVersion;
	}

	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(moduleName);
		v.add(moduleVendorName);
		v.add(moduleVersion);

		return new DERSequence(v);
	}
}
