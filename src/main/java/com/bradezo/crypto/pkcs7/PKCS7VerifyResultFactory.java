/*
 * Picks the PKCS7VerifyResult subclass that fits how the processor's signed data is laid out. It
 * switches on the processor's signedDataProvider field and, for pki, on the detached flag and the
 * first character of the signed text. The returned object wraps the same processor and encoding,
 * so every later lookup goes back through that processor.
 */
package com.bradezo.crypto.pkcs7;

/**
 * @see com.bradezo.crypto.pkcs7.PKCS7VerifyProcessor
 */
public class PKCS7VerifyResultFactory 
{

	public static PKCS7VerifyResult getPKCS7VerifyResult(PKCS7VerifyProcessor pkcs7VerifyProcessor, String encoding)
	{
		PKCS7VerifyResult result = null;
		
		// Providers are compared by reference. A provider that no branch matches, including null,
		// leaves result null, so callers must check for a null return.
		if(pkcs7VerifyProcessor.signedDataProvider == SignedDataProvider.kakao) {
			result = new PKCS7VerifyResultVpcgKakao(pkcs7VerifyProcessor, encoding);
		}
		else if(pkcs7VerifyProcessor.signedDataProvider == SignedDataProvider.toss) {
			result = new PKCS7VerifyResultVpcgToss(pkcs7VerifyProcessor, encoding);
		}
		else if(pkcs7VerifyProcessor.signedDataProvider == SignedDataProvider.naver) {
			result = new PKCS7VerifyResultVpcgNaver(pkcs7VerifyProcessor, encoding);
		}
		else if(pkcs7VerifyProcessor.signedDataProvider == SignedDataProvider.pass) {
			result = new PKCS7VerifyResultVpcgPass(pkcs7VerifyProcessor, encoding);
		}
		else if(pkcs7VerifyProcessor.signedDataProvider == SignedDataProvider.payco) {
			result = new PKCS7VerifyResultVpcgPayco(pkcs7VerifyProcessor, encoding);
		}
		else if(pkcs7VerifyProcessor.signedDataProvider == SignedDataProvider.naver2) {
			result = new PKCS7VerifyResultVpcgNaver2(pkcs7VerifyProcessor, encoding);
		}
		else if(pkcs7VerifyProcessor.signedDataProvider == SignedDataProvider.kakaotalk) {
			result = new PKCS7VerifyResultVpcgKakaotalk(pkcs7VerifyProcessor, encoding);
		}
		else if(pkcs7VerifyProcessor.signedDataProvider == SignedDataProvider.pki) {
			// 인증 방식이 PKI이면서 서명 분리(detached)옵션이 사용되었다면 인증데이터의 포맷이 JSON형태를 가진다고 해도 분리된 형태에 대해서는 파라미터의 검증기능을 사용한다.
			
			if (pkcs7VerifyProcessor.isDetached) { // 서명 데이터 분리됨
				result = new PKCS7VerifyResultDefault(pkcs7VerifyProcessor, encoding);
			}
			else {
				// Only a leading '{' is tested, with no trimming or parsing, so " {...}" with a
				// leading space gets the default result; the signed text must be non-null here.
				if(pkcs7VerifyProcessor.getSignedRawData().startsWith("{")) {
					// JSON형태
					result = new PKCS7VerifyResultLegacyCaJson(pkcs7VerifyProcessor, encoding);
				}
				else {
					// 그 외 PKI 방식
					result = new PKCS7VerifyResultDefault(pkcs7VerifyProcessor, encoding);
				}
			}
		}
		
		return result;
	}
}
