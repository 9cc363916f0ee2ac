package example;

import java.io.File;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.bradezo.crypto.PKCS7Verifier;

import stubs.Client;
import stubs.TestPki;

/**
 * Example: the stand-in client signs a transfer form with the test user's key, the server verifies it and reads
 * what was signed.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=example.VerifySignature
 */
public class VerifySignature {

	public static void main(String[] args) throws Exception {
		// The test PKI's keys and certificates are kept under target/standins.
		TestPki pki = TestPki.create(new File("target/standins"));
		// LinkedHashMap keeps insertion order, which is the order the fields appear in the signed
		// text.
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("account", "110-123-456789");
		form.put("amount", "10000");
		Map<String, String> confirm = new LinkedHashMap<String, String>();
		confirm.put("받는분", "홍길동");
		confirm.put("금액", "10,000원");
		// With attached set to true, the signed text travels inside the PKCS7, so the verifier can
		// read the signed parameters from it.
		String pkcs7 = Client.sign(Client.signedText(form, confirm, "n0nce-1"), pki.user, TestPki.VID_IDN, TestPki.VID_RANDOM, true);

		// what the server does with the PKCS7 form field
		PKCS7Verifier verifier = new PKCS7Verifier(pkcs7);
		System.out.println("signer: " + verifier.getSignerCertificate().getSubjectX500Principal());
		for (Enumeration<?> names = verifier.getSignedParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			System.out.println("signed " + name + " = " + verifier.getSignedParameter(name));
		}
		System.out.println("user confirmed: " + verifier.getUserConfirmFormat());
		System.out.println("nonce: " + verifier.getDelfinoNonce());
		System.out.println("VID random: " + verifier.getVidRandom());
	}
}
