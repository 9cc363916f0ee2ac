package com.bradezo.crypto.pkcs7;

import org.bouncycastle.cms.CMSProcessable;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.SignerInfoResult;
import com.bradezo.vpcg.VpcgSignResultService;

import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * pki 서명결과 처리 기본구현체 {@link PKCS7VerifyIF}의 구현체로서 {@link PKCS7VerifyProcessorDefault}구현체를 <br>
 * Wrapping하여 이 클래스의 이름으로 제공되는 모든 인터페이스를 구현하고 있다.
 * 
 */
public class PKCS7VerifyDefaultImpl implements PKCS7VerifyIF {
	/**
	 * Set once by whichever constructor runs. Every getter below reads through it, mostly via its
	 * pkcs7VerifyResult, so a constructed object always holds input that has already been decoded.
	 */
	private PKCS7VerifyProcessor pkcs7VerifyProcessor = null;


	/**
	 * pki 서명결과를 PKCS7포멧으로 파싱하여 서명을 검증하고 서명자 정보등의 자세한 정보를 확인할 수 있게 한다.
	 * 
	 * @param pkcs7	pki 서명결과
	 * @throws CryptoException 
	 * 				 pki 서명결과를 검증하고 파싱하는 과정에서 문제가 생기면 CryptoException이 발생한다. <br>
	 * 				 예를 들어 bease64암호화 되어 있는 pki 서명결과를 base64해독하는 과정에서 문제가 생겼을때 CryptoException이 발생할것이고 <br>
	 * 				 이때 해당 예외가 가질 errorCode는 -1102가 된다. <br>
	 *              예외가 발생하였을때 errorCode로 체크하는 부분은 pki 서명결과를 처리하는 것에 상관한 오류일 뿐이다. <br>
	 * 				 실제 서명결과에 대한 검증에 실패하였더라도 예외가 발생하지 않으면 서명결과는 유효하므로 예외처리 부분에서 이에 대한 확인은 필요하지 않을것이다. <br>
	 * 				 따라서, pki 서명결과를 검증하고 파싱하기전에 서명결과가 사용자가 의도하지 않은 서명결과는 아닌지 확인하는 절차가 추가적으로 필요하다. <br>
	 * 				 자세한 방법은 {@link PKCS7VerifyDefaultImpl#verifyUserConfirmFormat(HashMap)}와 {@link PKCS7VerifyDefaultImpl#getUserConfirmFormat()} 문서의 예제를 참고하라.
	 * @see CryptoException
	 */
	public PKCS7VerifyDefaultImpl(String pkcs7) throws CryptoException {
		// Attached signature decoded as UTF-8. A null or empty string, or undecodable Base64,
		// throws CryptoException here before any getter can be reached.
		pkcs7VerifyProcessor = new PKCS7VerifyProcessorDefault(pkcs7);
	}

	/**
	 * pki 서명결과를 PKCS7포멧으로 파싱하여 서명을 검증하고 서명자 정보등의 자세한 정보를 확인할 수 있게 한다.
	 * 
	 * @param pkcs7	pki 서명결과
	 * @param encoding 서명시 사용한 character encoding
	 * @throws CryptoException pki 서명결과를 검증하고 파싱하는 과정에서 문제가 생기면 CryptoException이 발생한다. <br>
	 * 				 예를 들어 bease64암호화 되어 있는 pki 서명결과를 base64해독하는 과정에서 문제가 생겼을때 CryptoException이 발생할것이고 <br>
	 * 				 이때 해당 예외가 가질 errorCode는 -1102가 된다. <br>
	 *              예외가 발생하였을때 errorCode로 체크하는 부분은 pki 서명결과를 처리하는 것에 상관한 오류일 뿐이다. <br>
	 * 				 실제 서명결과에 대한 검증에 실패하였더라도 예외가 발생하지 않으면 서명결과는 유효하므로 예외처리 부분에서 이에 대한 확인은 필요하지 않을것이다. <br>
	 * 				 따라서, pki 서명결과를 검증하고 파싱하기전에 서명결과가 사용자가 의도하지 않은 서명결과는 아닌지 확인하는 절차가 추가적으로 필요하다. <br>
	 * 				 자세한 방법은 {@link PKCS7VerifyDefaultImpl#verifyUserConfirmFormat(HashMap)}와 {@link PKCS7VerifyDefaultImpl#getUserConfirmFormat()} 문서의 예제를 참고하라.
	 * @see CryptoException
	 */
	public PKCS7VerifyDefaultImpl(String pkcs7, String encoding) 
			throws CryptoException {
		// A null encoding falls back to UTF-8. An encoding name the JVM does not support throws
		// CryptoException.
		pkcs7VerifyProcessor = new PKCS7VerifyProcessorDefault(pkcs7, encoding);
	}

