/*
 * Parses PKCS#7/CMS signed data and renders it as a tab-indented text report. The report covers
 * content type, version, encapsulated content, each certificate's issuer, subject and serial, and
 * each signer's identifier, algorithms, signed attributes and hex signature. dumpAsString takes
 * Base64 of a full ContentInfo. dumpNoContentInfoAsString takes raw DER of a bare SignedData and
 * wraps it first. Both use toOIDName for readable labels and getX509CertList for certificate
 * conversion. Neither method throws: any exception is printed and its toString is returned in
 * place of the report.
 */
package com.bradezo.crypto;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.util.Store;
import com.bradezo.util.Base64;
import com.bradezo.util.Hex;
import com.bradezo.provider.jce.provider.BradezoProvider;

import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <b>전자서명 정보 덤프 연산자</b> 
 * <dl>
 * <ul>
 * <li>전달된 전자서명 데이터의 정보를 사람이 읽을수 있는 문자열형태로 반환</li>
 * </ul>
 * </dl>
 */
public class PKCS7Dump{
	static {
		// getX509CertList asks the certificate converter for the provider named "Bradezo", which
		// works only after this registration.
		Security.addProvider(new BradezoProvider());
	}

	/**
	 * <b>전자서명 정보를 덤프하여 반환</b>
	 * <dl>
	 * <dd><ul>
	 * <li>BASE64로 인코딩된 PKCS7형식의 전자서명 데이터를 사람이 읽을수 있는 문자열로 반환(UTF-8)</li>
	 * </ul></dd>
	 * </dl>
	 *
	 * @param String : PKCS#7 포맷의 전자서명 데이터
	 * @return String : 전자서명 데이터 상세정보
	 */
    public static String dumpAsString(String pkcs7) {
    	// UTF-8 is used only to turn the embedded content bytes into text.
    	return dumpAsString(pkcs7, "UTF-8");
    }
    
