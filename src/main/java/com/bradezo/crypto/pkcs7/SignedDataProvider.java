package com.bradezo.crypto.pkcs7;

/**
 * 서명 데이터 제공자: 공동인증서(pki) 또는 간편인증 제공자(VPCG 게이트웨이가 보내는 이름).
 */
public enum SignedDataProvider {
	pki, kakao, toss, naver, pass, payco, naver2, kakaotalk;

	public String getSignedDataProvider() {
		return name();
	}
}
