package com.bradezo.crypto;

import com.bradezo.crypto.pkcs7.PKCS7VerifyDefaultImpl;
import com.bradezo.provider.crypto.NPKIKeyPair;
import com.bradezo.provider.jce.provider.BradezoProvider;
import com.bradezo.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

/**
 * <b>[용어 설명]</b>
 * <ul> 
 * <li>서명 (Signature) : 전자서명은 부인방지와 위 · 변조여부 확인을 위한 서비스를 제공한다. 
 * 전자서명의 부인방지 서비스는 말 그대로 데이터 송신 측의 부인을 방지하는 데 그 용도가 있다. 
 * 서명자가 자신의 개인키를 통해 서명한 전자서명은 역으로 서명자의 공개키로 검산(Digest Check)되어야 하고,
 * 이를 통해 해당 데이터는 서명자의 개인키에 의해 서명된 것이다. 
 * 따라서 개인키로부터 특정 사람이 서명했다는 사실을 서명자가 부정할 수 없다. 
 * 그리고 서명은 수신측에 전자서명 값과 데이터가 전송되기 때문에 데이터의 무결성이 검사된다.
 * </ul>
 *
 */
public class NoContentInfoSign {
	
	static {
		// Security.addProvider leaves the list unchanged when a provider of the same name is
		// already installed, so each class can register it in its own static block.
		Security.addProvider(new BradezoProvider());
	} 
	
	 /**
	 * <b>전자서명 데이터 생성</b>
	 * <dl>
	 * <dd><ul>
	 * <li>PKCS7 형식의 전자서명 데이터를 생성한다.</li>
	 * <li>개인키는 PKCS#8 형식 경로와 비밀번호 를 인자로 전달한다.</li>
	 * <li>output format :  Base64 encoded</li>
	 * </ul></dd>
	 * </dl>
	 *
	 * @param String : 서명자 인증서 파일의 경로
	 * @param String : 파일형태 개인키의 경로
	 * @param String : 개인키의 비밀번호
	 * @param byte[] : 전자서명을 수행할 컨텐츠
	 * @return String : PKCS7/CMS format의 BASE64 인코딩된 전자서명 데이터
	 * @throws CryptoException
	 * @see CryptoException
	 */
	public static String sign(String signCertPath, String signKeyPath, String signKeyPasswd, byte[] data) throws CryptoException {
		 String result = null;
		 X509Certificate cert = null;
		 try{
			 // Any failure to read the certificate, of whatever type, becomes SIGN_ERROR without
			 // the cause.
			 cert = CertUtil.loadCertificate(signCertPath);
		 }catch(Exception e){
			 throw new CryptoException(CryptoException.SIGN_ERROR, "error occured while loading certificate from sign cert path.");
		 }
		 
		 FileInputStream fis = null;
		PrivateKey privateKey = null; 
		
		 try{ 
			 // If the file cannot be opened the method throws here, so the finally below always
			 // has a stream to close.
			 fis = new FileInputStream(new File(signKeyPath));
		 }catch(FileNotFoundException e){
			 throw new CryptoException(CryptoException.SIGN_ERROR, "error occured while loading private key from private key path.");
		 }
		 
	     try {
	    	 // signKeyPasswd must not be null. Every CryptoException from decrypting the key is
	    	 // reported as a wrong password, whatever its cause.
	    	 privateKey = GenerateSignTool.generatePrivate(PKCS8.decrypt(fis, signKeyPasswd.toCharArray()));
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoException.SIGN_ERROR, "error occured while converting PivateKey object.");
		} catch (InvalidKeySpecException e) {
			throw new CryptoException(CryptoException.SIGN_ERROR, "error occured while converting PivateKey object.");
		} catch (IOException e) {
			throw new CryptoException(CryptoException.SIGN_ERROR, "error occured while converting PivateKey object.");
		} catch(CryptoException e){
			throw new CryptoException(CryptoException.SIGN_ERROR, "error occured because password is not correct.");
		} finally{
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		 
		 NoContentInfoSignProcessor noContentInfoSignProcessor = new NoContentInfoSignProcessorImpl();
		 // The result is a bare SignedData, not wrapped in a ContentInfo; verify expects this
		 // form.
		 byte[] signValue = noContentInfoSignProcessor.genContent(data, privateKey, cert);
		 
		 result = Base64.encode(signValue);
		return result;
	 }
	 
	 /**
	 * <b>전자서명 데이터 검증</b>
	 * <dl>
	 * <dd><ul>
	 * <li>부인방지 기능을 제공하기 위해 전달된 전자서명 데이터의 서명자를 검증한다.</li>
	 * <li>검증 성공 시 true, 실패 시 false를 return한다.</li>
	 * </ul></dd>
	 * </dl>
	 *
	 * @param String  : 서명자 여부를 확인할 PKCS#7 포맷의 전자서명 데이터
	 * @return boolean : 전자서명 검증 결과
	 */
	 public static boolean verify(String b64SignedData) {
		 byte []contentData = Base64.decode(b64SignedData);
		 
		 String pkcs7 = null;
		 
		 // The bare SignedData is wrapped back into a ContentInfo before checking. Only
		 // CryptoException gives false; other exceptions propagate.
		 NoContentInfoSignProcessor noContentInfoSignProcessor = new NoContentInfoSignProcessorImpl();
		 try {
			pkcs7 = Base64.encode(noContentInfoSignProcessor.genContentInfo(contentData));
		} catch (CryptoException e) {
			return false;
		}
		 
		try {
			new PKCS7VerifyDefaultImpl(pkcs7);
		}catch(CryptoException e){
			return false;
		}
		return true;
	}
	 
	 
	 /**
	 * PKCS#12 데이터의 첫 번째 키쌍으로 ContentInfo 없는 전자서명 데이터를 생성하여 BASE64로 반환한다.
	 */
	 public static String signWithPKCS12(byte[] pkcs12Data, String pkcs12Password, byte[] data) throws CryptoException {
		 String result = null;
		 
		 List<NPKIKeyPair> keyPairList = null;
		 try {
			// Any load failure, including a wrong password, becomes PKCS12_LOAD_ERROR with the
			// cause kept.
			keyPairList = com.bradezo.provider.jce.PKCS12Util.load(new ByteArrayInputStream(pkcs12Data), pkcs12Password);
		} catch (Exception e) {
			throw new CryptoException(CryptoException.PKCS12_LOAD_ERROR, "failed to load pkcs12", e);
		}
		
		if(keyPairList.size() < 1){
			throw new CryptoException(CryptoException.PKCS12_LOAD_ERROR, "not found keypair");
		}
		
		// Only the first key pair is used; the others are ignored.
		NPKIKeyPair keyPair = keyPairList.get(0);
		
		NoContentInfoSignProcessor noContentInfoSignProcessor = new NoContentInfoSignProcessorImpl();
		 byte[] signValue = noContentInfoSignProcessor.genContent(data, keyPair.getPrivateKeyInfo().getPrivateKey(), keyPair.getCertificate());
		 
		 result = Base64.encode(signValue);
		return result;
	 }
}