	/**
	 * pki 서명결과를 PKCS7포멧으로 파싱하여 서명을 검증하고 서명자 정보등의 자세한 정보를 확인할 수 있는 {@link PKCS7VerifyIF}를 얻는다. <br>
	 * signed_data값에 내포된 평문 원문메시지를 이용하지 않고 사용자가 형성한 원문메시지를 이용해야 하는 상황이 있다.
	 * 이때는 사용자가 올바른 원문메시지를 생성한 후 파라메터로 입력할 수 있음으로써 실제 서명데이터와의 일치 유무를 검증하게 된다.
	 * 매개변수로 {@link CMSProcessable} 타입의 객체를 검증할 서명결과와 함께 입력해주어야 한다.
	 * 
	 * @param pkcs7	pki 서명결과
	 * @param content 원문메시지
	 * @throws CryptoException pki 서명결과를 검증하고 파싱하는 과정에서 문제가 생기면 CryptoException이 발생한다. <br>
	 * 				 예를 들어 bease64암호화 되어 있는 pki 서명결과를 base64해독하는 과정에서 문제가 생겼을때 CryptoException이 발생할것이고 <br>
	 * 				 이때 해당 예외가 가질 errorCode는 -1102가 된다. <br>
	 *              예외가 발생하였을때 errorCode로 체크하는 부분은 pki 서명결과를 처리하는 것에 상관한 오류일 뿐이다. <br>
	 * 				 실제 서명결과에 대한 검증에 실패하였더라도 예외가 발생하지 않으면 서명결과는 유효하므로 예외처리 부분에서 이에 대한 확인은 필요하지 않을것이다. <br>
	 * 				 따라서, pki 서명결과를 검증하고 파싱하기전에 서명결과가 사용자가 의도하지 않은 서명결과는 아닌지 확인하는 절차가 추가적으로 필요하다. <br>
	 * 				 자세한 방법은 {@link PKCS7VerifyDefaultImpl#verifyUserConfirmFormat(HashMap)}와 {@link PKCS7VerifyDefaultImpl#getUserConfirmFormat()} 문서의 예제를 참고하라.
	 * @see CMSProcessable, CryptoException
	 */
	public PKCS7VerifyDefaultImpl(String pkcs7, CMSProcessable content)
			throws CryptoException {
		// Always treated as detached. The supplied content is what gets checked, and the PKCS7
		// string is decoded as UTF-8.
		pkcs7VerifyProcessor = new PKCS7VerifyProcessorDefault(pkcs7, content);
	}


	/**
	 * pki 서명결과를 PKCS7포멧으로 파싱하여 서명을 검증하고 서명자 정보등의 자세한 정보를 확인할 수 있는 {@link PKCS7VerifyIF}를 얻는다. <br>
	 * signed_data값에 내포된 평문 원문메시지를 이용하지 않고 사용자가 형성한 원문메시지를 이용해야 하는 상황이 있다.
	 * 이때는 사용자가 올바른 원문메시지를 생성한 후 파라메터로 입력할 수 있음으로써 실제 서명데이터와의 일치 유무를 검증하게 된다.
	 * 또한 서명이 detached type인 경우에도 사용하여야 한다.
	 *
	 * @param pkcs7          pki 서명결과
	 * @param encoding       서명시 사용한 character encoding
	 * @param isDetached     detached type
	 * @throws CryptoException pki 서명결과를 검증하고 파싱하는 과정에서 문제가 생기면 CryptoException이 발생한다. <br>
	 *                         예를 들어 bease64암호화 되어 있는 pki 서명결과를 base64해독하는 과정에서 문제가 생겼을때 CryptoException이 발생할것이고 <br>
	 *                         이때 해당 예외가 가질 errorCode는 -1102가 된다. <br>
	 *                         예외가 발생하였을때 errorCode로 체크하는 부분은 pki 서명결과를 처리하는 것에 상관한 오류일 뿐이다. <br>
	 *                         실제 서명결과에 대한 검증에 실패하였더라도 예외가 발생하지 않으면 서명결과는 유효하므로 예외처리 부분에서 이에 대한 확인은 필요하지 않을것이다. <br>
	 *                         따라서, pki 서명결과를 검증하고 파싱하기전에 서명결과가 사용자가 의도하지 않은 서명결과는 아닌지 확인하는 절차가 추가적으로 필요하다. <br>
	 *                         자세한 방법은 {@link PKCS7VerifyDefaultImpl#verifyUserConfirmFormat(HashMap)}와 {@link PKCS7VerifyDefaultImpl#getUserConfirmFormat()} 문서의 예제를 참고하라.
	 * @see CryptoException
	 */
	public PKCS7VerifyDefaultImpl(String pkcs7, String encoding, boolean isDetached) throws CryptoException {
		// Detached mode comes from the caller and is not inferred from the data.
		pkcs7VerifyProcessor = new PKCS7VerifyProcessorDefault(pkcs7, encoding, isDetached);
	}


