/*
 * Models a small ASN.1 structure with BouncyCastle, in two directions that use different fields.
 * getInstance reads a hash algorithm identifier and hashed bytes out of a DER sequence. getEncoded
 * writes a different sequence built from ci and random, which only the setters supply.
 */
package com.bradezo.service;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;


public class VID {

	private AlgorithmIdentifier hashAlgID;

	private byte[] hashedData;

	private String ci;

	private byte[] random;

	/**
	 * Accepts only an ASN1Sequence whose element 0 is an AlgorithmIdentifier and whose element 1
	 * is a tagged object holding an OCTET STRING. Any other input type ends in
	 * IllegalArgumentException naming the class that was passed.
	 */
	static VID getInstance(Object object) {
		if (object instanceof ASN1Sequence) {
			ASN1Sequence sequence = (ASN1Sequence) object;
			AlgorithmIdentifier hashAlgID = AlgorithmIdentifier.getInstance(sequence.getObjectAt(0));

			ASN1TaggedObject taggedObj = (ASN1TaggedObject) sequence.getObjectAt(1);
			ASN1OctetString hashedData = null;
			try {
				// Asks for tag number 0 with explicit tagging, so the OCTET STRING is read as the
				// content inside the tag; a wrong inner type fails the cast with
				// ClassCastException.
				hashedData = (ASN1OctetString) taggedObj.getObjectParser(0, true);
			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalArgumentException("error occured while parsing the der tagged object(octet string).");
			}

			return new VID(hashAlgID, hashedData.getOctets());
		}
		throw new IllegalArgumentException("unknown object in getInstance: " + object.getClass().getName());
	}

	VID() {
	}

	/**
	 * Only getInstance calls this, so ci and random stay null here until the setters run.
	 */
	VID(AlgorithmIdentifier hashAlgID, byte[] hashedData) {
		this.hashAlgID = hashAlgID;
		this.hashedData = hashedData;
	}

	/**
	 * Builds SEQUENCE { PrintableString(ci), BIT STRING(random) } in DER; setCi and setRandom must
	 * be called first.
	 */
	public byte[] getEncoded() throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERPrintableString(ci));
		v.add(new DERBitString(random));
		DERSequence seq = new DERSequence(v);
		return seq.getEncoded("DER");
	}

	/**
	 * Same sequence as getEncoded(), but the caller chooses the encoding name passed to
	 * BouncyCastle, for example "DER".
	 */
	byte[] getEncoded(String encodig) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERPrintableString(ci));
		v.add(new DERBitString(random));
		DERSequence seq = new DERSequence(v);
		return seq.getEncoded(encodig);
	}

	public AlgorithmIdentifier getHashAlgID() {
		return hashAlgID;
	}

	public byte[] getHashedData() {
		return hashedData;
	}

	/**
	 * PrintableString allows only a limited character set, so ci must fit it to be encoded.
	 */
	public void setCi(String ci) {
		this.ci = ci;
	}

	public void setRandom(byte[] random) {
		this.random = random;
	}

}
