/*
 * Stands in for the court's (Scourt) client that writes the two court document file formats the Scourt verifiers read:
 * a signed file, ContentInfo (detached SignedData over the content) ‖ UTF8String file name ‖ UTCTime last modified ‖
 * OCTET STRING content; and an envelope file, ContentInfo (EnvelopedData to the server's encryption certificate, its
 * encrypted content left out) ‖ UTF8String file name ‖ UTCTime last modified ‖ OCTET STRING encrypted content.
 */
package stubs;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

public class ScourtFiles {

	/** the signed court file of content, signed by signer */
	public static byte[] sign(String fileName, Date lastModified, byte[] content, TestPki.Entity signer) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.key), signer.cert));
		generator.addCertificates(new JcaCertStore(Arrays.asList(signer.cert)));
		ContentInfo signedData = generator.generate(new CMSProcessableByteArray(content), false).toASN1Structure();
		return concat(signedData, fileName, lastModified, content);
	}

	/** the envelope court file of content, encrypted to recipient (the server4encrypt certificate) */
	public static byte[] envelope(String fileName, Date lastModified, byte[] content, X509Certificate recipient) throws Exception {
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
		ContentInfo contentInfo = generator.generate(new CMSProcessableByteArray(content),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).toASN1Structure();
		EnvelopedData envelopedData = EnvelopedData.getInstance(contentInfo.getContent());
		EncryptedContentInfo encrypted = envelopedData.getEncryptedContentInfo();
		EnvelopedData withoutContent = new EnvelopedData(envelopedData.getOriginatorInfo(), envelopedData.getRecipientInfos(),
				new EncryptedContentInfo(encrypted.getContentType(), encrypted.getContentEncryptionAlgorithm(), null),
				envelopedData.getUnprotectedAttrs());
		return concat(new ContentInfo(contentInfo.getContentType(), withoutContent), fileName, lastModified,
				encrypted.getEncryptedContent().getOctets());
	}

	private static byte[] concat(ContentInfo contentInfo, String fileName, Date lastModified, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(contentInfo.getEncoded("DER"));
		out.write(new DERUTF8String(fileName).getEncoded("DER"));
		out.write(new DERUTCTime(lastModified).getEncoded("DER"));
		out.write(new DEROctetString(data).getEncoded("DER"));
		return out.toByteArray();
	}
}
