/*
 * Tests decoding of screen-keyboard fields by KeyboardMapper and KeyboardMapper2, with no servlet
 * container. request() builds dynamic proxies over the parameters and attributes maps that the
 * tests fill. KeyboardMapper decodes with the table selected by the session's random key, and
 * unknown codes fail. KeyboardMapper2 needs a KeyboardMapperSessionData in the session before it
 * can decode.
 */
package com.bradezo.screenkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import stubs.ScreenKeyboard;

public class KeyboardMapperTest {

	/**
	 * Covers both letter cases, a digit, a space, quotes, a colon and a tilde.
	 */
	private static final String TYPED = "aZ9 !'\":~q";

	private final Map<String, Object> parameters = new HashMap<String, Object>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	private HttpServletRequest request() {
		// Every session call returns the attribute named by its first argument.
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpSession.class }, (proxy, method, args) -> attributes.get(args[0]));
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getSession") ? session : parameters.get(args[0]));
	}

	@Test
	public void mapFilesDecodeTheField() throws Exception {
		File dir = new File("target/standins/skimages");
		// Uses the same directory and the same maximum of 3 that KeyboardMapper is given on the
		// next line.
		ScreenKeyboard keyboard = new ScreenKeyboard(dir, 3);
		KeyboardMapper.setPathAndMax(dir.getPath(), 3);
		// The session's random key "2" selects table 2, the same index the keyboard types with
		// below.
		attributes.put(KeyboardMapper.RANDOM_KEY_NAME, "2");
		parameters.put("dkSecure_pw", keyboard.type(2, TYPED));
		assertEquals(TYPED, KeyboardMapper.getDecryptedParameter(request(), "pw"));

		// Finds the smallest integer that is not a key of table 2. For example, if 0–5 are keys,
		// then unknown is 6 and the field becomes "06".
		int unknown = 0;
		while (KeyboardMapper.tables[2].containsKey(unknown))
			unknown++;
		parameters.put("dkSecure_pw", String.format("%02X", unknown));
		try {
			KeyboardMapper.getDecryptedParameter(request(), "pw");
			fail();
		} catch (KeyboardMapperException e) {
			assertEquals(KeyboardMapperException.DECRYPT_FAIL, e.getErrorCode());
		}
	}

	@Test
	public void sessionKeySetDecodesTheField() throws Exception {
		KeyboardMapperSessionData data = new KeyboardMapperSessionData("e2e", "sk");
		parameters.put("dkSecure_pw", ScreenKeyboard.type(data.getE2eKeySet(), TYPED));
		try {
			// No session data has been stored yet, so the lookup finds nothing and
			// SESSION_NOT_FOUND is expected.
			KeyboardMapper2.getDecryptedParameter(request(), "pw");
			fail();
		} catch (KeyboardMapperException e) {
			assertEquals(KeyboardMapperException.SESSION_NOT_FOUND, e.getErrorCode());
		}
		// Stores the data under the name that KeyboardMapper2 looks up, after which the same field
		// decodes.
		attributes.put(KeyboardMapperSessionData.NAME, data);
		assertEquals(TYPED, KeyboardMapper2.getDecryptedParameter(request(), "pw"));
	}
}
