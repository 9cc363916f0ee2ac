package com.bradezo.crypto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * <b>PKCS#7 전자서명 객체 생성시 사용자 데이터 제외 부분 인터페이스</b>
 * <ul> 
 * <li>부인방지 기능을 제공하기 위해 PKCS#7 데이터를 생성할 때, 서명 대상data에 대한 정보와 서명을 하지 않고 사용해야 하는 경우 서명자의 정보만이 필요하고 사용자 데이터는 불필요한 경우가 있다.</li>
 * <li>이러한 경우에 사용자 데이터를 제외하고서 PKCS7 전자서명 데이터를 생성시 호출</li>
 * </ul>
 */
public interface NoContentInfoSignProcessor {
	
	/**
	* <b>사용자 데이터 제외한 전자서명 데이터 생성</b>
	* <dl>
	* <dd><ul>
	* <li>사용자데이터를 제외하고서 PKCS#7 형식의 전자서명 데이터를 생성한다.</li>
	* <li>개인키와, 인증서를 인자로 전달한다.</li>
	* <li>output format :  DER encoded</li>
	* </ul></dd>
	* </dl>
	*
	* @param byte[] : 전자서명을 생성할 사용자 데이터
	* @param PrivateKey : 서명자의 개인키
	* @param X509Certificate : 서명자의 인증서
	* @return byte[] : PKCS7/CMS format의 전자서명 데이터(signedData)
	* @throws CryptoException
	* @see CryptoException
	*/
	public byte[] genContent(byte[] data, PrivateKey privateKey, X509Certificate cert) throws CryptoException;
	
	
	/**
	* <b>사용자 데이터 제외한 전자서명 데이터로부터 ContentInfo 객체 생성</b>
	* <dl>
	* <dd><ul>
	* <li>사용자 데이터를 제외한 PKCS7 전자서명 데이터의 ContentInfo 객체 얻는다.</li>
	* <li>전자서명 데이터 인자 전달</li>
	* <li>output format :  DER encoded</li>
	* </ul></dd>
	* </dl>
	*
	* @param byte[] : PKCS7/CMS format의 전자서명 데이터(signedData)
	* @return byte[] : content를 제외한 PKCS7/CMS format의  ContentInfo 객체
	* @throws CryptoException
	* @see CryptoException
	*/
	public byte[] genContentInfo(byte[] signData) throws CryptoException;

}
