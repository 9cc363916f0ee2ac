/*
 * Reads an encrypted-file stream made of four consecutive DER objects (a sequence holding a
 * content-type OID and a tagged EnvelopedData, a UTF-8 file name, a UTC time, and an octet string
 * with the ciphertext), puts that ciphertext back into the envelope and decrypts it with a private
 * key. The path and single-stream overloads both end in the three-argument method. The
 * single-stream overload loads the key from the configuration once and caches it in a static field
 * that every instance shares. Failures become a CryptoException, which is then wrapped in a
 * DelfinoServiceException carrying this instance's configuration.
 */
package com.bradezo.service;

import com.bradezo.BradezoConfig;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.GenerateSignTool;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import com.bradezo.provider.jce.provider.BradezoProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Security;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class ScourtFileEnvelopeVerifier {
	private BradezoConfig bradezoConfig;
	static{
		// Runs once, when the class loads; Security.addProvider leaves the provider list unchanged
		// if a provider with the same name is already installed.
		Security.addProvider(new BradezoProvider());
	}
	/**
	 * Static, so the key loaded with the first caller's configuration is reused by every later
	 * instance, whatever configuration that instance holds.
	 */
	private static PrivateKey privateKey = null;
	public ScourtFileEnvelopeVerifier() {
		this.bradezoConfig = BradezoConfig.getDefaultConfiguration();
	}

	public ScourtFileEnvelopeVerifier(BradezoConfig bradezoConfig) {
		this.bradezoConfig = bradezoConfig;
	}

	public ScourtFileEnvelopeVerifierResult verifyFileEnvelopeData(String filePath)
			throws DelfinoServiceException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(filePath));
		} catch (FileNotFoundException e) {
			CryptoException ce = new CryptoException(CryptoException.FILE_PKCS7_FILE_NOT_FOUND,
					"sign file does not exist.", e);
			throw new DelfinoServiceException(ce, bradezoConfig);
		}
		// The opened stream is handed on; the three-argument overload closes it when it closes its
		// ASN1InputStream wrapper.
		return verifyFileEnvelopeData(in);
	}

	public ScourtFileEnvelopeVerifierResult verifyFileEnvelopeData(InputStream in)
			throws DelfinoServiceException {
		try {
			return this.verifyFileEnvelopeData(in, getPrivateKey());
		} catch (CryptoException e) {
			// The stream is closed here only when loading the key fails, because the
			// three-argument method, which would otherwise close it, never runs.
			try {
				in.close();
			} catch (Exception ignored) {
			}
			throw new DelfinoServiceException(e, bradezoConfig);
		}
	}

	public ScourtFileEnvelopeVerifierResult verifyFileEnvelopeData(InputStream in,
			PrivateKey privateKey) throws DelfinoServiceException {
		ASN1InputStream asn1Is = null;
		try {
			ScourtFileEnvelopeVerifierResult sfevr = new ScourtFileEnvelopeVerifierResult();

			asn1Is = new ASN1InputStream(in);
			ASN1Sequence envelopedData = null;
			DERUTF8String fileName = null;
			ASN1UTCTime lastMod = null;
			Date lastModDate = null;
			ASN1OctetString encryptedContent = null;
			try {
				// The four objects must appear in exactly this order, each read straight after the
				// previous one from the same stream.
				envelopedData = ASN1Sequence.getInstance(asn1Is.readObject());
				fileName = DERUTF8String.getInstance(asn1Is.readObject());
				lastMod = ASN1UTCTime.getInstance(asn1Is.readObject());
				encryptedContent = ASN1OctetString.getInstance(asn1Is
						.readObject());
				lastModDate = lastMod.getDate();
			} catch (IOException e) {
				throw new CryptoException(CryptoException.PKCS7_VERIFY_DATA_PARSING_ERROR,
						"PKCS7 데이타를 파싱하는데 문제가 발생했습니다.", e);
			} catch (ParseException e) {
				throw new CryptoException(CryptoException.PKCS7_VERIFY_DATA_PARSING_ERROR,
						"PKCS7 데이타를 파싱하는데 문제가 발생했습니다.(fail to get the last modefied date.)", e);
			} finally {
				try {
					asn1Is.close();
				} catch (Exception ignored) {
				}
			}

			try {
				// Element 0 is the content-type OID and element 1 is the explicit tag wrapping
				// EnvelopedData, the usual ContentInfo layout.
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) envelopedData
						.getObjectAt(0);
				ASN1TaggedObject tag = (ASN1TaggedObject) envelopedData
						.getObjectAt(1);
				EnvelopedData envData = EnvelopedData.getInstance(tag
						.getObject());
				EncryptedContentInfo encInfo = envData
						.getEncryptedContentInfo();
				// Keeps the content type and algorithm but replaces the envelope's encrypted
				// content with the separately stored octet string read fourth.
				EncryptedContentInfo newInfo = new EncryptedContentInfo(
						encInfo.getContentType(),
						encInfo.getContentEncryptionAlgorithm(),
						encryptedContent);
				EnvelopedData newEnvData = new EnvelopedData(
						envData.getOriginatorInfo(),
						envData.getRecipientInfos(), newInfo,
						envData.getUnprotectedAttrs());
				CMSEnvelopedData cmsEnvData = new CMSEnvelopedData(
						new ContentInfo(oid, newEnvData));
				RecipientInformationStore recipients = cmsEnvData
						.getRecipientInfos();

				Collection c = recipients.getRecipients();
				Iterator it = c.iterator();

				// Tries every recipient with the same key and returns on the first one that
				// decrypts, with name, date and plaintext filled in.
				while (it.hasNext()) {
					RecipientInformation recipient = (RecipientInformation) it.next();

					try {
						byte[] recData = recipient
								.getContent(new JceKeyTransEnvelopedRecipient(
										privateKey).setProvider("Bradezo"));

						sfevr.setFileName(fileName.getString());
						sfevr.setLastModDate(lastModDate);
						sfevr.setOriginFileData(recData);
						sfevr.setVerified(true);
						return sfevr;
					} catch (CMSException e) {
						// A failure on a recipient that is not the last is swallowed so the next
						// one is tried; for example, with three recipients and a key matching the
						// second, the first throws, hasNext is true, and the second returns.
						if (!it.hasNext())
							throw e;
					}
				}
				// Reached only when the envelope lists no recipients, and returns the result with
				// none of its setters called.
				return sfevr;
			} catch (CMSException e) {
				throw new CryptoException(CryptoException.PKCS7_VERIFY_HANDLE_CMS_ERROR, e.toString());
			}
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		}
	}

	/**
	 * Loads the key on the first call only; later calls return the cached key even if
	 * bradezoConfig differs.
	 */
	private PrivateKey getPrivateKey() throws CryptoException {
		if( privateKey == null){
			privateKey = GenerateSignTool.getEncryptServerPrivateKey(bradezoConfig);
		}
		return privateKey;
	}
}
