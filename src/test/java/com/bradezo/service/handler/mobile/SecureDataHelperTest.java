/*
 * Checks that SecureDataHelper.getEncryptedParam encrypts the request's tbeData, after adding the
 * request cookies, under the master key from the default configuration. It also checks that the
 * method gives null when tbeData has no serverUrl.
 */
package com.bradezo.service.handler.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.bradezo.BradezoConfig;

import stubs.MobileAgent;

public class SecureDataHelperTest {

	private static HttpServletRequest request(final String tbeData) {
		// getCookies gives two fixed cookies; any other call gives tbeData when its first argument
		// is "tbeData", else null.
		return (HttpServletRequest) Proxy.newProxyInstance(SecureDataHelperTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getCookies")
						? new Cookie[] { new Cookie("JSESSIONID", "s1"), new Cookie("lang", "ko") }
						: "tbeData".equals(args[0]) ? tbeData : null);
	}

	@Test
	public void parametersDecryptOnTheAgentSide() throws Exception {
		String tbeData = "action=encrypt&serverUrl=" + URLEncoder.encode("http://127.0.0.1:18088/sign", "UTF-8") + "&data=abc";
		String encrypted = SecureDataHelper.getEncryptedParam(request(tbeData));
		// The expected plain text is cookies= with the URL-encoded "name=value; name=value" list,
		// then & and the tbeData unchanged.
		assertEquals("cookies=" + URLEncoder.encode("JSESSIONID=s1; lang=ko", "UTF-8") + "&" + tbeData,
				MobileAgent.decrypt(encrypted, "masterKey"));
		// the master key is the one the configuration shares with the app
		BradezoConfig config = BradezoConfig.getDefaultConfiguration();
		// This changes the shared default configuration, so the finally block puts back
		// "masterKey", which the first half of this test expects.
		config.setProperty("mobile.master.key", "app-master-key-1");
		try {
			encrypted = SecureDataHelper.getEncryptedParam(request(tbeData));
		} finally {
			config.setProperty("mobile.master.key", "masterKey");
		}
		assertEquals("cookies=" + URLEncoder.encode("JSESSIONID=s1; lang=ko", "UTF-8") + "&" + tbeData,
				MobileAgent.decrypt(encrypted, "app-master-key-1"));
	}

	@Test
	public void noServerUrlGivesNothing() {
		// The same request minus serverUrl yields null instead of an encrypted string.
		assertNull(SecureDataHelper.getEncryptedParam(request("action=encrypt&data=abc")));
	}
}
