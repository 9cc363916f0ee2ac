/*
 * Stands in for the browser plug-in (Delfino) on the user's side: it signs the form data with the user's certificate
 * and key as PKCS#7 SignedData, the way the plug-in sends it in the PKCS7 form field. The signed text is the form
 * (name=value&..., URL-encoded in UTF-8) followed by __USER_CONFIRM_FORMAT (the fields shown to the user for
 * confirmation, itself name=value&...) and __DELFINO_NONCE; the signer info carries signingTime and, for a VID check,
 * the identity number and VID random as the unsigned attribute 1.2.410.200005.1.10.1
 * (OCTET STRING of SEQUENCE { PrintableString idn, BIT STRING random }).
 * A signer with a KCDSA key signs as the Korean plug-ins do with such keys: HAS-160 digest (the project's own Has160)
 * and KCDSA with HAS-160 (the project's own KCDSAImpl).
 */
package stubs;

import com.bradezo.crypto.asn1.kisa.KISAObjectIdentifiers;
import com.bradezo.crypto.hash.Has160;
import com.bradezo.crypto.kcdsa.KCDSAImpl;
import com.bradezo.crypto.kcdsa.key.KCDSAPrivateKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

public class Client {

	public static final String VID_RANDOM_OID = "1.2.410.200005.1.10.1";

	/** name=value&... in the map's order, URL-encoded in UTF-8 */
	public static String form(Map<String, String> fields) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/** the text the plug-in signs: the form, then __USER_CONFIRM_FORMAT and __DELFINO_NONCE */
	public static String signedText(Map<String, String> fields, Map<String, String> userConfirm, String nonce) throws Exception {
		return form(fields) + "&__USER_CONFIRM_FORMAT=" + URLEncoder.encode(form(userConfirm), "UTF-8")
				+ "&__DELFINO_NONCE=" + URLEncoder.encode(nonce, "UTF-8");
	}

	/** Base64 PKCS#7 (ContentInfo) of text signed by signer, the text inside when attached; VID random added when idn is not null */
	public static String sign(String text, TestPki.Entity signer, String idn, byte[] vidRandom, boolean attached) throws Exception {
		boolean kcdsa = signer.key instanceof KCDSAPrivateKey;
		JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(kcdsa ? has160() : new JcaDigestCalculatorProviderBuilder().build());
		if (idn != null) {
			byte[] idnAndRandom = new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(vidRandom) }).getEncoded("DER");
			builder.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(
					new Attribute(new ASN1ObjectIdentifier(VID_RANDOM_OID), new DERSet(new DEROctetString(idnAndRandom))))));
		}
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// the default signed attributes: contentType, signingTime, messageDigest
		generator.addSignerInfoGenerator(builder.build(kcdsa ? kcdsaWithHas160((KCDSAPrivateKey) signer.key)
				: new JcaContentSignerBuilder("SHA256withRSA").build(signer.key), signer.cert));
		generator.addCertificates(new JcaCertStore(Arrays.asList(signer.cert)));
		return Base64.getEncoder().encodeToString(
				generator.generate(new CMSProcessableByteArray(text.getBytes("UTF-8")), attached).getEncoded());
	}

	/** HAS-160 through Has160, whatever digest is asked for */
	static DigestCalculatorProvider has160() {
		return new DigestCalculatorProvider() {
			public DigestCalculator get(AlgorithmIdentifier algorithm) {
				final Has160 has160 = new Has160();
				return new DigestCalculator() {
					public AlgorithmIdentifier getAlgorithmIdentifier() {
						return new AlgorithmIdentifier(KISAObjectIdentifiers.id_has160);
					}

					public OutputStream getOutputStream() {
						return new OutputStream() {
							public void write(int b) {
								has160.update((byte) b);
							}

							public void write(byte[] b, int off, int len) {
								has160.update(b, off, len);
							}
						};
					}

					public byte[] getDigest() {
						return has160.digest();
					}
				};
			}
		};
	}

	/** KCDSA with HAS-160 (1.2.410.200004.1.8) through KCDSAImpl.sign */
	static ContentSigner kcdsaWithHas160(KCDSAPrivateKey key) throws Exception {
		final KCDSAImpl kcdsa = new KCDSAImpl("HAS160");
		kcdsa.initSign(key);
		return new ContentSigner() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return new AlgorithmIdentifier(KISAObjectIdentifiers.id_kcdsaWithHAS160);
			}

			public OutputStream getOutputStream() {
				return new OutputStream() {
					public void write(int b) {
						kcdsa.update((byte) b);
					}

					public void write(byte[] b, int off, int len) {
						kcdsa.update(b, off, len);
					}
				};
			}

			public byte[] getSignature() {
				try {
					return kcdsa.sign();
				} catch (java.security.SignatureException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}
}
