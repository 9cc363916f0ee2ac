/*
 * Supplies KCDSA instances whose hashing uses HAS160, built by KCDSAImpl with that algorithm name.
 */
package com.bradezo.crypto.kcdsa;

import java.security.NoSuchAlgorithmException;

/**
 * HAS160kcdsa 인스턴스를 생성해주는 클래스
 *
 */
public class HAS160WithKCDSA {
	public static KCDSA getInstance() throws NoSuchAlgorithmException {
		return new KCDSAImpl("HAS160");
	}
}
