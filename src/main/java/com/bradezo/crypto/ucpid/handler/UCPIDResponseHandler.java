package com.bradezo.crypto.ucpid.handler;

import org.bouncycastle.cms.CMSSignedData;
import com.bradezo.crypto.ucpid.UCPIDException;
import com.bradezo.crypto.ucpid.UCPIDResponseResult;

import java.security.PrivateKey;

/**
 * UCPID 응답 메시지 처리를 위한 기능을 정의한다.
 */
public interface UCPIDResponseHandler {
	
	/**
	 * Provider name that decrypt uses when unwrapping the content key. The same name is hard-coded
	 * in the generators for signing, so the provider must be registered under it before any call.
	 */
	public static final String BRADEZO_PROVIDER_NAME = "Bradezo";
    
	/**
	 * UCPID 응답 메시지를 파싱한다.
	 * @param ucpidResponseData
	 * @throws UCPIDException
	 */
    void parse(byte[] ucpidResponseData) throws UCPIDException;
    
    /**
     * content-person-info 를 복호화 한다.
     * @param ispKmPriKey
     * @throws UCPIDException
     */
    void decrypt(PrivateKey ispKmPriKey) throws UCPIDException;
    
    /**
     * 개인정보 연계 요청 응답 데이터를 구성하는 signed-data 의 서명을 검증한다.
     * @param signedDataPersonInfo
     * @throws UCPIDException
     */
    void verify(CMSSignedData signedDataPersonInfo) throws UCPIDException;
    
    /**
     * UCPID응답 메시지에 대한 parse(), decrypt(), verify() 를 일괄적으로 처리하는 메소드
     * @param ucpidResponseData
     * @param ispKmPriKey
     * @return
     * @throws UCPIDException
     */
    UCPIDResponseResult process(byte[] ucpidResponseData, PrivateKey ispKmPriKey) throws UCPIDException;
        
}