	 /**
	 * <b>전자서명 정보를 덤프하여 반환</b>
	 * <dl>
	 * <dd><ul>
	 * <li>BASE64로 인코딩된 PKCS7형식의 전자서명 데이터를 사람이 읽을수 있는 문자열로 반환</li>
	 * </ul></dd>
	 * </dl>
	 *
	 * @param String  : PKCS#7 포맷의 전자서명 데이터
	 * @param String : 문자열 인코딩
	 * @return String : 전자서명 데이터 상세정보
	 */
    public static String dumpAsString(String pkcs7, String charsetName) {

        try {
        	// This constructor expects a full ContentInfo, so a bare SignedData such as
        	// genContent's output fails here and should go to dumpNoContentInfoAsString.
        	CMSSignedData cmsSignedData = new CMSSignedData(Base64.decode(pkcs7));
        	
        	StringBuffer sb = new StringBuffer();
        	sb.append("ContentType: ");
        	sb.append(cmsSignedData.toASN1Structure().getContentType());
        	// toOIDName returns null for OIDs outside its table, so the label reads "(null)". For
        	// the signedData OID the line reads "1.2.840.113549.1.7.2(signedData)".
        	sb.append("(" + toOIDName(cmsSignedData.toASN1Structure().getContentType().toString()) + ")");
        	sb.append("\n");
        	sb.append("SignedData: ");
        	sb.append("\n");
        	
        	//PKCS7 SignedData    - version
        	sb.append("\tVersion: ");
        	sb.append(cmsSignedData.getVersion());
        	sb.append("\n");
        	
        	//PKCS7 SignedData    - ContentInfo(Contents)
        	sb.append("\tContentInfo: ");
        	sb.append("\n");
        	sb.append("\t\tContentType: ");
        	sb.append(cmsSignedData.getSignedContentTypeOID());
        	sb.append("(" + toOIDName(cmsSignedData.getSignedContentTypeOID().toString()) + ")");
        	sb.append("\n");
        	sb.append("\t\tContent: ");
        	
        	// Detached signatures have no signed content and print an empty value. An unknown
        	// charsetName throws, and the outer catch then replaces the whole report with the
        	// error text.
        	sb.append(cmsSignedData.getSignedContent() == null ? "" : new String((byte[])cmsSignedData.getSignedContent().getContent(), charsetName));
        	
        	sb.append("\n");
        	
        	//PKCS7 SignedData    - Certificate
        	sb.append("\tCertificates: ");
        	sb.append("\n");
			Store store = cmsSignedData.getCertificates();
			// Certificates come from the SignedData's own certificate set. This list need not
			// match the signers printed below.
			List x509CertList = getX509CertList(store);
			
			for( int i=0; i<x509CertList.size(); i++ ){
				X509Certificate x509Cert = (X509Certificate) x509CertList.get(i);		

				sb.append("\t\tIssuer: ");
				sb.append(x509Cert.getIssuerX500Principal());
				sb.append("\n");
				sb.append("\t\tSubject: ");
				sb.append(x509Cert.getSubjectX500Principal());
				sb.append("\n");
				sb.append("\t\tSerialNumber: ");
				sb.append(x509Cert.getSerialNumber());
				sb.append("\n");
			}
        	
        	//PKCS7 SignedData    - signerInfos
        	sb.append("\tSignerInfos: ");
        	sb.append("\n");
        	SignerInformationStore signers = cmsSignedData.getSignerInfos();
        	// Every SignerInfo is printed in the same layout. With no signers, only the
        	// "SignerInfos:" header appears.
        	Collection ci = signers.getSigners();
        	Iterator it = ci.iterator();
        	while (it.hasNext()) {
        		SignerInformation signer = (SignerInformation) it.next();
        		
        		//PKCS7 SignedData    - signerInfos - Version
        		sb.append("\t\tVersion: ");
        		sb.append(signer.getVersion());
        		sb.append("\n");
        		
        		//PKCS7 SignedData    - signerInfos - issuerAndSerialNumber
        		sb.append("\t\tIssuerAndSerialNumber: ");
        		sb.append("\n");
        		sb.append("\t\t\tIssuer: ");
        		// These come from the signer identifier. A signer identified by key identifier
        		// rather than issuer and serial would print null here.
        		sb.append(signer.getSID().getIssuer());
        		sb.append("\n");
        		sb.append("\t\t\tSerialNumber: ");
        		sb.append(signer.getSID().getSerialNumber());
        		sb.append("\n");
        		
        		//PKCS7 SignedData    - signerInfos - digestAlgorithm
        		sb.append("\t\tDigestAlgorithm: ");
        		sb.append(signer.getDigestAlgOID());
        		sb.append("(" + toOIDName(signer.getDigestAlgOID().toString()) + ")");
        		sb.append("\n");
        		
        		//PKCS7 SignedData    - signerInfos - auth attributes
        		AttributeTable signedAttrs = signer.getSignedAttributes();
        		
        		// With no signed attributes, the whole SignedAttributes section is left out rather
        		// than printed empty.
        		if (signedAttrs != null && signedAttrs.size() > 0) {
        			// The Hashtable is keyed by attribute OID, so the print order follows hash
        			// order, not the encoded order.
        			Hashtable ht = signedAttrs.toHashtable();
        			sb.append("\t\tSignedAttributes: ");
        			sb.append("\n");
        			for( Iterator iter = ht.entrySet().iterator(); iter.hasNext(); ) {
        				Map.Entry me = (Map.Entry)iter.next();
        				sb.append("\t\t\t" + toOIDName(((ASN1ObjectIdentifier)me.getKey()).getId()));
        				// Each value set is printed through its ASN.1 toString, not decoded into a
        				// readable form.
        				sb.append(":" + ((Attribute)me.getValue()).getAttrValues());
        				sb.append("\n");
        			}
        		}
        		
        		//PKCS7 SignedData    - signerInfos - digestEncryptionAlgorithm
        		sb.append("\t\tDigestEncryptionAlgorithm: ");
        		sb.append(signer.getEncryptionAlgOID());
        		sb.append("(" + toOIDName(signer.getEncryptionAlgOID().toString()) + ")");
        		sb.append("\n");
        		
        		//PKCS7 SignedData    - signerInfos -encryptedDigest
        		sb.append("\t\tEncryptedDigest: ");
        		// The raw signature bytes are shown as lowercase-free hex text produced by
        		// Hex.encode.
        		sb.append(new String(Hex.encode(signer.getSignature())));
        		sb.append("\n");
        		
        		// A blank line separates one signer's block from the next.
        		sb.append("\n");
        	}
        	return sb.toString();
        } catch (Exception e) {
        	e.printStackTrace();
        	// Callers get the exception text in place of a report, so a failure can only be told
        	// apart by its content.
        	return e.toString();
        }
    }
    
    
    /**
     * Dumps a bare SignedData given as raw DER, not Base64, such as genContent produces. Unlike
     * dumpAsString it prints no top-level ContentType line, and it decodes content with the
     * platform default charset.
     */
    public static String dumpNoContentInfoAsString(byte[] noContentInfoPkcs7) {
    	SignedData signedData = null;
    	CMSSignedData cmsSignedData = null;
    	ContentInfo contentInfo = null;
    	
    	StringBuffer sb = null;
        try {
        	signedData = SignedData.getInstance(ASN1Primitive.fromByteArray(noContentInfoPkcs7));
        	// Wrapping under the signedData type lets CMSSignedData parse the bare structure, the
        	// same step genContentInfo performs.
        	contentInfo =  new ContentInfo(CMSObjectIdentifiers.signedData, signedData);
        	cmsSignedData = new CMSSignedData(contentInfo);
        	
        	sb = new StringBuffer();
        	
        	sb.append("SignedData: ");
        	sb.append("\n");
        	
        	//PKCS7 SignedData    - version
        	sb.append("\tVersion: ");
        	sb.append(cmsSignedData.getVersion());
        	sb.append("\n");
        	
        	//PKCS7 SignedData    - ContentInfo(Contents)
        	sb.append("\tContentInfo: ");
        	sb.append("\n");
        	sb.append("\t\tContentType: ");
        	sb.append(cmsSignedData.getSignedContentTypeOID());
        	sb.append("(" + toOIDName(cmsSignedData.getSignedContentTypeOID().toString()) + ")");
        	sb.append("\n");
        	sb.append("\t\tContent: ");
        	// new String without a charset uses the platform default, so the output can differ
        	// between machines.
        	sb.append(cmsSignedData.getSignedContent() == null ? "" : new String((byte[])cmsSignedData.getSignedContent().getContent()));
        	
        	sb.append("\n");
        	
        	//PKCS7 SignedData    - Certificate
        	sb.append("\tCertificates: ");
        	sb.append("\n");
			Store store = cmsSignedData.getCertificates();
			List x509CertList = getX509CertList(store);
			
			for( int i=0; i<x509CertList.size(); i++ ){
				X509Certificate x509Cert = (X509Certificate) x509CertList.get(i);		

				sb.append("\t\tIssuer: ");
				sb.append(x509Cert.getIssuerX500Principal());
				sb.append("\n");
				sb.append("\t\tSubject: ");
				sb.append(x509Cert.getSubjectX500Principal());
				sb.append("\n");
				sb.append("\t\tSerialNumber: ");
				sb.append(x509Cert.getSerialNumber());
				sb.append("\n");
			}
        	
        	//PKCS7 SignedData    - signerInfos
        	sb.append("\tSignerInfos: ");
        	sb.append("\n");
        	SignerInformationStore signers = cmsSignedData.getSignerInfos();
        	Collection ci = signers.getSigners();
        	Iterator it = ci.iterator();
        	while (it.hasNext()) {
        		SignerInformation signer = (SignerInformation) it.next();
        		
        		//PKCS7 SignedData    - signerInfos - Version
        		sb.append("\t\tVersion: ");
        		sb.append(signer.getVersion());
        		sb.append("\n");
        		
        		//PKCS7 SignedData    - signerInfos - issuerAndSerialNumber
        		sb.append("\t\tIssuerAndSerialNumber: ");
        		sb.append("\n");
        		sb.append("\t\t\tIssuer: ");
        		sb.append(signer.getSID().getIssuer());
        		sb.append("\n");
        		sb.append("\t\t\tSerialNumber: ");
        		sb.append(signer.getSID().getSerialNumber());
        		sb.append("\n");
        		
        		//PKCS7 SignedData    - signerInfos - digestAlgorithm
        		sb.append("\t\tDigestAlgorithm: ");
        		sb.append(signer.getDigestAlgOID());
        		sb.append("(" + toOIDName(signer.getDigestAlgOID().toString()) + ")");
        		sb.append("\n");
        		
        		//PKCS7 SignedData    - signerInfos - auth attributes
        		AttributeTable signedAttrs = signer.getSignedAttributes();
        		
        		if (signedAttrs != null && signedAttrs.size() > 0) {
        			Hashtable ht = signedAttrs.toHashtable();
        			sb.append("\t\tSignedAttributes: ");
        			sb.append("\n");
        			for( Iterator iter = ht.entrySet().iterator(); iter.hasNext(); ) {
        				Map.Entry me = (Map.Entry)iter.next();
        				sb.append("\t\t\t" + toOIDName(((ASN1ObjectIdentifier)me.getKey()).getId()));
        				sb.append(":" + ((Attribute)me.getValue()).getAttrValues());
        				sb.append("\n");
        			}
        		}
        		
        		//PKCS7 SignedData    - signerInfos - digestEncryptionAlgorithm
        		sb.append("\t\tDigestEncryptionAlgorithm: ");
        		sb.append(signer.getEncryptionAlgOID());
        		sb.append("(" + toOIDName(signer.getEncryptionAlgOID().toString()) + ")");
        		sb.append("\n");
        		
        		//PKCS7 SignedData    - signerInfos -encryptedDigest
        		sb.append("\t\tEncryptedDigest: ");
        		sb.append(new String(Hex.encode(signer.getSignature())));
        		sb.append("\n");
        		
        		sb.append("\n");
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	return e.toString();
        }
        // Reached only on success. Any failure has already returned the exception text.
        return sb.toString();
    }
    
    /**
     * Fixed lookup from dotted OID strings to display names. Any OID not listed returns null, for
     * example a SHA-512 digest OID, and that prints as the text "null" in the report.
     */
    private static String toOIDName(String oid) {
    	if(oid.equals("1.2.840.113549.1.7.2")) {        		
    		return "signedData";
    	} else if(oid.equals("1.2.840.113549.1.7.1")) {        		
    		return "data";
    	} else if(oid.equals("1.3.14.3.2.26")) {        		
    		return "SHA-1";
    	} else if(oid.equals("1.2.840.113549.1.1.1")) {        		
    		return "RSA encryption";
    	} else if(oid.equals("2.16.840.1.101.3.4.2.1")) {        		
    		return "SHA-256";
    	} else if(oid.equals("1.2.840.113549.1.9.4")) {
    		return "messageDigest";
    	} else if(oid.equals("1.2.840.113549.1.9.3")) {
    		return "contentType";
    	} else if(oid.equals("1.2.840.113549.1.9.5")) {
    		return "Signing Time";
    	} else if (oid.equals("1.2.410.200004.1.21")) {
    		return "KCDSA1";
    	} else {
    		return null;
    	} 	
    }
    /**
	 * <b>전자서명 X509 인증서 객체 리스트 반환</b>
	 * <dl>
	 * <dd><ul>
	 * <li>X509Certificate 형식의 인증서 리스트 반환</li>
	 * </ul></dd>
	 * </dl>
	 *
	 * @param Store  : CMSSignedData 객체의 인증서 Store
	 * @return List : 전자서명 인증서리스트( X509Certificate 형식 )
	 */
    private static List getX509CertList(Store certStore) throws CertificateException {
		
		List x509CertList = new ArrayList();
		// A null selector makes the store return all of its certificates.
		Collection certCollection = certStore.getMatches(null);
		Iterator certIt = certCollection.iterator();
		
		while ( certIt.hasNext() ) {
			
			X509CertificateHolder certHolder = (X509CertificateHolder)certIt.next();
			// Each certificate holder is converted through the registered provider. A conversion
			// failure throws CertificateException, which reaches the dump methods' catch.
			X509Certificate x509Cert = new JcaX509CertificateConverter().setProvider("Bradezo").getCertificate(certHolder);
			x509CertList.add(x509Cert);
			
		}
		
		return x509CertList;
	}
}