	/**
	 * pki 서명결과를 PKCS7포멧으로 파싱하여 서명을 검증하고 서명자 정보등의 자세한 정보를 확인할 수 있는 {@link PKCS7VerifyIF}를 얻는다. <br>
	 * 입력으로 HttpServletRequest를 받아서 내부적으로 pki 서명결과를 추출한다. 서명시 사용한 encoding값도 추출하여 서명결과의 검증을 수행한다.<br>
	 * 해당 생성자가 가지는 HttpServletRequest에서 pki 서명결과를 얻기 위해서는 서명결과가 "PKCS7"의 키를 가지는 파라메터로서 존재하여야 한다. 
	 * 
	 * @param req	pki 서명결과 사용자 브라우저에서 서버로 서명결과를 전달한 HttpServletRequest. 파라메터로서 PKCS7의 키를 가지고 있어야 한다.
	 * @throws CryptoException pki 서명결과를 검증하고 파싱하는 과정에서 문제가 생기면 CryptoException이 발생한다. <br>
	 * 				 예를 들어 bease64암호화 되어 있는 pki 서명결과를 base64해독하는 과정에서 문제가 생겼을때 CryptoException이 발생할것이고 <br>
	 * 				 이때 해당 예외가 가질 errorCode는 -1102가 된다. <br>
	 *              예외가 발생하였을때 errorCode로 체크하는 부분은 pki 서명결과를 처리하는 것에 상관한 오류일 뿐이다. <br>
	 * 				 실제 서명결과에 대한 검증에 실패하였더라도 예외가 발생하지 않으면 서명결과는 유효하므로 예외처리 부분에서 이에 대한 확인은 필요하지 않을것이다. <br>
	 * 				 따라서, pki 서명결과를 검증하고 파싱하기전에 서명결과가 사용자가 의도하지 않은 서명결과는 아닌지 확인하는 절차가 추가적으로 필요하다. <br>
	 * 				 자세한 방법은 {@link PKCS7VerifyDefaultImpl#verifyUserConfirmFormat(HashMap)}와 {@link PKCS7VerifyDefaultImpl#getUserConfirmFormat()} 문서의 예제를 참고하라.
	 * @see CryptoException
	 */
	public PKCS7VerifyDefaultImpl(HttpServletRequest req)
			throws CryptoException {
		// Uses the request's own character encoding, or UTF-8 when the request declares none.
		pkcs7VerifyProcessor = new PKCS7VerifyProcessorDefault(req);
	}

	/**
	 * pki 서명결과를 PKCS7포멧으로 파싱하여 서명을 검증하고 서명자 정보등의 자세한 정보를 확인할 수 있는 {@link PKCS7VerifyIF}를 얻는다. <br>
	 * 입력으로 HttpServletRequest를 받아서 내부적으로 pki 서명결과를 추출한다.</br>
	 * 해당 생성자가 가지는 HttpServletRequest에서 pki 서명결과를 얻기 위해서는 서명결과가 "PKCS7"의 키를 가지는 파라메터로서 존재하여야 한다. 
	 * 
	 * @param req	pki 서명결과 사용자 브라우저에서 서버로 서명결과를 전달한 HttpServletRequest. 파라메터로서 PKCS7의 키를 가지고 있어야 한다.
	 * @param encoding 서명시 사용한 character encoding
	 * @throws CryptoException pki 서명결과를 검증하고 파싱하는 과정에서 문제가 생기면 CryptoException이 발생한다. <br>
	 * 				 예를 들어 bease64암호화 되어 있는 pki 서명결과를 base64해독하는 과정에서 문제가 생겼을때 CryptoException이 발생할것이고 <br>
	 * 				 이때 해당 예외가 가질 errorCode는 -1102가 된다. <br>
	 *              예외가 발생하였을때 errorCode로 체크하는 부분은 pki 서명결과를 처리하는 것에 상관한 오류일 뿐이다. <br>
	 * 				 실제 서명결과에 대한 검증에 실패하였더라도 예외가 발생하지 않으면 서명결과는 유효하므로 예외처리 부분에서 이에 대한 확인은 필요하지 않을것이다. <br>
	 * 				 따라서, pki 서명결과를 검증하고 파싱하기전에 서명결과가 사용자가 의도하지 않은 서명결과는 아닌지 확인하는 절차가 추가적으로 필요하다. <br>
	 * 				 자세한 방법은 {@link PKCS7VerifyDefaultImpl#verifyUserConfirmFormat(HashMap)}와 {@link PKCS7VerifyDefaultImpl#getUserConfirmFormat()} 문서의 예제를 참고하라.
	 * @see CryptoException
	 */
	public PKCS7VerifyDefaultImpl(HttpServletRequest req, String encoding)
			throws CryptoException {
		// Reads the request parameter named PKCS7. If it is absent, construction fails as null
		// data. A signature posted this way is always handled as attached.
		pkcs7VerifyProcessor = new PKCS7VerifyProcessorDefault(req, encoding);
	}


