/*
 * Links a target certificate to the CertID data sent for it. The constructor fingerprints the
 * target's encoded public key with SHA-1, and setCertId stores serial bytes followed by issuer key
 * hash.
 */
package com.bradezo.crypto.ocsp.request;

import com.bradezo.crypto.ocsp.OcspException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class OcspSingleRequestInfo {
	
	private byte[] tagetCertInfo;
	private byte[] certId;

	public OcspSingleRequestInfo(X509Certificate targetCert) throws OcspException{
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(targetCert.getPublicKey().getEncoded());
			tagetCertInfo = md.digest();
		} catch (NoSuchAlgorithmException e1) {
			throw new OcspException(OcspException.GENERATE_OCSP_SINGLE_REQUEST_INFO_FAIL, 
					"errror has occured while generating ocsp single request info.\n" + e1.getMessage(), e1);
		} 
	}
	
	/**
	 * Concatenation means serial and hash can be split again only if the hash length is known.
	 */
	public void setCertId(byte[] serialNumber, byte[] keyHashData) {
		certId = new byte[serialNumber.length + keyHashData.length];
		System.arraycopy(serialNumber, 0, certId, 0, serialNumber.length);
		System.arraycopy(keyHashData, 0, certId, serialNumber.length, keyHashData.length);
	}
	
	/**
	 * Returns the stored certId only when the given certificate's public key has the same SHA-1
	 * fingerprint, so any certificate sharing that key matches; otherwise it returns null.
	 */
	public byte[] getCertId(X509Certificate targetCert) throws OcspException{
		byte[] certInfo = null;
		byte[] result = null;
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(targetCert.getPublicKey().getEncoded());
			certInfo = md.digest();
		} catch (NoSuchAlgorithmException e1) {
			throw new OcspException(OcspException.GET_CERT_ID_FAIL, 
					"errror has occured while getting cert id from ocsp single request info.\n" + e1.getMessage(), e1);
		} 
		
		if(Arrays.equals(tagetCertInfo, certInfo)) {
			result = certId;
		}
		
		return result;
	}
	
}
