package com.bradezo.crypto.pkcs7;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CryptoException;

/**
 * VPCG http 모드의 PKCS7VerifyIF: PKCS7VerifyWithVpcg 와 같고, 결과를 PKCS7VerifyProcessorWithVpcgAgent 로 얻는다.
 */
public class PKCS7VerifyWithVpcgAgent extends PKCS7VerifyWithVpcg {

	/**
	 * PKCS7VerifyWithVpcgAgent 객체 생성
	 * 
	 * @param pkcs7
	 *            서명값 또는 VPCG 서명 완료 정보 ({"provider","signType","txId"...})
	 * @param encoding
	 *            서명 데이터의 문자 집합
	 * @param bradezoConfig
	 *            bradezo.config 객체
	 * @throws CryptoException
	 */
	public PKCS7VerifyWithVpcgAgent(String pkcs7, String encoding, BradezoConfig bradezoConfig) throws CryptoException {
		super(new PKCS7VerifyProcessorWithVpcgAgent(pkcs7, encoding, bradezoConfig));
	}
}
