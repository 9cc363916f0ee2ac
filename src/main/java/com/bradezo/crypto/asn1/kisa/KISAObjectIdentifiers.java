/*
 * Declares the object identifiers used for KISA/NPKI identity data and for SEED, HAS-160 and KCDSA
 * algorithms as shared constants. As interface fields, they are implicitly public, static and
 * final.
 */
package com.bradezo.crypto.asn1.kisa;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface KISAObjectIdentifiers
{
	static DERObjectIdentifier	id_KISA     = new DERObjectIdentifier("1.2.410.200004");
	/**
	 * The npki arc sits directly under the id_KISA arc, and the attribute and identifyData arcs
	 * below it nest one level each.
	 */
	static DERObjectIdentifier	id_npki     = new DERObjectIdentifier("1.2.410.200004.10");    

	// Kisa attribute.
	static DERObjectIdentifier	id_attribute        = new DERObjectIdentifier("1.2.410.200004.10.1");
	static DERObjectIdentifier	id_kisa_identifyData    = new DERObjectIdentifier("1.2.410.200004.10.1.1");
	/**
	 * id_VID, id_EncryptedVID and id_randomNum are the three children of id_kisa_identifyData.
	 */
	static DERObjectIdentifier  id_VID              = new DERObjectIdentifier("1.2.410.200004.10.1.1.1");
	static DERObjectIdentifier  id_EncryptedVID     = new DERObjectIdentifier("1.2.410.200004.10.1.1.2");
	static DERObjectIdentifier  id_randomNum        = new DERObjectIdentifier("1.2.410.200004.10.1.1.3");

	// SEED algorithms and HAS-160
	static DERObjectIdentifier  id_seedCBCWithSHA1  = new DERObjectIdentifier("1.2.410.200004.1.15");
	static DERObjectIdentifier  id_seedCBC          = new DERObjectIdentifier("1.2.410.200004.1.4");
	/**
	 * SignerInfoVerifierImpl compares a signer's digest OID with id_has160 to choose its KCDSA
	 * path.
	 */
	static DERObjectIdentifier  id_has160           = new DERObjectIdentifier("1.2.410.200004.1.2");

	// KCDSA algorithms
	static DERObjectIdentifier  id_kcdsa            = new DERObjectIdentifier("1.2.410.200004.1.1");
	/**
	 * The kcdsa1 identifiers and their HAS-160/SHA-1 pairings form the second set of signature
	 * OIDs accepted on that KCDSA path.
	 */
	static DERObjectIdentifier  id_kcdsa1           = new DERObjectIdentifier("1.2.410.200004.1.21");
	static DERObjectIdentifier  id_kcdsaWithHAS160  = new DERObjectIdentifier("1.2.410.200004.1.8");
	static DERObjectIdentifier  id_kcdsaWithSHA1    = new DERObjectIdentifier("1.2.410.200004.1.9");
	static DERObjectIdentifier  id_kcdsa1WithHAS160 = new DERObjectIdentifier("1.2.410.200004.1.22");
	static DERObjectIdentifier  id_kcdsa1WithSHA1   = new DERObjectIdentifier("1.2.410.200004.1.23");

	/**
	 * Unlike the rest, this identifier lies outside the 1.2.410.200004 arc.
	 */
	static DERObjectIdentifier	id_regCtrl_oldCertID       = new DERObjectIdentifier("1.3.6.1.5.5.7.5.1.5");
}