	// 이하 {@link PKCS7VerifyProcessorDefault}를 Wrapping하여 처리하는 부분

	/**
	 * @return {@link CertStore}
	 */
	public CertStore getCertStore() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getCertStore();
	}


	public  String getCertStoreMediaType() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getCertStoreMediaType();
	}

	public  byte[] getEncoded() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getEncoded();
	}

	public  HashMap<String, String[]> getMultiValueUserConfirmFormat() throws CryptoException{
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getMultiValueUserConfirmFormat();
	}

	public  String getSignedParameter(String name) {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignedParameter(name);
	}


	public  Map getSignedParameterMap() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignedParameterMap();
	}


	public  Enumeration getSignedParameterNames() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignedParameterNames();
	}

	public  String[] getSignedParameterValues(String name) {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignedParameterValues(name);
	}

	public  String getSignedRawData() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignedRawData();
	}

	public  X509Certificate getSignerCertificate() {
		// Runs fixSigAlg on the processor's signer certificate, then returns the result object's
		// signer certificate. The return value of fixSigAlg is not used.
		CertUtil.fixSigAlg(pkcs7VerifyProcessor.getSignerCertificate());
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignerCertificate();
	}

	public  X509Certificate[] getSignerCertificates() {
		X509Certificate[] certs = pkcs7VerifyProcessor.pkcs7VerifyResult.getSignerCertificates();
		// Each certificate goes through fixSigAlg before the array is handed out. The same array
		// obtained from the result object is returned, not a new one.
		for (X509Certificate c: certs) {
			CertUtil.fixSigAlg(c);
		}
		return certs;
	}

	public  List<SignerInfoResult> getSignerInfoResults() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getSignerInfoResults();
	}


	public  HashMap<String, String> getUserConfirmFormat() throws CryptoException {
		// Unlike the neighbouring getters, this one asks the processor directly rather than its
		// result object.
		return pkcs7VerifyProcessor.getUserConfirmFormat();
	}

	public  boolean verifyUserConfirmFormat(HashMap expectedMap) throws CryptoException{
		// Compares expectedMap with the signed __USER_CONFIRM_FORMAT entries. This is the extra
		// check the constructor documentation asks for, because decoding and verifying alone do
		// not show that the user meant to sign this content.
		return pkcs7VerifyProcessor.pkcs7VerifyResult.verifyUserConfirmFormat(expectedMap);
	}

	public  String getUserConfirmFormatRawData() throws CryptoException{
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getUserConfirmFormatRawData();
	}

	public  String getOriginSignedRawData() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getOriginSignedRawData();
	}

	@Override
	public  String getDelfinoNonce() throws CryptoException {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getDelfinoNonce();
	}

	@Override
	public  String getNonce(String nonceName) throws CryptoException {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getNonce(nonceName);
	}

	@Override
	public  Map<String, byte[]> getMessageDigestMap() {
		return pkcs7VerifyProcessor.pkcs7VerifyResult.getMessageDigestMap();
	}

	public Map<String, Object> getRawResultData() {
		// Comes from the processor's VPCG result. The interface marks this method as not for
		// general use.
		return pkcs7VerifyProcessor.getVpcgRawResult();
	}

	@Override
	public  String getPkcs7RawMessage() {
		return this.pkcs7VerifyProcessor.getPkcs7RawMessage();
	}

	@Override
	public  SignedDataProvider getSignedDataProvider() {
		// init sets this to SignedDataProvider.pki before verification runs.
		return this.pkcs7VerifyProcessor.signedDataProvider;
	}

	@Override
	public String getVidRandom() {
		// This implementation always returns null for the VPCG-related values below. Callers must
		// expect null from getVidRandom, getSignType, getTxId, getVpcgSignResultService, getCi and
		// getCompletedAt.
		return null;
	}

	@Override
	public String getSignType() {
		return null;
	}

	@Override
	public String getTxId() {
		return null;
	}

	@Override
	public VpcgSignResultService getVpcgSignResultService() {
		return null;
	}

	@Override
	public String getCi() {
		return null;
	}

	@Override
	public Long getCompletedAt() {
		return null;
	}

	@Override
	public Boolean verifyRi(String userName, String userBirthday, String userPhone) throws CryptoException {
		// Always false here, whatever the arguments, so a caller must never read it as a
		// successful match.
		return false;
	}

	@Override
	public byte[] getSignedRawDataBytes() {
		// Reads from the processor, not from the result object that getSignedRawData uses.
		return pkcs7VerifyProcessor.getSignedRawDataBytes();
	}
}
