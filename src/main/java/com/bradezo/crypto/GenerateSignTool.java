/*
 * Loads a server signing key and certificate from configuration and produces DER-encoded CMS
 * SignedData. The data is either encapsulated, or left detached with a caller-supplied SHA-256
 * digest. It can also add a signer to an existing detached SignedData, and check that all of its
 * signers verify and agree on one message digest. Configuration entry points call
 * loadPrivateKeyAndX509CertificateByConfiguration and then hand the key and certificate to the
 * matching builder. Key passwords in configuration are stored encrypted: decryptRawPassword
 * reverses encryptRawPassword using a SEED key and IV that are derived once into static fields.
 */
package com.bradezo.crypto;

import com.bradezo.BradezoConfig;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import com.bradezo.provider.jce.provider.BradezoProvider;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GenerateSignTool {
	/**
	 * JCE provider used by the explicit-provider lookups below. The static block also registers it
	 * with Security, so that lookups by provider name, such as setProvider with a string, can find
	 * it.
	 */
	public static Provider provider = new BradezoProvider();
	static {
		Security.addProvider(provider);
	}

	public static PrivateKey generatePrivate(PrivateKeyInfo  pkeyInfo)
			throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
		// Re-encoding the PrivateKeyInfo as DER gives the PKCS#8 form that KeyFactory expects.
		PKCS8EncodedKeySpec p8KeySpec = new PKCS8EncodedKeySpec(pkeyInfo.getEncoded("DER"));

		// The algorithm OID inside the key info chooses the KeyFactory, so any key type the
		// provider supports can be rebuilt.
		KeyFactory keyFact = KeyFactory.getInstance(
	                pkeyInfo.getPrivateKeyAlgorithm().getAlgorithm().getId(), provider);
	        
	        PrivateKey privateKey = keyFact.generatePrivate(p8KeySpec);
	        return privateKey;
	}
	
	/**
	 * Delegates with a null digest algorithm. The three-argument overload does not pass it on, so
	 * the signature algorithm always comes from the certificate.
	 */
	public static byte[] generateSignedDataByConfigurationServerKey(BradezoConfig config, byte[] data) throws CryptoException {
		return generateSignedDataByConfigurationServerKey(config, data, null);
	}

	/**
	 * Pairs the loaded key with its certificate, so that one configuration load returns both.
	 */
	static class PrivateKeyAndX509Certificate {
		PrivateKey privateKey;
		X509Certificate x509certificate;
		PrivateKeyAndX509Certificate(PrivateKey privateKey, X509Certificate x509certificate) {
			this.privateKey = privateKey;
			this.x509certificate = x509certificate;
		}
	}
	
	/**
	 * Reads the certificate path, key path and encrypted key password from configuration. It
	 * decrypts the password, unlocks the key file and returns the key together with the
	 * certificate.
	 */
	static PrivateKeyAndX509Certificate loadPrivateKeyAndX509CertificateByConfiguration(BradezoConfig wizConfig) throws CryptoException  {
		String privPath = wizConfig.getProperty("server.privatekey.path");
		String certPath = wizConfig.getProperty("server.certificate.path");
		String encPassword = wizConfig.getProperty("server.privatekey.password");
		
		try {
			FileInputStream fis = null;
			
			try {
				// The certificate is read before the key, so a missing certificate file is
				// reported first. A null path makes FileInputStream throw NullPointerException,
				// which the outer catch reports as CRYPTOGRAPHY_ERROR rather than
				// CONFIGURATION_ERROR.
				fis = new FileInputStream(certPath);
			} catch (FileNotFoundException e) {
				throw new CryptoException(CryptoException.CONFIGURATION_ERROR, "can NOT find in ["+certPath+"]");
			}
			
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate x509certificate = (X509Certificate) cf.generateCertificate(fis);

			try {
				fis = new FileInputStream(privPath);
			} catch (FileNotFoundException e) {
				throw new CryptoException(CryptoException.CONFIGURATION_ERROR, "can NOT find in ["+privPath+"]");
			}
			
			// If the stored password cannot be decrypted, decryptRawPassword returns null and
			// toCharArray throws NullPointerException, which is reported as CRYPTOGRAPHY_ERROR.
			String password = decryptRawPassword(encPassword);
			PrivateKey privateKey = generatePrivate(PKCS8.decrypt(fis, password.toCharArray()));
			return new PrivateKeyAndX509Certificate(privateKey, x509certificate);
		} catch(Exception e) {
			e.printStackTrace();
			// Rethrowing keeps the CONFIGURATION_ERROR code from the file-not-found branches
			// instead of wrapping it again.
			if (e instanceof CryptoException) {
				throw (CryptoException)e;
			}
			throw new CryptoException(CryptoException.CRYPTOGRAPHY_ERROR, e.getMessage(), e);
		}
	}
	
	/**
	 * The digestAlgorithm argument is not passed on. The signature algorithm comes from
	 * CertUtil.getSigAlgNameForOwnKey(cert).
	 */
	public static byte[] generateSignedDataByConfigurationServerKey(BradezoConfig wizConfig, byte[] data, String digestAlgorithm) throws CryptoException  {
		PrivateKeyAndX509Certificate pkax = loadPrivateKeyAndX509CertificateByConfiguration(wizConfig);
		return generateSignedData(data, pkax.privateKey, pkax.x509certificate);
	}

	/**
	 * Picks a digest name from the size of the certificate's RSA modulus: 2048 bits or more gives
	 * SHA256, and a 1024-bit modulus gives SHA1. Any failure, including a public key that
	 * RSAPublicKey cannot parse, falls back to SHA256.
	 */
	public static final String decideDigestAlgorithm(X509Certificate cert) {
		try {
			Certificate bcCert = Certificate.getInstance(cert.getEncoded());
			RSAPublicKey pubKey = RSAPublicKey.getInstance(bcCert.getSubjectPublicKeyInfo().parsePublicKey());
			return (pubKey.getModulus().bitLength() >= 2048)?"SHA256":"SHA1";
		} catch (Exception e) {
			return "SHA256";
		}
	}
		
	// digestAlgorithm is ignored; the certificate's signature algorithm is used (its digest, with the certificate's own key)
	public static byte[] generateSignedData(byte[] data, PrivateKey privateKey, X509Certificate cert, String digestAlgorithm) throws CryptoException {
		try {
			CMSProcessable msg = new CMSProcessableByteArray(data);
			CMSSignedDataGenerator cmsSignedDataGen = new  CMSSignedDataGenerator();
			cmsSignedDataGen.addSignerInfoGenerator(
					new JcaSimpleSignerInfoGeneratorBuilder().setProvider("Bradezo").build(CertUtil.getSigAlgNameForOwnKey(cert), privateKey, cert));	
			List certList = new ArrayList();
			certList.add(cert);
			
			JcaCertStore jcaCertStore = new JcaCertStore(certList);
			cmsSignedDataGen.addCertificates(jcaCertStore);

			// Passing true encapsulates the content, so the output carries the data as well as the
			// signature.
			CMSSignedData signedData = cmsSignedDataGen.generate((CMSTypedData) msg, true);

			return signedData.toASN1Structure().getEncoded("DER");
		} catch (Exception e) {
			e.printStackTrace();
			throw new CryptoException(CryptoException.SIGN_ERROR, e.getMessage(), e);
		}
	}		

	/**
	 * Produces encapsulated SignedData with one signer and that signer's certificate, so a
	 * receiver can verify it without a separate lookup. Any failure is reported as SIGN_ERROR.
	 */
	public static byte[] generateSignedData(byte[] data, PrivateKey privateKey, X509Certificate cert) throws CryptoException {
		try {
			CMSProcessable msg = new CMSProcessableByteArray(data);
			CMSSignedDataGenerator cmsSignedDataGen = new  CMSSignedDataGenerator();
			cmsSignedDataGen.addSignerInfoGenerator(
					new JcaSimpleSignerInfoGeneratorBuilder().setProvider("Bradezo").build(CertUtil.getSigAlgNameForOwnKey(cert), privateKey, cert));	
			List certList = new ArrayList();
			certList.add(cert);
			
			JcaCertStore jcaCertStore = new JcaCertStore(certList);
			cmsSignedDataGen.addCertificates(jcaCertStore);

			CMSSignedData signedData = cmsSignedDataGen.generate((CMSTypedData) msg, true);

			return signedData.toASN1Structure().getEncoded("DER");
		} catch (Exception e ) {
			e.printStackTrace();
            throw new CryptoException(CryptoException.SIGN_ERROR, e.getMessage(), e);
		}
	}
	
	/**
	 * Loads the key the same way as generateSignedDataByConfigurationServerKey, but signs a
	 * precomputed SHA-256 digest instead of the data.
	 */
	public static byte[] generateSignedDataWithSHA256MDByConfigurationServerKey(BradezoConfig wizConfig, byte[] sha256md) throws CryptoException  {
		PrivateKeyAndX509Certificate pkax = loadPrivateKeyAndX509CertificateByConfiguration(wizConfig);
		return generateSignedDataWithSHA256MD(sha256md, pkax.privateKey, pkax.x509certificate);
	}
	
	/**
	 * Loads the configured signing key and certificate, then adds them as a further signer to the
	 * given detached SignedData.
	 */
	public static byte[] addSignerAtDetachedSignedDataByConfigurationServerKey(BradezoConfig wizConfig, byte[] signedData) throws CryptoException  {
		PrivateKeyAndX509Certificate pkax = loadPrivateKeyAndX509CertificateByConfiguration(wizConfig);
		return addSignerAtDetachedSignedData(signedData, pkax.privateKey, pkax.x509certificate);
	}
	
	/**
	 * Builds detached SignedData over content the caller has already hashed. sha256md must be the
	 * SHA-256 digest of that content, because the signer is fixed to SHA256withRSA.
	 */
	public static byte[] generateSignedDataWithSHA256MD(byte[] sha256md, PrivateKey privateKey, X509Certificate cert) throws CryptoException {
		try {

	        // The supplied table already holds messageDigest and signingTime.
	        // DefaultSignedAttributeTableGenerator keeps these values and adds only the standard
	        // attributes that are missing, so no digest is computed from the absent content.
	        Attribute attr = new Attribute(CMSAttributes.messageDigest,
	                                      new DERSet(new DEROctetString(sha256md)));
	        ASN1EncodableVector v = new ASN1EncodableVector();
	        v.add(attr);
	        attr = new Attribute(CMSAttributes.signingTime,
                    new DERSet(new Time(new Date())));
	        v.add(attr);

		JcaSimpleSignerInfoGeneratorBuilder builder = new JcaSimpleSignerInfoGeneratorBuilder()
                	.setProvider(GenerateSignTool.provider)
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(v)));

	        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

			gen.addSignerInfoGenerator(builder.build("SHA256withRSA", privateKey, cert));
			JcaCertStore certs = new JcaCertStore(Arrays.asList(cert));
			gen.addCertificates(certs);

			// CMSAbsentContent with encapsulation off yields a detached structure. Its signature
			// covers the signed attributes, which embed the supplied digest.
			CMSSignedData signedData = gen.generate(new CMSAbsentContent(), false);

	        return signedData.toASN1Structure().getEncoded("DER");
		} catch (Exception e) {
			throw new CryptoException(CryptoException.DETACHED_SIGN_ERROR, e.getMessage(), e);
		}
	}
	
	/**
	 * Appends a signer to existing detached SignedData, reusing the SHA-256 messageDigest already
	 * recorded by an existing signer. This needs at least one existing signer whose digest
	 * algorithm is SHA-256. Existing signers and certificates are carried over as they are.
	 */
	public static byte[] addSignerAtDetachedSignedData(byte[] signedData, PrivateKey privateKey, X509Certificate cert) throws CryptoException {
		try {
			Map<String, byte[]> mdMap = buildMessageDigestMap(signedData);
			// Building with precomputed hashes per digest OID lets the signer infos be read
			// without the detached content.
			CMSSignedData cmsSignedData = new CMSSignedData(mdMap, signedData);
			
			// Keys are OID strings from getDigestAlgOID. With several SHA-256 signers, the map
			// holds the digest of the last one read.
			byte[] sha256md = mdMap.get(NISTObjectIdentifiers.id_sha256.getId()); 
			
			// message digest
			Attribute attr = new Attribute(CMSAttributes.messageDigest,
					new DERSet(new DEROctetString(sha256md)));
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(attr);
			// signing time
			Date signingTime = new Date();
			attr = new Attribute(CMSAttributes.signingTime,
					new DERSet(new Time(signingTime)));
			v.add(attr);

			JcaSimpleSignerInfoGeneratorBuilder builder = new JcaSimpleSignerInfoGeneratorBuilder()
					.setProvider(GenerateSignTool.provider)
					.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(v)));
			
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			// Existing signer infos are copied unchanged, so their signatures remain valid, and
			// the new signer is added after them.
			gen.addSigners(cmsSignedData.getSignerInfos());
			gen.addSignerInfoGenerator(builder.build("SHA256withRSA", privateKey, cert));
			
			// getMatches(null) returns every certificate in the store. The new signer's
			// certificate is then added so that the output carries it.
			Collection certsCollection = cmsSignedData.getCertificates().getMatches(null);
			certsCollection.add(cert);
			JcaCertStore certs = new JcaCertStore(certsCollection);
			
			gen.addCertificates(certs);
			
			// The result stays detached, like the input.
			CMSSignedData addedSignedData = gen.generate(new CMSAbsentContent(), false);
			
			return addedSignedData.toASN1Structure().getEncoded("DER");
		} catch (CMSException e) {
			throw new CryptoException(CryptoException.ADD_SIGNER_TO_DETACHED_SIGN_ERROR, "CMSException", e);
		} catch (OperatorCreationException e) {
			throw new CryptoException(CryptoException.ADD_SIGNER_TO_DETACHED_SIGN_ERROR, "OperatorCreationException", e);
		} catch (CertificateEncodingException e) {
			throw new CryptoException(CryptoException.ADD_SIGNER_TO_DETACHED_SIGN_ERROR, "CertificateEncodingException", e);
		} catch (IOException e) {
			throw new CryptoException(CryptoException.ADD_SIGNER_TO_DETACHED_SIGN_ERROR, "IOException", e);
		}
	}

		
	/**
	 * Returns normally or throws CryptoException. Each signer must verify against its certificate
	 * from the structure, and all signers must carry the same messageDigest. Signers are compared
	 * with each other only, never with any content. With no signers, the method returns without
	 * error.
	 */
	public static void verifyMessageDigestAtDetachedSignedData(byte[] signedData) throws CryptoException {
		CMSSignedData cmsSignedData;
		
		try {
			Map<String, byte[]> mdMap = buildMessageDigestMap(signedData);
			cmsSignedData = new CMSSignedData(mdMap, signedData);
			
		} catch (CMSException e) {
			throw new CryptoException(CryptoException.PKCS7_VERIFY_HANDLE_CMS_ERROR, "invalid signedData", e);			
		}
		
		Store<X509CertificateHolder> certStore = cmsSignedData.getCertificates();
		Collection<SignerInformation> signers = cmsSignedData.getSignerInfos().getSigners();
		
		JcaSimpleSignerInfoVerifierBuilder signerInfoVerifierBuilder = new JcaSimpleSignerInfoVerifierBuilder().setProvider(GenerateSignTool.provider);
		
		try {
			byte[] md = null;
			for(SignerInformation si : signers ) {
				// The certificate is chosen by the signer id, meaning issuer and serial or subject
				// key identifier.
				X509CertificateHolder certHolder = matchX509CertificateHolder(certStore, si.getSID());
				if (si.verify(signerInfoVerifierBuilder.build(certHolder))) {
					byte tmp[] = toBytes(si.getSignedAttributes().get(CMSAttributes.messageDigest));
					// Each signer is compared with the previous one. For example, digests A, A, B
					// fail at the third signer.
					if (md != null && !Arrays.equals( md, tmp) ) {
						throw new CryptoException(CryptoException.PKCS7_VERIFY_HANDLE_CMS_ERROR, "mismatch messageDigest in signerInfos"); 
					}
					md = tmp;
				} else {
					throw new CryptoException(CryptoException.PKCS7_VERIFY_HANDLE_CMS_ERROR, "cms verify fail");
				}
			}
		} catch (CMSException e) {
			throw new CryptoException(CryptoException.PKCS7_VERIFY_HANDLE_CMS_ERROR, "CMSException", e);			
		} catch (OperatorCreationException e) {
			throw new CryptoException(CryptoException.PKCS7_VERIFY_HANDLE_CMS_ERROR, "OperatorCreationException", e);			
		} catch (CertificateException e) {
			throw new CryptoException(CryptoException.PKCS7_VERIFY_HANDLE_CMS_ERROR, "CertificateException", e);			
		}
	}
	

	/**
	 * Returns the first certificate matching the signer id. If none matches, next() throws
	 * NoSuchElementException, which propagates without being wrapped.
	 */
	private static X509CertificateHolder matchX509CertificateHolder(Store<X509CertificateHolder> certStore, SignerId sid) {
		Collection<X509CertificateHolder> c =  certStore.getMatches(sid);
		return c.iterator().next();
	}
	
	/**
	 * Reads the first value of a signingTime attribute as a Date, or returns null if it cannot be
	 * parsed.
	 */
	private static Date toDate(Attribute signingTimeAttr) {
		Date signingTime;
		try {
			signingTime = new Time( signingTimeAttr.getAttrValues().getObjectAt(0).toASN1Primitive()).getDate();		
			return signingTime;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads the first value of a messageDigest attribute as bytes, or returns null if that value
	 * is missing or is not an OCTET STRING.
	 */
	private static byte[] toBytes(Attribute mdAttr) {
		try {
			ASN1OctetString signedMessageDigest = (ASN1OctetString) mdAttr.getAttrValues().getObjectAt(0).toASN1Primitive();		
			return signedMessageDigest.getOctets();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * <pre>
	 * 
	 *	message-digest attribute ASN.1 structure
	 *	
	 *	      message-digest ATTRIBUTE ::= { 
	 *	            WITH SYNTAX   MessageDigest
	 *	            EQUALITY MATCHING RULE octetStringMatch 
	 *	            SINGLE VALUE TRUE 
	 *	            ID  pkcs-9-26 
	 *	      } 
	 *	 
	 *	     MessageDigest ::= OCTET STRING 
	 *	
	 *	    message-digest attribute value ASN.1 structure
	 *	
	 *	             MessageDigest ::= OCTET STRING
	 *	
	 *	   The message-digest attribute MUST have a single attribute value, even
	 *	   though the syntax is defined to use a SET OF AttributeValue.  There
	 *	   is at most one message-digest attribute in the signerInfos.  If the
	 *	   detached message digest value in DetachedSignedData is computed over
	 *	   the identical content represented in the SignedData
	 *	   encapContentInfo eContent field, the SignedAttributes in a signerInfo
	 *	   MUST include a message-digest attribute whose value is the message
	 *	   digest of eContent.
 	 * </pre>
	 */	
	private static Map<String, byte[]> buildMessageDigestMap(byte[] encodedData) throws CMSException {
		// Maps each signer's digest algorithm OID to the digest in its messageDigest attribute. A
		// later signer with the same OID overwrites an earlier one.
		Map<String, byte[]> hashes = new HashMap<String, byte[]>();
		CMSSignedData signedData = new CMSSignedData(encodedData);
		SignerInformationStore signers = signedData.getSignerInfos();
		for (SignerInformation signer : signers.getSigners()) {
			AttributeTable attributeTable = signer.getSignedAttributes();
	
			ASN1EncodableVector v = attributeTable.getAll(CMSAttributes.messageDigest);
			
			/*
			 *   The SignedAttributes in a signerInfo MUST include a message-digest attribute and MUST NOT include multiple instances of the message-digest attribute
			 */
			if (v.size() != 1) {
				// The size check rejects both a missing messageDigest attribute and several of
				// them, although the message names only the second case.
				throw new CMSException("The SignedAttributes in a signerInfo MUST NOT include multiple instances of the message-digest attribute");
			}

			Attribute t = (Attribute) v.get(0);
	 		ASN1Set attrValues = t.getAttrValues();
	        if (attrValues.size() != 1) {
	        	throw new CMSException("A message-digest attribute MUST have a single attribute value");
	        }
	        
	        ASN1Primitive validMessageDigest = attrValues.getObjectAt(0).toASN1Primitive();
	        // If the value is not an OCTET STRING, the cast throws ClassCastException rather than
	        // CMSException.
	        ASN1OctetString signedMessageDigest = (ASN1OctetString) validMessageDigest;

			hashes.put(signer.getDigestAlgOID(), signedMessageDigest.getOctets());
		}
	
		return hashes;
	}
	
	/**
	 * Loads a separate encryption key from its own two properties. Unlike the signing loader, it
	 * checks up front that both are set, and reports CONFIGURATION_ERROR if not.
	 */
	public static PrivateKey getEncryptServerPrivateKey(BradezoConfig wizConfig) throws CryptoException {
		String privPath = wizConfig.getProperty("server.privatekey4encrypt.path");
		String encPassword = wizConfig.getProperty("server.privatekey4encrypt.password");
		
		if (privPath == null || encPassword == null) { 
			throw new CryptoException(CryptoException.CONFIGURATION_ERROR, "should set [server.privatekey4encrypt.path] and [server.privatekey4encrypt.password]");
		}
			
		try {
			
			FileInputStream fis = null;
			
			try {
				fis = new FileInputStream(privPath);
			} catch (FileNotFoundException e) {
				throw new CryptoException(CryptoException.CONFIGURATION_ERROR, "can NOT find in ["+privPath+"]");
			}
			String password = decryptRawPassword(encPassword);
			
			PrivateKey privateKey = generatePrivate(PKCS8.decrypt(fis, password.toCharArray()));
			return privateKey;
		} catch(Exception e) {
			e.printStackTrace();
			if (e instanceof CryptoException) {
				throw (CryptoException)e;
			}
			throw new CryptoException(CryptoException.CRYPTOGRAPHY_ERROR, e.getMessage(), e);
		}
	
	}
	
///// PASSWORD generation and decryption ////////////////////////////////////////////////////////////
	private static byte iv_for_server[] = new byte[16];
	/**
	 * Derived 16-byte SEED key, filled together with the IV above by initPasswordAndIV.
	 */
	private static byte password_for_server[] = new byte[16];
	/**
	 * Marks the derivation as done, so it runs once per class load.
	 */
	private static boolean inited = false;

	/**
	 * Derives the IV and key from constants: one SHA-1 over password and salt, then 1022 more
	 * rounds (i from 1 to 1022), 1023 hashes in all. The first 16 of the 20 digest bytes become
	 * the IV, and one more hash, the 1024th, gives the key bytes. Both depend only on constants,
	 * which lets decryptRawPassword undo encryptRawPassword.
	 */
	private static void initPasswordAndIV () {
		
		if (inited) return;
		
		String password = "Bradezo CO.,LTD";
		String salt = "salt";
		int iterationCount = 1024;
		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA1", GenerateSignTool.provider);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// F1
		md.update(password.getBytes());
		md.update(salt.getBytes());
		byte[] dk = md.digest();
		
		for (int i = 1; i < iterationCount - 1; i++) {
			dk = md.digest(dk);
		}
		
		System.arraycopy(dk, 0, iv_for_server, 0, 16);
		
		// F2
		dk = md.digest(dk);
		
		System.arraycopy(dk, 0, password_for_server, 0, 16);

		inited = true;
	}

	/**
	 * Encrypts with SEED in CBC mode with PKCS5 padding under the derived key and IV, and returns
	 * Base64 text. Because the IV is fixed, equal passwords always give equal output. On a cipher
	 * setup failure it prints the stack trace and returns null.
	 */
	public static String encryptRawPassword (String passwd) {
		
		initPasswordAndIV();
		
		Key key = new SecretKeySpec(password_for_server, "SEED");

		try {
			Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", provider);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv_for_server));
			byte[] enc = cipher.doFinal(passwd.getBytes());

			return new String(Base64.encode(enc));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Inverse of encryptRawPassword: it Base64-decodes and then decrypts. It returns null on
	 * checked cipher failures, such as bad padding from input that encryptRawPassword did not
	 * produce.
	 */
	static String decryptRawPassword (String encPasswd) {

		initPasswordAndIV();
		
		Key key = new SecretKeySpec(password_for_server, "SEED");

		try {
			byte[] passwd = Base64.decode(encPasswd);

			Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", provider);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv_for_server));

			byte[] rawpasswd = cipher.doFinal(passwd);
			return new String(rawpasswd);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * With exactly one argument, prints its encrypted form, which is the value to store in a
	 * password property. Otherwise it prints nothing.
	 */
	public static void main(String[] args) throws CryptoException {
		if (args.length == 1) {
			System.out.println(encryptRawPassword(args[0]));			
		}
	}
}
