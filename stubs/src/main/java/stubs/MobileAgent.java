// Stand-in for the mobile app (agent) that receives the encrypted parameters of SecureDataHelper.getEncryptedParam:
// from "nonce=..&url=..&encData=.." it derives the SEED key and IV (SHA-1 of the shared master key, nonce and url,
// repeated) and decrypts the form data ("cookies=..&<tbeData>").
package stubs;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class MobileAgent {

	public static String decrypt(String encrypted, String masterKey) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (String entry : encrypted.split("&")) {
			String[] pair = entry.split("=", 2);
			form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
		}
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(masterKey.getBytes());
		sha1.update(Base64.getDecoder().decode(form.get("nonce")));
		sha1.update(form.get("url").getBytes());
		byte[] derived = sha1.digest();
		for (int i = 0; i < 1022; i++)
			derived = sha1.digest(derived);
		byte[] iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(derived, 16, 20)), 16);

		PaddedBufferedBlockCipher seed = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
		seed.init(false, new ParametersWithIV(new KeyParameter(derived, 0, 16), iv));
		byte[] data = Base64.getDecoder().decode(form.get("encData"));
		byte[] out = new byte[seed.getOutputSize(data.length)];
		int length = seed.processBytes(data, 0, data.length, out, 0);
		length += seed.doFinal(out, length);
		return new String(out, 0, length, "UTF-8");
	}
}
