/*
 * Builds DER-encoded OCSP requests with Bouncy Castle for one or several target certificates. For
 * each target, the issuer is found among the configured issuer certificates by matching the
 * target's authority key identifier against each candidate's subject key identifier. A
 * CertificateID is then computed and added to one shared OCSPReqBuilder, and an
 * OcspSingleRequestInfo records the serial and issuer key hash. After all CertIDs are added,
 * request extensions (nonce, acceptable response type) are set, and the builder is either signed
 * through makeSignature, which also sets the requestor name, or built unsigned. makeExtensions
 * stores its nonce in the inherited nonce field, which is then copied into the returned
 * OcspRequestMessage, so it must run before the message is created.
 */
package com.bradezo.crypto.ocsp.request;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import com.bradezo.crypto.ocsp.OcspConfig;
import com.bradezo.crypto.ocsp.OcspException;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import com.bradezo.util.X509CertUtils;
import com.bradezo.provider.jce.provider.BradezoProvider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class OcspRequestGeneratorImpl extends OcspRequestGenerator {
	static {
		// Runs once when the class loads, so the provider is registered before any instance signs;
		// Security.addProvider does nothing and returns -1 if a provider with the same name is
		// already installed.
		Security.addProvider(new BradezoProvider());
	}
	
	/**
	 * A null config is accepted here, but every public path checks it and throws
	 * OCSP_INITIALIZED_FAIL.
	 */
	public OcspRequestGeneratorImpl(OcspConfig ocspConfig) {
		this.ocspConfig = ocspConfig;
	}
	
	/**
	 * Pairs oids and values by index, so both vectors must be the same size and values must hold
	 * X509Extension objects; getParsedValue turns each extension's octets back into an ASN.1
	 * object, which addExtension then encodes again as the extension value.
	 */
	private Extensions generateExtensions(Vector oids, Vector values)
		throws IOException{
        ExtensionsGenerator  extsGenerator = new ExtensionsGenerator();
        
		for (int i=0; i!=oids.size(); i++) {
        	extsGenerator.addExtension(
        			(ASN1ObjectIdentifier)oids.get(i),
        			((X509Extension)values.get(i)).isCritical(),
        			((X509Extension)values.get(i)).getParsedValue());
		}
        return extsGenerator.generate();
    }
	
	@Override
	protected X509Certificate findIssuerCert(X509Certificate targetCert) throws OcspException {
		if(ocspConfig == null) {
			throw new OcspException(OcspException.OCSP_INITIALIZED_FAIL,
					"ocsp config info is null. Probably ocsp initializeation would have been failed.");
		}
		
		X509Certificate result = null;
		TBSCertificateStructure tcs;
		try {
			tcs = TBSCertificateStructure.getInstance(targetCert.getTBSCertificate());
		} catch (CertificateEncodingException e) {
			throw new OcspException(OcspException.TARGET_CERT_PARSING_FAIL,
					"error has occured while parsing target certificate.", e);
		}
		
		X509Extensions x509Exts = tcs.getExtensions();
		// Certificates without an extensions block (such as v1) have no extensions at all, so this
		// is null-checked before the lookup.
		X509Extension x509Ext = x509Exts == null ? null : x509Exts.getExtension(X509Extension.authorityKeyIdentifier);
		if(x509Ext == null) {
			throw new OcspException(OcspException.ISSUER_CERT_NOT_FOUND, "issuer certificate of target certficate is not found(no authority key identifier)");
		}
		
		byte[] akiData = null;
		try {
			// getValue is the OCTET STRING that wraps the extension value, and
			// AuthorityKeyIdentifierStructure expects the DER encoding of that OCTET STRING,
			// including its tag and length, rather than the inner bytes.
			akiData = x509Ext.getValue().getEncoded("DER");
		} catch (IOException e) {
			throw new OcspException(OcspException.AUTHORITY_KEY_ID_EXT_ENCODING_ERROR,
					"errror has occured while getting DER-encoded form of authority key identifier extension.\n" + e.getMessage(), e);
		} 
		
		AuthorityKeyIdentifier authKeyIdf = null;
		try {
			authKeyIdf = new AuthorityKeyIdentifierStructure(akiData);
		} catch (IOException e) {
			throw new OcspException(OcspException.AUTHORITY_KEY_ID_EXT_VALUE_PARSING_ERROR,
					"errror has occured while parsing authority key identifier extension value.\n" + e.getMessage(), e);
		}
		byte[] keyIdf = authKeyIdf.getKeyIdentifier();
		
		// Candidates are tried in config order and the first matching subject key identifier wins.
		for (X509Certificate issuerCert:ocspConfig.getIssuerCerts()) {
			byte[] subKeyIdfKeyIdf = null;
			try {
				// A parse failure on any candidate aborts the whole lookup instead of skipping
				// that candidate.
				subKeyIdfKeyIdf = getSubjectKeyIdentifier(issuerCert);
			} catch (Exception e) {
				throw new OcspException(OcspException.CANDIDATE_FOR_ISSUER_CERT_PARSING_ERROR,
						"errror has occured while parsing candidate for issuer certificate(bradezo config's ca certs)\n" + e.getMessage(), e);
			}
			
			if(Arrays.equals(subKeyIdfKeyIdf, keyIdf)) {
				result = issuerCert;
				break;
			}
		}
		
		if(result == null) {
			throw new OcspException(OcspException.ISSUER_CERT_NOT_FOUND,
					"issuer certificate of target certficate is not found");
		}
		
		
		
		return result;
	}
	
	/**
	 * Builds a one-entry request: finds the issuer, adds one CertID, adds extensions, then signs
	 * or builds it, and wraps the encoded bytes with the nonce and a one-element info list.
	 */
	@Override
	public OcspRequestMessage genOcspReqMsg(X509Certificate targetCert) throws OcspException {
		if(ocspConfig == null) {
			throw new OcspException(OcspException.OCSP_INITIALIZED_FAIL, 
					"ocsp config info is null. Probably ocsp initializeation would have been failed.");
		}
		
		OCSPReq ocspReq = null;
		OCSPReqBuilder ocspReqBuilder = null;
		
		X509Certificate issuerCert = null;
		// The issuer lookup happens before any building, so a target with no known issuer throws
		// before anything is built.
		issuerCert = findIssuerCert(targetCert);
	
		List<OcspSingleRequestInfo> ocspSingleRequestInfoList = new ArrayList<OcspSingleRequestInfo>();
		OcspSingleRequestInfo ocspSingleRequestInfo = new OcspSingleRequestInfo(targetCert);
		ocspReqBuilder = new OCSPReqBuilder();
		
		// Appends the request entry to the builder and fills in ocspSingleRequestInfo's certId as
		// a side effect.
		makeCertID(ocspReqBuilder, issuerCert, targetCert.getSerialNumber(), ocspSingleRequestInfo);
		
		ocspSingleRequestInfoList.add(ocspSingleRequestInfo);
		
		// Extensions are set after the request entries; makeExtensions also refreshes the nonce
		// field read at message creation.
		makeExtensions(ocspReqBuilder);
		
		if(ocspConfig.isSignOcspReqMsg()) {
			// Only the signing certificate itself is attached to the signed request; no chain is
			// included.
			X509CertificateHolder[] certHolders = new X509CertificateHolder[1];
			try {
				certHolders[0] = X509CertUtils.toX509CertificateHolder(ocspConfig.getOcspReqSignCert());
			} catch (Exception e) {
				throw new OcspException(OcspException.GENERATE_UNSIGNED_OCSP_REQUEST_FAIL, 
						"errror has occured while converting X509CertificateHolder for generating signed ocsp request message.", e);
			}

			ocspReq = (OCSPReq)makeSignature(ocspReqBuilder, certHolders);
		} else {
			try {
				ocspReq = ocspReqBuilder.build();
			} catch (OCSPException e) {
				throw new OcspException(OcspException.GENERATE_UNSIGNED_OCSP_REQUEST_FAIL, 
						"errror has occured while generating unsigned ocsp request message.", e);
			}
		}
		
		OcspRequestMessage ocspReqMsg = null;
		try {
			// nonce is the field that makeExtensions assigned during this call when nonces are
			// enabled in the config.
			ocspReqMsg = new OcspRequestMessage(ocspReq.getEncoded(), nonce, ocspSingleRequestInfoList);
		} catch (IOException e) {
			throw new OcspException(OcspException.GENERATE_OCSP_REQ_MESSAGE_FAIL, 
					"errror has occured while generating OcspRequestMessage object.", e);
		}
		
		return ocspReqMsg;
	}
	
	/**
	 * Same flow as the single-target version, but it puts one request entry per target into one
	 * OCSPReqBuilder, in array order, with the info list kept in the same order.
	 */
	@Override
	public OcspRequestMessage genOcspReqMsg(X509Certificate[] targetCerts) throws OcspException {		
		OCSPReq ocspReq = null;		
		OCSPReqBuilder gen = new OCSPReqBuilder();
		
		if(ocspConfig == null) {
			throw new OcspException(OcspException.OCSP_INITIALIZED_FAIL, 
					"ocsp config info is null. Probably ocsp initializeation would have been failed.");
		}
		
		
		List<OcspSingleRequestInfo> ocspSingleRequestInfoList = new ArrayList<OcspSingleRequestInfo>();
		
		// If the issuer lookup fails for any one target, the whole batch fails with its exception.
		for(X509Certificate targetCert:targetCerts) {
			X509Certificate issuerCert = findIssuerCert(targetCert);
			
			OcspSingleRequestInfo ocspSingleRequestInfo = new OcspSingleRequestInfo(targetCert);
			makeCertID(gen, issuerCert, targetCert.getSerialNumber(), ocspSingleRequestInfo);
			
			ocspSingleRequestInfoList.add(ocspSingleRequestInfo);		
		}

		
		makeExtensions(gen);
		
		if(ocspConfig.isSignOcspReqMsg()) {
			X509CertificateHolder[] certHolders = new X509CertificateHolder[1];
			try {
				certHolders[0] = X509CertUtils.toX509CertificateHolder(ocspConfig.getOcspReqSignCert());
			} catch (Exception e) {
				throw new OcspException(OcspException.GENERATE_UNSIGNED_OCSP_REQUEST_FAIL, 
						"errror has occured while converting X509CertificateHolder for generating signed ocsp request message.", e);
			}
			
			ocspReq = (OCSPReq)makeSignature(gen, certHolders);
		} else {
			try {
				ocspReq = gen.build();
			} catch (OCSPException e) {
				throw new OcspException(OcspException.GENERATE_UNSIGNED_OCSP_REQUEST_FAIL, 
						"errror has occured while generating unsigned ocsp request message.", e);
			}
		}
		
		OcspRequestMessage ocspReqMsg = null;
		try {
			ocspReqMsg = new OcspRequestMessage(ocspReq.getEncoded(), nonce, ocspSingleRequestInfoList);
		} catch (IOException e) {
			throw new OcspException(OcspException.GENERATE_OCSP_REQ_MESSAGE_FAIL, 
					"errror has occured while generating OcspRequestMessage object.", e);
		}
		
		return ocspReqMsg;
	}
	
	/**
	 * Returns null when the certificate has no extensions or no subject key identifier; otherwise
	 * it parses the extension's inner octets, the DER of the SubjectKeyIdentifier, and returns the
	 * raw key identifier bytes.
	 */
	@Override
	byte[] getSubjectKeyIdentifier(X509Certificate cert) throws CertificateEncodingException, IOException {
		TBSCertificateStructure tcs = TBSCertificateStructure.getInstance(cert.getTBSCertificate());
		
		X509Extensions x509Exts = tcs.getExtensions();
		
		if(x509Exts == null) {
			return null;
		}

		X509Extension x509Ext = x509Exts.getExtension(X509Extension.subjectKeyIdentifier);
		
		if(x509Ext == null) {
			return null;
		}
		
		ASN1OctetString oct = x509Ext.getValue();
		SubjectKeyIdentifier subKeyIdf = SubjectKeyIdentifier.getInstance(ASN1Primitive.fromByteArray(oct.getOctets()));

		return subKeyIdf.getKeyIdentifier();
	}

	
	/**
	 * Hashes the issuer's name and public key into a CertificateID for the given serial, appends
	 * it to the builder, and records serial bytes plus issuer key hash in ocspSingleRequestInfo.
	 */
	@Override
	protected void makeCertID(Object ocspReqGenBuilder, X509Certificate issuerCert, BigInteger serialNumber, OcspSingleRequestInfo ocspSingleRequestInfo) throws OcspException{
		OCSPReqBuilder ocspReqBuilder = (OCSPReqBuilder) ocspReqGenBuilder;
		
		AlgorithmIdentifier hashAlgIdf = null;
		
		// The match is exact apart from case: "sha256" selects SHA-256, but "SHA-256" or any other
		// value falls back to SHA-1.
		if(ocspConfig.getCertIdHashAlgorithm().equalsIgnoreCase("SHA256")) {
			hashAlgIdf = new AlgorithmIdentifier(org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256, org.bouncycastle.asn1.DERNull.INSTANCE);
		} else {
			hashAlgIdf = CertificateID.HASH_SHA1;
		}

		CertificateID certId;
		try {
			// CertificateID computes both issuer hashes with this calculator, so the chosen
			// algorithm also sets the key hash length (20 bytes for SHA-1, 32 for SHA-256).
			DigestCalculator dc = new BcDigestCalculatorProvider().get(hashAlgIdf);
			X509CertificateHolder x509CertHolder = new X509CertificateHolder(issuerCert.getEncoded());
			certId = new CertificateID(
					dc, x509CertHolder, serialNumber);
		} catch (OCSPException e) {
			throw new OcspException(OcspException.GENERATE_CERT_ID_FAIL, 
					"errror has occured while generating certificate id.", e);
		} catch (OperatorCreationException e) {
			throw new OcspException(OcspException.GENERATE_CERT_ID_FAIL, 
					"errror has occured while generating certificate id.", e);
		} catch (CertificateEncodingException e) {
			throw new OcspException(OcspException.GENERATE_CERT_ID_FAIL, 
					"errror has occured while generating certificate id.", e);
		} catch (IOException e) {
			throw new OcspException(OcspException.GENERATE_CERT_ID_FAIL, 
					"errror has occured while generating certificate id.", e);
		}

		// certId is serial followed by key hash; e.g. serial 255 gives two's-complement bytes
		// {0x00,0xFF}, so with SHA-256 the stored value is 2 + 32 = 34 bytes.
		ocspSingleRequestInfo.setCertId(certId.getSerialNumber().toByteArray(), certId.getIssuerKeyHash());
		
		ocspReqBuilder.addRequest(certId);
	}

	/**
	 * Collects the optional nonce and acceptable-response-type extensions into parallel vectors,
	 * then always sets request extensions on the builder, even when both vectors are empty.
	 */
	@Override
	protected void makeExtensions(Object ocspReqGenBuilder) throws OcspException {	
		OCSPReqBuilder ocspReqBuilder = (OCSPReqBuilder) ocspReqGenBuilder;
		
		Vector<ASN1ObjectIdentifier> oids = new Vector<ASN1ObjectIdentifier>();
		Vector<X509Extension> values = new Vector<X509Extension>();
		
		if(ocspConfig == null) {
			throw new OcspException(OcspException.OCSP_INITIALIZED_FAIL, 
					"ocsp config info is null. Probably ocsp initializeation would have been failed.");
		}
		
		if(ocspConfig.isUseNonce()) {
			// A fresh 20-byte random nonce is made on each call, so every generated request
			// carries a different nonce.
			byte[] nonceData = new byte[20];
			SecureRandom rand = new SecureRandom();
			rand.nextBytes(nonceData);
			
			oids.addElement(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			try {
				// The extension value is wrapped twice: the inner OCTET STRING is the nonce
				// itself, and the outer one carries its DER encoding as the extension's extnValue;
				// the extension is non-critical.
				values.addElement(new X509Extension(false, new DEROctetString(new DEROctetString(nonceData))));
			} catch (Exception e) {
				throw new OcspException(OcspException.OCSP_NONCE_EXT_ENCODING_ERROR, 
						"errror has occured while getting ASN1-encoded form of ocsp nonce extension.\n" + e.getMessage(), e);
			}
			
			// Assigned only after encoding has succeeded, so a failed encoding leaves the previous
			// field value unchanged.
			nonce = nonceData;
		}
		
		if(ocspConfig.getResponseType() != null) {
			// Only "basic" (case-insensitive) adds the extension, whose value is a SEQUENCE
			// holding the basic-response OID; any other non-null value adds nothing.
			if(ocspConfig.getResponseType().equalsIgnoreCase("basic")) {
				oids.addElement(OCSPObjectIdentifiers.id_pkix_ocsp_response); 		
				try {
					ASN1Sequence asn1Seq = new DERSequence(
							OCSPObjectIdentifiers.id_pkix_ocsp_basic.toASN1Primitive());
					values.addElement(new X509Extension(false, new DEROctetString(asn1Seq.getEncoded())));
				} catch (IOException e) {
					throw new OcspException(OcspException.ACCEPTABLE_RESPONSE_TYPE_EXT_ENCODING_ERROR, 
							"errror has occured while getting ASN1-encoded form of acceptable response type extenstion.\n" + e.getMessage(), e);
				}
			}
		}
		
		try {
			ocspReqBuilder.setRequestExtensions(generateExtensions(oids, values));
		} catch (IOException e) {
			throw new OcspException(OcspException.ACCEPTABLE_RESPONSE_TYPE_EXT_ENCODING_ERROR, 
					"errror has occured while getting ASN1-encoded form of acceptable response type extenstion.\n" + e.getMessage(), e);
		}

	}
	
	
	/**
	 * Sets the requestor name to the signing certificate's subject; it is called only from
	 * makeSignature, so unsigned requests carry no requestor name.
	 */
	@Override
	protected void makeRequestName(Object ocspReqGenBuilder) throws OcspException {
		
		if(ocspConfig == null) {
			throw new OcspException(OcspException.OCSP_INITIALIZED_FAIL, 
					"ocsp config info is null. Probably ocsp initializeation would have been failed.");
		}
		
		OCSPReqBuilder ocspReqBuilder = (OCSPReqBuilder) ocspReqGenBuilder;
		
		ocspReqBuilder.setRequestorName(
				JcaX500NameUtil.getX500Name(ocspConfig.getOcspReqSignCert().getSubjectX500Principal()));
		

	}
	
	/**
	 * The casts sit outside the try, so passing anything other than an OCSPReqBuilder and an
	 * X509CertificateHolder array raises ClassCastException rather than OcspException; callers
	 * cast the returned Object to OCSPReq.
	 */
	@Override
	protected Object makeSignature(Object ocspReqGenBuilder, Object[] x509Certs) throws OcspException {
		makeRequestName(ocspReqGenBuilder);
		
		OCSPReqBuilder ocspReqBuilder = (OCSPReqBuilder) ocspReqGenBuilder;
		X509CertificateHolder[] x509CertHolders = (X509CertificateHolder[])x509Certs;
		
		try {
			// Builds the signer from the configured algorithm name and private key through the JCA
			// provider named "Bradezo"; any failure while creating the signer or building the
			// request is reported as GENERATE_SIGNED_OCSP_REQUEST_FAIL.
			ContentSigner contentSigner = new JcaContentSignerBuilder(ocspConfig.getSignatureAlgorithm()).
					setProvider("Bradezo").build(ocspConfig.getOcspSignPriKey());
			return ocspReqBuilder.build(contentSigner, x509CertHolders);
		} catch (Exception e) {
			throw new OcspException(OcspException.GENERATE_SIGNED_OCSP_REQUEST_FAIL, 
					"errror has occured while generating sigend ocsp request message.", e);
		}
	}
}
