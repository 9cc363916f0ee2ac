package com.bradezo.provider.jce.provider;

import java.security.Provider;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * "Bradezo" 보안 제공자: BouncyCastle 의 알고리즘을 같은 이름으로 제공한다.
 */
public final class BradezoProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String PROVIDER_NAME = "Bradezo";

	public BradezoProvider() {
		super(PROVIDER_NAME, 1.66, "Bradezo Security Provider (BouncyCastle algorithms)");
		for (Map.Entry<Object, Object> entry : new BouncyCastleProvider().entrySet()) {
			if (!entry.getKey().toString().startsWith("Provider.")) {
				put(entry.getKey(), entry.getValue());
			}
		}
	}
}
