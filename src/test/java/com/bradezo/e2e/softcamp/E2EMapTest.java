/*
 * Tests E2EMap's decryption of form fields. client() builds an E2EClient from the default
 * configuration's customer code and partner secret plus SEED. form() then puts an encrypted
 * password, a plain name and an extension-encrypted copy of that name into one map. The tests
 * check the decrypted map, reject reordered ciphertext and a plain value that disagrees with its
 * encrypted copy, and reject a configuration without a customer code.
 */
package com.bradezo.e2e.softcamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import com.bradezo.BradezoConfig;
import com.bradezo.util.Base64;

import stubs.E2EClient;

public class E2EMapTest {

	/**
	 * The same seed is given both to the client that encrypts and to E2EMap, which decrypts.
	 */
	private static final String SEED = Base64.encode("-1234567890".getBytes());

	private static E2EClient client() throws Exception {
		BradezoConfig config = BradezoConfig.getDefaultConfiguration();
		// parseInt requires e2e.custom.code in the default configuration to be numeric.
		return new E2EClient(Integer.parseInt(config.getProperty("e2e.custom.code")),
				config.getProperty("e2e.partner.master.secret"), SEED);
	}

	private static Map form(String ext) throws Exception {
		Map form = new HashMap();
		// Quotes, tilde and dollar signs check that special characters survive encryption and
		// decryption unchanged.
		form.put("_E2E123_password", client().encrypt("Pa$$w0rd!~'"));
		form.put("name", "홍길동");
		// E2EMap compares this extension-encrypted value with the plain "name" field above.
		form.put("_ExtE2E123_name", ext);
		return form;
	}

	@Test
	public void fieldsDecryptToTypedText() throws Exception {
		// The decrypted map is keyed by the bare field names, with the prefixes removed.
		Map decrypted = new E2EMap(form(client().encryptExtension("홍길동", "UTF-8")), SEED, "UTF-8").getDecryptedMap();
		assertEquals("Pa$$w0rd!~'", decrypted.get("password"));
		assertEquals("홍길동", decrypted.get("name"));
	}

	@Test
	public void reorderedBlocksAreRefused() throws Exception {
		String ext = client().encryptExtension("홍길동", "UTF-8");
		try {
			// Swaps characters 24–47 with characters 0–23 and keeps the rest. This is expected to
			// raise the unchecked E2ERuntimeException and not the checked E2EException.
			new E2EMap(form(ext.substring(24, 48) + ext.substring(0, 24) + ext.substring(48)), SEED, "UTF-8");
			fail();
		} catch (E2ERuntimeException e) {
			assertEquals(E2EException.EXTE2E_DECRYPT_ERROR, e.getErrorCode());
		}
	}

	@Test
	public void plainValueMustMatchEncryptedOne() throws Exception {
		try {
			// A different name is encrypted than the plain one the form holds, so the consistency
			// check must fail.
			new E2EMap(form(client().encryptExtension("홍길순", "UTF-8")), SEED, "UTF-8");
			fail();
		} catch (E2EException e) {
			assertEquals(E2EException.EXTE2E_VALUE_CONSISTENCY_FAIL, e.getErrorCode());
		}
	}

	@Test
	public void customerCodeMustBeSet() throws Exception {
		Properties properties = new Properties();
		properties.putAll(BradezoConfig.getDefaultConfiguration());
		// Only the configuration given to E2EMap lacks the code; client() still reads the
		// defaults.
		properties.remove("e2e.custom.code");
		try {
			new E2EMap(form(client().encryptExtension("홍길동", "UTF-8")), SEED, "UTF-8", new BradezoConfig(properties));
			fail();
		} catch (E2EException e) {
			assertEquals(E2EException.PARTNER_CODE_NOT_EXIST, e.getErrorCode());
		}
	}
}
