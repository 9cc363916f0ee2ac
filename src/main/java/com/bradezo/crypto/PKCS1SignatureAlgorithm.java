/*
 * Maps each supported RSA signature scheme to the algorithm name that Signature.getInstance
 * lookups use.
 */
package com.bradezo.crypto;

public enum PKCS1SignatureAlgorithm {
	PKCS1_V15_SHA256("SHA256WithRSA"),
	
	//RSASSA-PSS
	PSS_SHA256_MGF_SHA256("SHA256WithRSAAndMGF1");
	
	
	private String sigAlg;
	
	private PKCS1SignatureAlgorithm(String sigAlg){
		this.sigAlg = sigAlg;
	}
	
	public String getSigAlg() {
		return sigAlg;
	}
}
