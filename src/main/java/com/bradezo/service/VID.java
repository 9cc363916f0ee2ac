package com.bradezo.service;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;


class VID {

	private AlgorithmIdentifier hashAlgID;

	private byte[] hashedData;

	private String ci;

	private byte[] random;

	static VID getInstance(Object object) {
		if (object instanceof DERSequence) {
			DERSequence sequence = (DERSequence) object;
			AlgorithmIdentifier hashAlgID = AlgorithmIdentifier.getInstance(sequence.getObjectAt(0));

			DERTaggedObject taggedObj = (DERTaggedObject) sequence.getObjectAt(1);
			DEROctetString hashedData = null;
			try {
				hashedData = (DEROctetString) taggedObj.getObjectParser(0, true);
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

	VID(AlgorithmIdentifier hashAlgID, byte[] hashedData) {
		this.hashAlgID = hashAlgID;
		this.hashedData = hashedData;
	}

	byte[] getEncoded() throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERPrintableString(ci));
		v.add(new DERBitString(random));
		DERSequence seq = new DERSequence(v);
		return seq.getEncoded("DER");
	}

	byte[] getEncoded(String encodig) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERPrintableString(ci));
		v.add(new DERBitString(random));
		DERSequence seq = new DERSequence(v);
		return seq.getEncoded(encodig);
	}

	AlgorithmIdentifier getHashAlgID() {
		return hashAlgID;
	}

	byte[] getHashedData() {
		return hashedData;
	}

	void setCi(String ci) {
		this.ci = ci;
	}

	void setRandom(byte[] random) {
		this.random = random;
	}

}
