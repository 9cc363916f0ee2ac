/*
 * Stands in for the browser plug-in's MyData (내정보보기) part on the user's side: the user signs the consent
 * (form consent=&consentNonce=, through Client) and the UCPIDRequestInfo for the CA's UCPID responder (version 2, the
 * server's ucpidNonce as its Base64Url text, PersonInfoReq with the consent text and the agreed fields, ModuleInfo,
 * the ISP's URL), each as PKCS#7 SignedData with signingTime and the content attached. The result is the SignedMyData
 * that the web page posts to the server; the signed UCPIDRequestInfo is Base64Url.
 */
package stubs;

import com.bradezo.crypto.ucpid.request.ModuleInfo;
import com.bradezo.crypto.ucpid.request.ModuleVersion;
import com.bradezo.crypto.ucpid.request.PersonInfoReq;
import com.bradezo.crypto.ucpid.request.UCPIDRequestInfo;
import com.bradezo.crypto.ucpid.request.UserAgreeInfo;
import com.bradezo.service.mydata.SignedMyData;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MyDataClient {

	/** agreed fields of UserAgreeInfo, as PersonInfoReqInfo reads them */
	public static final int REAL_NAME = 0x80, GENDER = 0x40, NATIONAL_INFO = 0x20, BIRTH_DATE = 0x10, CI = 0x08;

	/** the user's signed consent and UCPIDRequestInfo for the nonces the server gave */
	public static SignedMyData sign(TestPki.Entity user, String consent, String consentNonce, String ucpidNonce, int userAgreeInfo) throws Exception {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("consent", consent);
		form.put("consentNonce", consentNonce);
		SignedMyData signedMyData = new SignedMyData();
		signedMyData.setSignedConsent(Client.sign(Client.form(form), user, null, null, true));
		signedMyData.setConsentNonce(consentNonce);
		signedMyData.setSignedPersonInfoReq(signedPersonInfoReq(user.cert, user.key, consent, ucpidNonce, userAgreeInfo));
		signedMyData.setUcpidNonce(ucpidNonce);
		return signedMyData;
	}

	/** Base64Url PKCS#7 of the UCPIDRequestInfo, signed with key for cert */
	public static String signedPersonInfoReq(X509Certificate cert, PrivateKey key, String consent, String ucpidNonce, int userAgreeInfo) throws Exception {
		UCPIDRequestInfo requestInfo = new UCPIDRequestInfo(new ASN1Integer(2), new DEROctetString(ucpidNonce.getBytes(StandardCharsets.US_ASCII)),
				new PersonInfoReq(new DERUTF8String(consent), new UserAgreeInfo(userAgreeInfo)),
				new ModuleInfo(new DERUTF8String("Delfino stand-in"), new DERUTF8String("stubs"),
						new ModuleVersion(new ASN1Integer(1), new ASN1Integer(0), new ASN1Integer(0), null)),
				new DERUTF8String("http://127.0.0.1:18088/mydata"));
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// the default signed attributes: contentType, signingTime, messageDigest
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert));
		generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(
				generator.generate(new CMSProcessableByteArray(requestInfo.getEncoded()), true).getEncoded());
	}
}
