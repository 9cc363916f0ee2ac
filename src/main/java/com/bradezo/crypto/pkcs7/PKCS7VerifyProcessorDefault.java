package com.bradezo.crypto.pkcs7;

import org.bouncycastle.cms.CMSProcessable;
import com.bradezo.crypto.CryptoException;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

/**
 * pki 서명결과를 검증하기 위한 기본 처리 프로세스로서 
 * {@link PKCS7VerifyProcessor}를 구현하고 있다.
 * 
 * 	
 */
public class PKCS7VerifyProcessorDefault extends PKCS7VerifyProcessor {
	
	/**
	 * @param req	Client request
	 * @param encoding	encoding
	 * @throws CryptoException
	 */
	public PKCS7VerifyProcessorDefault(HttpServletRequest req, String encoding)
		throws CryptoException {
		String pkcs7 = req.getParameter(PKCS7VerifyIF.PKCS7_NAME	);
		// Signatures posted in a request are always handled as attached.
		this.isDetached = false;
		// init
		init(pkcs7, encoding);
	}
	
	/**
	 * @param req	Client request
	 * @throws CryptoException
	 */
	public PKCS7VerifyProcessorDefault(HttpServletRequest req)
		throws CryptoException {
		this( req, req.getCharacterEncoding() );
	}
	
	/**
	 * @param pkcs7			PKCS7 
	 * @param cmsProcessable	{@link CMSProcessable}
	 * @throws CryptoException
	 */
	public PKCS7VerifyProcessorDefault( String pkcs7, CMSProcessable cmsProcessable )
		throws CryptoException {
		this.cmsProcessable = cmsProcessable;
		// Supplying the content implies a detached signature. The PKCS7 string is decoded as
		// UTF-8.
		this.isDetached = true;

		// init
		init(pkcs7, "UTF-8");
	}
	
	/**
	 * @param pkcs7			pki 서명결과
	 * @param encoding		encoding	
	 * @param isDetached	detached여부
	 * @throws CryptoException
	 */
	public PKCS7VerifyProcessorDefault( String pkcs7, String encoding, boolean isDetached )
		throws CryptoException {
		this.isDetached = isDetached;
		init(pkcs7, encoding);
	}
	
	/**
	 * @param pkcs7			PKCS7
	 * @param encoding		encoding
	 * @throws CryptoException
	 */
	public PKCS7VerifyProcessorDefault( String pkcs7, String encoding )
		throws CryptoException {
		init(pkcs7, encoding);
	}
	
	/**
	 * @param pkcs7			PKCS7
	 * @throws CryptoException
	 */
	public PKCS7VerifyProcessorDefault( String pkcs7 )
		throws CryptoException {
		this(pkcs7, "UTF-8" );
	}

	@Override
	void init(String pkcs7, String encoding)	throws CryptoException {
		// Null and empty input are rejected before anything is decoded or stored.
		if (pkcs7 == null || pkcs7.getBytes().length == 0) {
			throw new CryptoException(CryptoException.WRONG_ARGUMENT_ERROR_DATA_NULL, "PKCS7 Data는 null이 될수 없습니다.");
		}

		// pkcs7raw 값보관
		this.pkcs7RawMessage = pkcs7;

		String charsetName;
		try {
			// Any decoding failure becomes a Base64 error carrying the raw input. A null encoding
			// falls back to UTF-8.
			encodedData = Base64.decode(pkcs7.getBytes());
			charsetName = encoding;
			
			if (charsetName == null)
				charsetName = "UTF-8";
		} catch (Exception e) {	
			CryptoException ce = new CryptoException(CryptoException.WRONG_ARGUMENT_ERROR_BASE64_DECODING, "PKCS7 Data를 Base64 Decoding할수 없습니다.");
			ce.setPkcs7SignedData(pkcs7RawMessage);
			throw ce;
		}

		// 지정된 encoding이 지원되는지 확인한다.
		try {
			// The name is assigned before the probe. An unsupported one throws, and init stops
			// before verification.
			this.encoding = charsetName;
			"a".getBytes(this.encoding);
		} catch (UnsupportedEncodingException e) {
			CryptoException ce = new CryptoException(CryptoException.WRONG_ARGUMENT_ERROR_NOT_SUPPORTED_ENCODING, "지원하지 않는 encoding을 지정했습니다.");
			ce.setPkcs7SignedData(pkcs7RawMessage);
			throw ce;
		}
		
		// 간편서명 인가 일반서명인가를 나타낸다.
		this.signedDataProvider = SignedDataProvider.pki;

		// verify reads the decoded bytes from this stream.
		ByteArrayInputStream bais = new ByteArrayInputStream(encodedData);
		verify(bais);
		
		// Closing a ByteArrayInputStream has no effect, so a failure here is only printed.
		try {
			bais.close();
		} catch (IOException e) {	
			e.printStackTrace();
		}
	}
}
