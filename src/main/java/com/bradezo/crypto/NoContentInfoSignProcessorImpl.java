/*
 * Converts between two encodings of the same CMS signature. genContent has GenerateSignTool build
 * a complete ContentInfo-wrapped SignedData, parses it, and returns only the DER of the inner
 * SignedData. genContentInfo does the reverse: it wraps a bare SignedData back in a ContentInfo
 * under the signedData type. Passing genContent's output to genContentInfo gives back a structure
 * that CMSSignedData and other ContentInfo-based parsers accept.
 */
package com.bradezo.crypto;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class NoContentInfoSignProcessorImpl implements NoContentInfoSignProcessor {

	@Override
	public byte[] genContent(byte[] data, PrivateKey privateKey,
			X509Certificate cert) throws CryptoException {
		byte[] signValue = null;
		byte []contentInfoEncodedValue = null;
		CMSSignedData cmsSignedData = null;
		
		contentInfoEncodedValue = GenerateSignTool.generateSignedData(data, privateKey, cert);
		ASN1Primitive contentInfoObj = null; 
		ASN1InputStream asn1Is = new ASN1InputStream(contentInfoEncodedValue);
		try {
			// readObject parses one ASN.1 object from the start of the buffer, which is the outer
			// ContentInfo SEQUENCE.
			contentInfoObj = asn1Is.readObject();
		} catch (IOException e) {
			throw new CryptoException(CryptoException.SIGN_ERROR, "error occured because the value passed is malforemd.", e);
		} finally{
			try {
				asn1Is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			cmsSignedData = new CMSSignedData(ContentInfo.getInstance(contentInfoObj));
		} catch (CMSException e) {
			throw new CryptoException(CryptoException.SIGN_ERROR, "error occured while generating general sign data from ContentInfo.", e);
		}
		
		try {
			// Takes the ContentInfo, goes to its explicit content, and DER-encodes that alone, so
			// the returned bytes begin with the SignedData SEQUENCE and carry no content-type OID.
			signValue = cmsSignedData.toASN1Structure().getContent().toASN1Primitive().getEncoded("DER"); 
		} catch (IOException e) {
			throw new CryptoException(CryptoException.SIGN_ERROR, "error occured while generating der encoded value of content in ContentInfo", e);
		} 
		
		return signValue;
	}

	@Override
	public byte[] genContentInfo(byte[] signData) throws CryptoException {
		byte[] result = null;
		SignedData signedData = null;
		try {
			// SignedData.getInstance throws IllegalArgumentException when the structure does not
			// match, so that is reported as a parse error too.
			signedData = SignedData.getInstance(ASN1Primitive.fromByteArray(signData));
		} catch (IOException | IllegalArgumentException e) {
			throw new CryptoException(CryptoException.SIGN_ERROR, "error occured while parsing signed data.", e);
		}
		// Restores the signedData wrapper that genContent removed.
		ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, signedData);
		
		try {
			result = contentInfo.getEncoded("DER");
		} catch (IOException e) {
			throw new CryptoException(CryptoException.SIGN_ERROR, "error occured while generating der encoded value of ContentInfo object.", e);
		}
		
		return result;
	}

}
